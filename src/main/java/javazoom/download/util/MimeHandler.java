package javazoom.download.util;

import java.util.Properties;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 
 * XML parser for mime config file.
 * 
 */
public class MimeHandler extends DefaultHandler
{
	
	/**
	 * Flags tell characters() which element's text is being read.
	 */
	private boolean inExtension = false;
	private boolean inMimeType = false;
	
	private String extension = null;
	private String mimeType = null;
	
	private Properties mimes = null;

	public MimeHandler() 
	{
		super();
		mimes = new Properties();
	}
	
	public Properties getMimes()
	{
		return mimes;
	}

    public void startDocument()
    {
    }
    
	public void startElement(String uri, String name, String qName, Attributes attributes)
	{
        if (qName.equalsIgnoreCase("extension"))
        {
        	inExtension = true;
        	extension = "";
        }
        else if (qName.equalsIgnoreCase("mime-type"))
        {
        	inMimeType = true;
        	mimeType = "";
        }
	}

 	/**
 	 * SAX may deliver text in several chunks, so each chunk is appended to the element's text.
 	 */
 	public void characters(char[] ch, int start, int length)
 	{
 		if (inExtension)
 			extension +=  new String(ch, start, length);
 		else if (inMimeType)
 			mimeType +=  new String(ch, start, length);
 	}
	
	public void endElement(String uri, String name, String qName)
	{
        // Values are reset after each mapping, so a mapping missing an element is skipped.
        if (qName.equalsIgnoreCase("extension"))
        {
        	inExtension = false;
        }
        else if (qName.equalsIgnoreCase("mime-type"))
        {
        	inMimeType = false;
        }
        else if (qName.equalsIgnoreCase("mime-mapping"))
        {
        	// Stores one mapping per mime-mapping element; a repeated extension overwrites the
        	// earlier type.
        	if ((extension!=null)&&(mimeType!=null)) mimes.setProperty(extension,mimeType);
        	extension = null;
        	mimeType = null;
        }
	}
	
	public void endDocument()
	{
	}
}
