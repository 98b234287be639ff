/*
 * Holds the configured file list and the name of the last downloaded file, both handed in by
 * DownloadImpl through the DownloadListener callbacks, and answers per-mapping statistics by
 * finding the matching FileInfo. Until update has run there is no list, so every lookup finds
 * nothing.
 */
package javazoom.download;

import java.util.Vector;

import javazoom.download.util.Debug;
import javazoom.download.util.FileInfo;

/**
 * DownloadBean stored in the ServletContext.
 * Provides download statistics per URL mapping.
 */
public class DownloadBean implements DownloadListener
{

	private Vector fileInfos=null;
	private String filename=null;
	
	public DownloadBean()
	{
		Debug.getInstance().trace(Debug.DEBUG, getClass().getName()+": DownloadBean instancied");	
	}
	
	public String getFilename()
	{
		return filename;	
	}

	/**
	 * An unknown mapping or a missing list gives 0, the same as a mapping with no limit or no
	 * downloads.
	 */
	public int getMaxDownload(String urlmapping)
	{
		FileInfo info = getFileInfo(urlmapping);
		if (info!=null)
		{
			return info.getMaxDownload();
		}
		return 0;
	}

	public int getTotalDownload(String urlmapping)
	{
		FileInfo info = getFileInfo(urlmapping);
		if (info!=null)
		{
			return info.getTotalDownload();
		}
		return 0;
	}

	public int getTotalIncompleteDownload(String urlmapping)
	{
		FileInfo info = getFileInfo(urlmapping);
		if (info!=null)
		{
			return info.getTotalIncompleteDownload();
		}
		return 0;
	}
	
	public FileInfo getFileInfo(String urlmapping)
	{
		FileInfo fileInfo = null;
		if (fileInfos == null) { return null; }
		int len = fileInfos.size();
		for (int i=0;i<len;i++)
		{
			FileInfo temp = (FileInfo) fileInfos.elementAt(i);
			String url = temp.getUrlMapping();
			// The first entry whose mapping matches exactly wins; a null urlmapping never matches.
			if (url.equals(urlmapping))
			{
				fileInfo = temp;
				break;
			}
		}
		return fileInfo;
	}

	public void update(Vector fileinfos)
	{
		// Stores the caller's reference as given, without copying.
		this.fileInfos = fileinfos;
	}
	
	public void updateFilename(String filename)
	{
		this.filename = filename;
	}
}
