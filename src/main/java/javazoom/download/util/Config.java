/*
 * Holds what every download configuration shares: the attribute Properties and the Vector of file
 * entries, to which ConfigHandler appends one FileInfo per file element as it parses.
 */
package javazoom.download.util;

import java.util.Properties;
import java.util.Vector;

/**
 * 
 * Abstract Class for representation of EJTDownload config.
 * 
 */
public abstract class Config
{
	private Properties properties = null;
	private Vector files = null;
    
    public Config()
    {
	    super();
    }
    
	public Properties getProperties()
	{
		return properties;
	}
	
	public void setProperties(Properties properties)
	{
		this.properties = properties;
	}

	public Vector getFiles()
	{
		return files;
	}

	public void setFiles(Vector files)
	{
		this.files = files;
	}	
}
