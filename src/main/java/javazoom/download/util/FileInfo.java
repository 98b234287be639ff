/*
 * Holds one downloadable file's settings, all fixed by the constructor, together with two counters
 * for completed and incomplete downloads. The settings have plain getters and no setters. The
 * counters are read and increased only through synchronized methods, so concurrent requests for
 * the same file cannot lose an increment or read a half-updated value.
 */
package javazoom.download.util;

/**
 * 
 * Information about one downloadable file and its download counters.
 * 
 */
public class FileInfo
{
	private String path = null;
	private String filename = null;
	private String urlMapping = null;
	private String contentType = null;
	private String contentDisposition = null;
	private boolean zipEnabled = false;
	private int maxDownload = -1;
	private String login = null;
	private String password = null;
	private String customField = null;
	private int totalDownload = 0;
	private int totalIncompleteDownload = 0;

	public FileInfo(String path, String filename, String urlMapping, String contentType, String contentDisposition, boolean zipEnabled, int maxDownload, String login, String password, String customField)
	{
		this.path = path;
		this.filename = filename;
		this.urlMapping = urlMapping;
		this.contentType = contentType;
		this.contentDisposition = contentDisposition;
		this.zipEnabled = zipEnabled;
		this.maxDownload = maxDownload;
		this.login = login;
		this.password = password;
		this.customField = customField;
	}

	/**
	 * Returns the text after the last dot of name, or "" when there is none.
	 */
	public static String getExtension(String name)
	{
		// The last dot is used, so "archive.tar.gz" has its dot at index 11 and gives "gz". A name
		// that ends in a dot gives "". A null name throws NullPointerException.
		int dot = name.lastIndexOf('.');
		if (dot == -1) return "";
		return name.substring(dot+1);
	}

	public String getPath()
	{
		return path;
	}

	public String getFilename()
	{
		return filename;
	}

	public String getUrlMapping()
	{
		return urlMapping;
	}

	public String getContentType()
	{
		return contentType;
	}

	public String getContentDisposition()
	{
		return contentDisposition;
	}

	public boolean isZipEnabled()
	{
		return zipEnabled;
	}

	public int getMaxDownload()
	{
		return maxDownload;
	}

	public String getLogin()
	{
		return login;
	}

	public String getPassword()
	{
		return password;
	}

	public String getCustomField()
	{
		return customField;
	}

	public synchronized int getTotalDownload()
	{
		return totalDownload;
	}

	public synchronized int getTotalIncompleteDownload()
	{
		return totalIncompleteDownload;
	}

	/**
	 * Both counters share this object's lock with their getters, so a count read on another thread
	 * includes every finished increment.
	 */
	public synchronized void addDownload()
	{
		totalDownload++;
	}

	public synchronized void addIncompleteDownload()
	{
		totalIncompleteDownload++;
	}
}
