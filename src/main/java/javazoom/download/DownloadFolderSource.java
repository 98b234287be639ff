/*
 * Serves files stored on disk at path plus separator plus filename, sent either as raw bytes or
 * wrapped on the fly in a single-entry zip archive. getDataLength reports the file size, or -1
 * when the file is missing or unreadable, which DownloadImpl turns into a 404. download then
 * copies the file in BUFFERSIZE chunks into the response stream.
 */
package javazoom.download;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javazoom.download.util.Config;
import javazoom.download.util.FileInfo;

/**
 * This class is an implementation for physical files stored on disk.
 */
public class DownloadFolderSource extends DownloadSource
{
	public static int BUFFERSIZE=4096;

	public DownloadFolderSource(Config config)
	{
		super(config);
	}

	public int getDataLength(FileInfo finfo)
	{
		int length=-1;
		String file=finfo.getPath()+File.separatorChar+finfo.getFilename();
		File f=new File(file);
		if (f.exists() == false) return -1;
		// A file that exists but cannot be read also falls through to -1.
		if (f.canRead() == true)
		{
			length=(int) f.length();
		}
		return length;
	}

	public void download(FileInfo finfo, OutputStream out) throws IOException
	{
		int len = 0;
		String file=finfo.getPath()+File.separatorChar+finfo.getFilename();
		/** Simple file download **/
		if (finfo.isZipEnabled() == false)
		{	
    		BufferedInputStream brs = new BufferedInputStream(new FileInputStream(file));
    		try
    		{
    		byte[] buffer = new byte[BUFFERSIZE];
		while ((len = brs.read(buffer)) != -1)
    		{
    			out.write(buffer, 0, len);
    		}
    		out.flush();
    		// Closing out ends the response body, and brs is still closed in finally if a write
    		// fails.
    		out.close();
    		}
    		finally
    		{
		brs.close();
    		}
   		 
		}
		/** Downloading and zipping on the fly **/
		else
		{
		BufferedInputStream brs = new BufferedInputStream(new FileInputStream(file));
		try
		{
		byte[] buffer = new byte[BUFFERSIZE];
		// zipOut wraps out, so closing zipOut also closes the response stream.
		ZipOutputStream zipOut = new ZipOutputStream(out);
        	// The entry is named after the file alone, without its folder.
        	ZipEntry zipE = new ZipEntry(finfo.getFilename());
     	   	zipOut.putNextEntry(zipE);
     	   	while ((len = brs.read(buffer)) != -1)
     		{
        		zipOut.write(buffer, 0, len);
        	}
        	zipOut.closeEntry();
        	zipOut.flush();
        	zipOut.close();
		}
		finally
		{
     	   	brs.close();
		}
		}
	}
}
