/*
 * Serves entries of one zip archive: the FileInfo path names the archive and its filename names
 * the entry inside it. getDataLength opens the archive to read the entry's uncompressed size,
 * returning -1 when the archive is missing or unreadable, the entry is absent, or opening fails.
 * download reopens the archive and copies the entry either raw or re-zipped into a new
 * single-entry archive.
 */
package javazoom.download;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javazoom.download.util.Config;
import javazoom.download.util.FileInfo;

/**
 * This class is an implementation for ZipFile.
 */
public class DownloadZipSource extends DownloadSource
{
	public static int BUFFERSIZE=4096;

	public DownloadZipSource(Config config)
	{
		super(config);
	}

	public int getDataLength(FileInfo finfo)
	{
		int length=-1;
		String file=finfo.getPath();
		File f=new File(file);
		if (f.exists() == false) return -1;
		if (f.canRead() == true)
		{
			ZipFile zipfile =null;
			try
			{
				zipfile = new ZipFile(f);
				ZipEntry zipE=zipfile.getEntry(finfo.getFilename());
				// The archive is closed straight after the lookup; the ZipEntry still holds its
				// size.
				zipfile.close();
				if (zipE == null)
				{
					return -1;
				}
				// getSize is the uncompressed size, or -1 when the archive does not record it,
				// which process then treats as not found.
				length=(int) zipE.getSize();
			}
			catch  (Exception e)
			{
				e.printStackTrace();
				return -1;
			}
		}
		return length;
	}

	public void download(FileInfo finfo, OutputStream out)  throws IOException
	{
		int len = 0;
		String file=finfo.getPath();
		// process calls this only after getDataLength has found the entry with a positive size.
		ZipFile zipfile = new ZipFile(file);
		// Closing the archive in finally also closes the entry stream when the client aborts.
		try
		{
		/** Simple file download **/
		if (finfo.isZipEnabled() == false)
		{	
    			BufferedInputStream brs = new BufferedInputStream(zipfile.getInputStream(zipfile.getEntry(finfo.getFilename())));
    			byte[] buffer = new byte[BUFFERSIZE];
			while ((len = brs.read(buffer)) != -1)
    			{
    				out.write(buffer, 0, len);
    			}
    			out.flush();
    			out.close();
			brs.close();
		}
		/** Downloading and zipping on the fly **/
		else
		{
			BufferedInputStream brs = new BufferedInputStream(zipfile.getInputStream(zipfile.getEntry(finfo.getFilename())));
			byte[] buffer = new byte[BUFFERSIZE];
			// The new entry keeps the inner entry's name, and closing zipOut also closes the
			// response stream.
			ZipOutputStream zipOut = new ZipOutputStream(out);
    	    		ZipEntry zipE = new ZipEntry(finfo.getFilename());
     	   		zipOut.putNextEntry(zipE);
     	   		while ((len = brs.read(buffer)) != -1)
     			{
        			zipOut.write(buffer, 0, len);
        		}
        		zipOut.closeEntry();
        		zipOut.flush();
        		zipOut.close();
     	   		brs.close();
		}
		}
		finally
		{
			zipfile.close();
		}
	}
}
