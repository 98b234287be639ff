/*
 * Builds a Config from a configuration document as SAX reports its start tags, and records the log
 * folder and level along the way. A folder, zip or database element creates a new Config,
 * replacing any earlier one. Later properties, schema and file elements then fill in whatever
 * Config is current, so they must follow it. The end-of-document and end-tag callbacks do nothing.
 * Callers read getConfig, getLogFolder and getLogLevel once parsing has finished.
 */
package javazoom.download.util;

import java.io.File;
import java.util.Properties;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 
 * SAX XML handler for configuration file.
 * 
 */
public class ConfigHandler extends DefaultHandler
{
	public static String DEFAULTIMPL = "javazoom.download.DownloadDatabaseSource";
	public static String DBUSER = "user";
	public static String DBPASSWORD = "password";
	public static String DEFAULTFOLDERDOWNLOADROOT = "downloadroot";
	public static String DEFAULTZIPDOWNLOADROOT = "downloadroot.zip";
    private String logFolder = null;
    /**
     * Stays at PANIC unless a download element gives a numeric LOGLEVEL.
     */
    private int logLevel = Debug.PANIC;
    private String configPath = null;
	private Config config = null;

    public ConfigHandler(String path) 
    {
        super();
        // The base directory used for any default path that is not set: log folder, download root,
        // zip bundle and the properties PATH.
        configPath = path;
    }
    
	public Config getConfig()
	{
		return config;
	}

    public String getConfigPath()
    {
        return configPath;
    }
    
    public int getLogLevel()
    {
    	return logLevel;
    }
    
    public String getLogFolder() 
    {
    	return logFolder;
    }
    

    public void startDocument()
    {
    }
    
