/*
 * Writes timestamped log lines to a single shared writer, standard error by default. Messages
 * above the current level are dropped. Every method is synchronized on the one instance.
 */
package javazoom.download.util;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 
 * Logging class
 * 
 */
public class Debug
{
	public static String DATEFORMAT = "yyyy/MM/dd HH:mm";
	public static int PANIC = 0;
	public static int INFO = 1;
	public static int DEBUG = 2;
	private static Debug instance  = null;
	/**
	 * Starts at INFO, so INFO and PANIC messages print until setLogLevel changes the level.
	 */
	private int logLevel = INFO;
	private PrintWriter writer = null;
	private boolean fileWriter = false;
	private SimpleDateFormat dateFormat = null;

	private Debug()
	{
		this.writer = new PrintWriter(System.err);
		this.dateFormat = new SimpleDateFormat(DATEFORMAT);
	}
	
	// Singleton
	public synchronized static Debug getInstance()
	{
		// Creation happens under the class lock, so concurrent first calls share a single
		// instance.
		if (instance == null)
		{
			instance = new Debug();
		}
		return instance;
	}
	
	// Output set methods
	
	public synchronized void setStdErrWriter()
	{
		close();
		this.writer = new PrintWriter(System.err);		
	}
	
	public synchronized void setStdOutWriter()
	{
		close();
		this.writer = new PrintWriter(System.out);		
	}

	/**
	 * Replaces the writer, closing the previous log file.
	 */
	public synchronized void setFileWriter(String path) throws IOException
	{
		// The file is opened before the old writer is closed, so a failed open throws and leaves
		// the previous writer in use.
		FileOutputStream os = new FileOutputStream(path);
		close();
		this.writer = new PrintWriter(os);
		this.fileWriter = true;
	}
	
	public synchronized void close()
	{
		// Only a log file is closed, so standard error and output stay open; later traces fall
		// back to standard error.
		if (this.writer!=null) this.writer.flush();
		if (this.fileWriter) this.writer.close();
		this.fileWriter = false;
		this.writer = null;
	}
		
	// Logger methods
	
	public synchronized void trace(int level,String text)
	{
		// Lower numbers are more severe: at level INFO (1), PANIC (0) and INFO print and DEBUG (2)
		// does not.
		if (level<=this.logLevel)
		{
			Date d = new Date();
			// The writer is null after close(), and lines then go straight to standard error.
			if (this.writer!=null)
			{
				this.writer.println("["+dateFormat.format(d)+"] "+text);
				this.writer.flush();
			}
			else 
			{
				System.err.println("["+dateFormat.format(d)+"] "+text);
				System.err.flush();
			}
		}
	}
        
    public synchronized int getLogLevel()
    {
        return logLevel;
    }

    public synchronized void setLogLevel(int level)
    {
        this.logLevel = level;
    }    
}
