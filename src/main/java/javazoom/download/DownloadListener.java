package javazoom.download;

import java.util.Vector;

/**
 * DownloadListener receives the file list and the last downloaded filename
 * from DownloadImpl.
 */
public interface DownloadListener
{
	/**
	 * Receives the configured FileInfo list once DownloadImpl is built.
	 */
	public void update(Vector fileinfos);
	/**
	 * Called after every completed or aborted download with the served filename.
	 */
	public void updateFilename(String filename);
}