	public void startElement(String uri, String localName, String qName, Attributes attributes)
	{
        if (qName.equalsIgnoreCase("download"))
        {
        	logFolder = attributes.getValue("LOGFOLDER");
            // An empty LOGFOLDER means the config directory itself, but an absent LOGFOLDER leaves
            // the folder null.
            if ((logFolder!=null)&&(logFolder.equals("")))
            {
                logFolder = configPath;
            }
            String logstring = attributes.getValue("LOGLEVEL");
            // A LOGLEVEL that is not a number resets the level to PANIC rather than failing the parse.
            if ((logstring!=null)&&(!logstring.equals("")))
            {
	            try
	            { 
	            	logLevel = Integer.parseInt(logstring); 
	            }
	            catch (NumberFormatException ex) { logLevel = Debug.PANIC; }
            }
        }
        else if (qName.equalsIgnoreCase("folder"))
        {
            config = new FolderConfig();
            Vector files = new Vector();
            String downloadPath = attributes.getValue("PATH");
            // A missing or empty PATH becomes the config path plus "downloadroot", so "/etc/dl" gives
            // "/etc/dl/downloadroot".
            if ((downloadPath==null)||(downloadPath.equals("")))
            	downloadPath = configPath+"/"+DEFAULTFOLDERDOWNLOADROOT;
            // Backslashes become slashes first, then every slash becomes the platform separator,
            // so "a\b/c" ends up as "a/b/c" on Unix and "a\b\c" on Windows.
            downloadPath = downloadPath.replace('\\','/').replace('/',File.separatorChar);
            ((FolderConfig) config).setPath(downloadPath);
            config.setFiles(files);
        }
        else if (qName.equalsIgnoreCase("zip"))
        {
            config = new ZipConfig();
            Vector files = new Vector();
            String bundlePath = attributes.getValue("PATH");
            // A missing or empty PATH gets the "downloadroot.zip" default under the config path.
            if ((bundlePath==null)||(bundlePath.equals("")))
                bundlePath = configPath+"/"+DEFAULTZIPDOWNLOADROOT;
            bundlePath = bundlePath.replace('\\','/').replace('/',File.separatorChar);
            ((ZipConfig) config).setPath(bundlePath);
            config.setFiles(files);
        }
        else if (qName.equalsIgnoreCase("database"))
        {
        	config = new DatabaseConfig();
            // Database configs get an empty file list too, so file elements can still append to
            // it.
            Vector files = new Vector();
            config.setFiles(files);
            ((DatabaseConfig)config).setUrl(attributes.getValue("URL"));
            ((DatabaseConfig)config).setDriver(attributes.getValue("DRIVER"));
            Properties dbProps = new Properties();
            // Keys are "user" and "password"; the values come from the DBLOGIN and DBPASSWORD
            // attributes, and a missing attribute leaves its key unset.
            if (attributes.getValue("DBLOGIN")!=null) dbProps.setProperty(DBUSER, attributes.getValue("DBLOGIN"));
            if (attributes.getValue("DBPASSWORD")!=null) dbProps.setProperty(DBPASSWORD, attributes.getValue("DBPASSWORD"));
            ((DatabaseConfig)config).setCredentials(dbProps);
            String implClass = attributes.getValue("IMPL");
            // With no IMPL, or an empty one, the implementation class name defaults to
            // DEFAULTIMPL.
            if ((implClass== null) || (implClass.equals(""))) implClass = DEFAULTIMPL;
            ((DatabaseConfig)config).setImplementation(implClass);            
        }
        else if (qName.equalsIgnoreCase("schema"))
        {
        	// Each attribute of the schema element is copied under its own name. The cast requires
        	// that a database element came before this one.
        	Properties tableProps = new Properties();
            int numAttr = attributes.getLength();
            for(int i = 0; i < numAttr; i++)
            {
                // A repeated attribute name would overwrite the earlier entry; Properties keeps
                // one value per key.
                tableProps.setProperty(attributes.getQName(i), attributes.getValue(i));
            }
            ((DatabaseConfig)config).setSchema(tableProps);
        }
        else if (qName.equalsIgnoreCase("properties"))
        {
            Properties prop = new Properties();
            int numAttr = attributes.getLength();
            for(int i = 0; i < numAttr; i++)
            {
                prop.setProperty(attributes.getQName(i), attributes.getValue(i));
            }
            // PATH defaults to the config directory when it is missing or empty, so readers of
            // these properties always find a value there.
            String path = prop.getProperty("PATH");
            if ((path==null)||path.equals(""))
            {
                prop.setProperty("PATH", configPath);
            }
            // This replaces any earlier properties element on the same Config. A Config must be
            // current at this point.
            config.setProperties(prop);
        }
        else if (qName.equalsIgnoreCase("file")) 
        {
            String name = attributes.getValue("NAME");
            String path = attributes.getValue("PATH");
            // A file with no PATH inherits the folder or zip root path, and for a database config
            // it gets "". An explicit PATH is normalised to platform separators.
            if ((path == null) ||(path.equals("")))
            {
            	if (config instanceof FolderConfig)
            		path = ((FolderConfig) config).getPath();
            	else if (config instanceof ZipConfig)
            		path = ((ZipConfig) config).getPath();
            	else
            		path = "";
            	
            }
            else
            	path = path.replace('\\','/').replace('/',File.separatorChar);
            String urlName = attributes.getValue("URLMAPPING");
            // URLMAPPING defaults to the file NAME, so NAME="a.pdf" is served as "a.pdf".
            if ((urlName==null) || (urlName.equals("")))
            	urlName = name;
            String contentType = attributes.getValue("CONTENT-TYPE");
            String contentDisposition =  attributes.getValue("CONTENT-DISPOSITION");
            boolean zip = false;
            int maxDownload = -1;
            // individual zip paramater
            if (attributes.getValue("ZIP")!=null)
            {
            	// An explicit ZIP attribute wins over the global setting, so ZIP="no" gives false
            	// even when the properties say ZIP="enabled".
            	if (attributes.getValue("ZIP").equalsIgnoreCase("enabled"))
                    zip = true;
            	else
            		zip = false;
            }
            else // global zip parameters
            {
                // Depends on a properties element having set this Config's properties before any
                // file without its own ZIP.
                String zipv = config.getProperties().getProperty("ZIP");
                if ((zipv!=null)&&(zipv.equalsIgnoreCase("enabled")))
                    zip = true;
            }
            // -1 is kept when MAXDOWNLOAD is absent or empty. A non-numeric value throws
            // NumberFormatException out of startElement.
            if ((attributes.getValue("MAXDOWNLOAD")!=null)&&(!attributes.getValue("MAXDOWNLOAD").equals(""))) maxDownload = Integer.parseInt(attributes.getValue("MAXDOWNLOAD"));
            String login = attributes.getValue("LOGIN");
            // Only an absent LOGIN falls back to the global LOGIN; an empty one is kept as "".
            // PASSWORD below works the same way.
            if (login == null) login = config.getProperties().getProperty("LOGIN");
            String password = attributes.getValue("PASSWORD");
            if (password == null) password = config.getProperties().getProperty("PASSWORD");
            String custom = attributes.getValue("CUSTOM");
            if (custom == null) custom = "";
            FileInfo fileInfo = new FileInfo(path,name,urlName,contentType,contentDisposition,zip,maxDownload,login,password,custom);
            // Entries are appended in document order.
            config.getFiles().addElement(fileInfo);
        }
	}
	
	public void endElement(String uri, String name, String qName)
	{}
	
	public void endDocument()
	{
	}
}
