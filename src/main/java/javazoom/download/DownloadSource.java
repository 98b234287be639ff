package javazoom.download;

import java.io.IOException;
import java.io.OutputStream;

import javazoom.download.util.Config;
import javazoom.download.util.FileInfo;

/**
 * DownloadSource abstract implementation is the download interface to FileSystem, Zip or Database.
 */
public abstract class DownloadSource
{
	/**
	 * Subclasses reach this only through getConfig().
	 */
	private Config config = null;
	
	/**
	 * Sources loaded by class name need a public constructor with exactly this Config parameter.
	 */
	public DownloadSource(Config config)
	{
		this.config = config;
	}
	
	/** 
	 * Each backend implementation return here the config data.
	 **/
	public Config getConfig()
	{
		return config;
	}

	/**
	 * Return the length of the resource file.
	 * @param finfo File Information data structure
	 * @return size in bytes of the file, or -1 if not available.
	 */
	public abstract int getDataLength(FileInfo finfo);
	/**
	 * Stream the resource file to HTTP response output stream
	 * (Supporting on the fly Zipping).
	 * @param finfo File Information data structure
	 * @param out HTTP response output stream.
	 * @throws IOException
	 */
	public abstract void download(FileInfo finfo, OutputStream out) throws IOException;
}
