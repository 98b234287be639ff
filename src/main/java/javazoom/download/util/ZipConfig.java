package javazoom.download.util;

/**
 * 
 * Zip representation of EJTDownload config for download.
 * 
 */
public class ZipConfig extends Config
{

	/**
	 * Root path of the zip bundle, with the platform separator already applied by ConfigHandler.
	 */
	private String path = null;
	
	public ZipConfig()
	{
		super();
	}
    
	public String getPath() 
	{
		return path;
	}
	
	public void setPath(String path)
	{
		this.path = path;
	}
    
}
