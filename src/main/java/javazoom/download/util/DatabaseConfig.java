/*
 * Database-backed configuration, filled in by ConfigHandler from a database element and its
 * following schema element.
 */
package javazoom.download.util;

import java.util.Properties;

/**
 * 
 * Database representation of EJTDownload config.
 * 
 */
public class DatabaseConfig extends Config
{
	/**
	 * Class name from IMPL, or ConfigHandler.DEFAULTIMPL when that is absent or empty.
	 */
	private String implementation = null;
	private String url = null;
	private String driver = null;
	/**
	 * Holds the "user" and "password" keys taken from DBLOGIN and DBPASSWORD; either key may be
	 * missing.
	 */
	private Properties credentials = null;
	/**
	 * One entry per attribute of the schema element.
	 */
	private Properties schema = null;
    
	public String getDriver()
	{
		return driver;
	}

	public void setDriver(String driver)
	{
		this.driver = driver;
	}
    
	public String getImplementation()
	{
		return implementation;
	}
    
	public void setImplementation(String implementation)
	{
		this.implementation = implementation;
	}

	public Properties getCredentials()
	{
		return credentials;
	}
    
	public void setCredentials(Properties credentials)
	{
		this.credentials = credentials;
	}
    
	public Properties getSchema()
	{
		return schema;
	}
    
	public void setSchema(Properties schema)
	{
		this.schema = schema;
	}
    
	public String getUrl()
	{
		return url;
	}
    
	public void setUrl(String url)
	{
		this.url = url;
	}    	
}
