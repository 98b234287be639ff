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
	/**
	 * Levels run from PANIC 0 up to DEBUG 2; a message is written when its level is at most the
	 * current level.
	 */
	public static int PANIC = 0;
	public static int INFO = 1;
	public static int DEBUG = 2;
	private static Debug instance  = null;
	private int logLevel = INFO;
	private PrintWriter writer = null;
	private SimpleDateFormat dateFormat = null;

	private Debug()
	{
		this.writer = new PrintWriter(System.err);
		// SimpleDateFormat is not thread safe, which is why every use sits inside synchronized
		// methods.
		this.dateFormat = new SimpleDateFormat(DATEFORMAT);
	}
	
	// Singleton
	public synchronized static Debug getInstance()
	{
		if (instance == null)
		{
			instance = new Debug();
		}
		return instance;
	}
	
	// Output set methods
	
	public synchronized void setStdErrWriter()
	{
		this.writer = new PrintWriter(System.err);		
	}
	
	public synchronized void setStdOutWriter()
	{
		this.writer = new PrintWriter(System.out);		
	}

	/**
	 * Replaces the writer without closing the previous one.
	 */
	public synchronized void setFileWriter(String path) throws IOException
	{
		FileOutputStream os = new FileOutputStream(path);
		this.writer = new PrintWriter(os);
	}
	
	public synchronized void close()
	{
		// After close, later traces still go to the closed writer, because the field is not
		// cleared.
		this.writer.flush();
		this.writer.close();
	}
		
	// Logger methods
	
	public synchronized void trace(int level,String text)
	{
		if (level<=this.logLevel)
		{
			Date d = new Date();
			// Falls back to standard error while no writer is set.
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
