package javazoom.download;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javazoom.download.util.Config;
import javazoom.download.util.DatabaseConfig;
import javazoom.download.util.Debug;
import javazoom.download.util.FileInfo;

/**
 * This class is an implementation for files stored in a database table,
 * described by the SCHEMA element (TABLE, FILENAME and CONTENT columns).
 */
public class DownloadDatabaseSource extends DownloadSource
{
	/**
	 * The configuration is cast to DatabaseConfig in getData, so the config passed here must be
	 * one, or every lookup fails and reports no data.
	 */
	public DownloadDatabaseSource(Config config)
	{
		super(config);
	}

	public int getDataLength(FileInfo finfo)
	{
		// The whole content is read just to measure it; -1 means no matching row or a database
		// failure.
		byte[] data = getData(finfo);
		if (data == null) return -1;
		return data.length;
	}

	public void download(FileInfo finfo, OutputStream out) throws IOException
	{
		byte[] data = getData(finfo);
		// A missing row and a failed query look the same here and fail before anything is written
		// to out.
		if (data == null) throw new IOException(finfo.getFilename()+" not available");
		/** Simple file download **/
		if (finfo.isZipEnabled() == false)
		{
			out.write(data);
			out.flush();
			out.close();
		}
		/** Downloading and zipping on the fly **/
		else
		{
			// Closing zipOut writes the archive's central directory and also closes out.
			ZipOutputStream zipOut = new ZipOutputStream(out);
			ZipEntry zipE = new ZipEntry(finfo.getFilename());
			zipOut.putNextEntry(zipE);
			zipOut.write(data);
			zipOut.closeEntry();
			zipOut.flush();
			zipOut.close();
		}
	}

	/**
	 * Reads the content of the file's row.
	 * @return the bytes, or null when there is no such row or the database fails.
	 */
	private byte[] getData(FileInfo finfo)
	{
		DatabaseConfig config = (DatabaseConfig) getConfig();
		Properties schema = config.getSchema();
		// Only the file name is bound as a parameter; JDBC parameters cannot stand for table or
		// column names, so those come from the schema as text.
		String query = "SELECT "+schema.getProperty("CONTENT")+" FROM "+schema.getProperty("TABLE")+" WHERE "+schema.getProperty("FILENAME")+" = ?";
		Connection con = null;
		try
		{
			String driver = config.getDriver();
			// The driver class is loaded only when configured; otherwise DriverManager has to find
			// a driver for the URL by itself.
			if ((driver != null) && (!driver.equals(""))) Class.forName(driver);
			con = DriverManager.getConnection(config.getUrl(), config.getCredentials());
			PreparedStatement ps = con.prepareStatement(query);
			ps.setString(1, finfo.getFilename());
			ResultSet rs = ps.executeQuery();
			// Only the first matching row is read; further rows with the same name are ignored.
			if (rs.next()) return rs.getBytes(1);
			return null;
		}
		catch (Exception e)
		{
			// Any failure, including an unknown driver class, is logged and becomes null, the same
			// as a missing row.
			Debug.getInstance().trace(Debug.INFO, getClass().getName()+": "+e.getMessage());
			return null;
		}
		finally
		{
			try
			{
				// The connection is closed on every path, including the early returns; errors from
				// close are dropped.
				if (con != null) con.close();
			}
			catch (Exception e) {}
		}
	}
}
