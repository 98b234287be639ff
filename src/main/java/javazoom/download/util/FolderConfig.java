package javazoom.download.util;

/**
 * 
 * Folder representation of EJTDownload config for download.
 * 
 */
public class FolderConfig extends Config
{

	/**
	 * Root folder of the downloads, with the platform separator already applied by ConfigHandler.
	 */
	private String path = null;
	
	public FolderConfig()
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
