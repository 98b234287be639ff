/*
 * Parses the main XML configuration, picks a DownloadSource by the kind of Config it yields, loads
 * the extension-to-MIME table, and then answers each request in process. process resolves the
 * mapping to a FileInfo, creating and appending a default one when none matches. It then checks
 * Basic authentication and the download limit, sets the content type and headers, streams through
 * the source, and records the outcome on the FileInfo and the listener. config, source and mimes
 * are set by the constructor and only read afterwards.
 */
package javazoom.download;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import javazoom.download.util.Base64;
import javazoom.download.util.Config;
import javazoom.download.util.ConfigHandler;
import javazoom.download.util.DatabaseConfig;
import javazoom.download.util.Debug;
import javazoom.download.util.FileInfo;
import javazoom.download.util.FolderConfig;
import javazoom.download.util.MimeHandler;
import javazoom.download.util.ZipConfig;

import org.xml.sax.SAXException;

/**
 * Loads the download configuration and serves files through a DownloadSource
 * (disk folder, zip or database table).
 */
public class DownloadImpl
{
	/** Authentification http parameters **/
	public static String REALM = "Download4J Realm";
	/** Default Mime Type **/
	public static String DEFAULTCONTENTTYPE="application/unknown";
	/**
	 * Replaces any content type whenever zipping is enabled, since the body is then an archive.
	 */
	public static String ZIPCONTENTTYPE="application/zip";
	/**
	 * An empty disposition means no Content-Disposition header is sent.
	 */
	public static String DEFAULTCONTENTDISPOSITION="";
	/** Default log file prefix, extension and date formating**/
	public static String LOGFILENAME = "download4j";
	public static String LOGFILEEXTENSION=".log";
	/**
	 * SimpleDateFormat pattern placed between LOGFILENAME and LOGFILEEXTENSION, giving names of
	 * the form download4j-yyyy-MM-dd_HH-mm.log, one for each construction.
	 */
	public static String LOGFILEDATEFORMAT="-yyyy-MM-dd_HH-mm";
	/** Internal support information **/
	public static int UNKNOWN=-1;
	public static int FOLDER=0;
	public static int ZIP=1;
	public static int DATABASE=2;	
	private Config config=null;
	private DownloadSource source=null;
	private Properties mimes=null;
	private DownloadListener listener = null;

	public DownloadImpl(String configdir, String configfile, DownloadListener listener) throws SAXException, ParserConfigurationException, IOException
	{
		this.listener = listener;
		// Backslashes become slashes first, then every slash becomes the platform separator, so
		// "conf\a/b.xml" ends as "conf/a/b.xml" on Unix.
		configfile = configfile.replace('\\', '/');
		configdir = configdir.replace('\\', '/');
		configfile = configfile.replace('/', File.separatorChar);
		configdir = configdir.replace('/', File.separatorChar);
		String maincfg=configdir+File.separatorChar+configfile;
		SAXParserFactory spf = SAXParserFactory.newInstance();
		SAXParser saxParser = spf.newSAXParser();
		ConfigHandler handler = new ConfigHandler(configdir);
		saxParser.parse(new File(maincfg), handler);
		Debug dbg = Debug.getInstance();
		// The log level and the optional log folder come from the parsed config, so logging is set
		// up before anything below is traced.
		dbg.setLogLevel(handler.getLogLevel());
		String logdir = handler.getLogFolder();
		// Without a log folder, no file writer is set.
		if (logdir != null)
		{
                String loggerfile = logdir+"/"+LOGFILENAME+(new SimpleDateFormat(LOGFILEDATEFORMAT)).format(new Date())+LOGFILEEXTENSION;
		loggerfile = loggerfile.replace('\\', '/');
		loggerfile = loggerfile.replace('/', File.separatorChar);
		dbg.setFileWriter(loggerfile);
		}
		config=handler.getConfig();
		// Only these three Config kinds get a source. For any other kind, or when the database
		// class fails to load, source stays null; getDataLength then returns -1 and every request
		// gets 404.
		if (config instanceof FolderConfig)
		{
			source = new DownloadFolderSource(config);
		}
		else if (config instanceof ZipConfig)
		{
			source = new DownloadZipSource(config);
		}
		else if (config instanceof DatabaseConfig)
		{
			// The database backend is chosen by class name from the config. Load failures are
			// logged at PANIC and swallowed, so construction goes on.
			try
			{
				String implementation=((DatabaseConfig) config).getImplementation();
				source = createSource(implementation);
				log(Debug.INFO, implementation+" loaded");
			}
			catch  (Exception e)
			{
				log(Debug.PANIC, e.getMessage());			
			}
		}
		// The MIME table path is PATH plus CONTENT-TYPE-FILE from the config properties,
		// normalised the same way as the config paths.
		String mimefile = config.getProperties().getProperty("PATH")+File.separatorChar+config.getProperties().getProperty("CONTENT-TYPE-FILE");
		mimefile = mimefile.replace('\\', '/');
		mimefile = mimefile.replace('/', File.separatorChar);
		MimeHandler mimehandler = new MimeHandler();
		saxParser = spf.newSAXParser();
		saxParser.parse(new File(mimefile), mimehandler);
		mimes = mimehandler.getMimes();
		// update is called only here, once, with the list as it stands after parsing.
		if (listener != null) listener.update(config.getFiles());
		log(Debug.DEBUG, "DownloadImpl initialized successfully");
	}

	/**
	 * Process the download from specific HTTP Parameters.
	 * @param mapping URI mapping.
	 * @param httpproperties http parameters.
	 * @param response HTTP response (need for writing output).
	 * @throws IOException if sending an error response fails
	 */
	public void process(String mapping, Properties httpproperties, HttpServletResponse response) throws IOException
	{
		// customfield must not be null for the comparison below; the servlet always sets it, to an
		// empty string when no parameter came.
		String authorization = httpproperties.getProperty("Authorization");
		String ipAddress = httpproperties.getProperty("RemoteAddr");
		String customfield = httpproperties.getProperty("customfield");
		FileInfo finfo = null;
		/** Retrieving FileInfo (login/password/filename)**/
		Vector list = config.getFiles();
		int len = list.size();
		// With an empty customfield, the first entry with this mapping is taken; otherwise the
		// entry whose custom field also equals customfield is taken.
		for (int i=0;i<len;i++)
		{
			FileInfo f = (FileInfo) list.elementAt(i);
			String url = f.getUrlMapping();
			if (url.equals(mapping))
			{
				if (customfield.equals(""))
				{
					finfo = f;
					break;
				}
				else
				{							
					String custom = f.getCustomField();
					if (custom.equals(customfield))
					{
						finfo = f;
						break;
					}				
				}
			}
		}
		/** FileInfo not found, creating default one **/
		if (finfo == null)
		{
			// An unlisted mapping gets a FileInfo built from the global settings: content type by
			// extension, disposition, ZIP option, folder or zip path, and the global login and
			// password. With a DatabaseConfig the path stays null.
			Properties properties = config.getProperties();
			String contenttype=mimes.getProperty(FileInfo.getExtension(mapping));
			if (contenttype ==null) { contenttype = DEFAULTCONTENTTYPE; }
			// By default Content-Disposition is not set.
			String contentdisposition=properties.getProperty("CONTENT-DISPOSITION");
			if (contentdisposition ==null) { contentdisposition = ""; }
			// By default zip is disabled
			boolean zipenabled = false;
			String zipopt = properties.getProperty("ZIP");
			// Only the value "enabled", in any letter case, turns zipping on.
			if ((zipopt != null)&&(zipopt.equalsIgnoreCase("enabled"))) zipenabled = true;
			String temppath=null;
			if (config instanceof FolderConfig)
			{
				temppath=((FolderConfig) config).getPath();
			}
			else if (config instanceof ZipConfig)
			{
				temppath=((ZipConfig) config).getPath();
			}
			finfo = new FileInfo(temppath,mapping,mapping,contenttype,contentdisposition,zipenabled,UNKNOWN,properties.getProperty("LOGIN"),properties.getProperty("PASSWORD"),customfield);
			// Appending lets later requests for this mapping find the same entry and its counts.
			list.addElement(finfo);
		}
		String filename = finfo.getFilename();
		if (authorization != null)
		{
			// For "Basic abc=", only the text after the last space is kept, giving "abc=", which
			// checkAuth decodes.
			if(authorization.toLowerCase().startsWith("basic"))
			{
			//Authorization: Basic WWW Authentication
				authorization=authorization.substring(authorization.lastIndexOf(" ")+1,authorization.length()); 
				}
		}
		// -1 means no credentials are configured and 0 means they matched, and both carry on; only
		// 1 refuses with 401 and a challenge.
		int auth = checkAuth(authorization, finfo);
		/** Authentification check and http response **/
		if (auth != -1)
		{
			String log = "WWW-Authenticate for "+filename+" ["+ipAddress+"]";
			log(Debug.INFO, log);
			if (auth == 1)
			{
				response.setHeader("WWW-Authenticate","BASIC realm=\""+REALM+"\"");
				response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
				return;
			}
		}
		/** Check Max download (if defined) **/
		int maxalloweddownload = finfo.getMaxDownload();
		// A limit of zero or below means unlimited. With a limit of 3, the fourth request finds a
		// total of 3 and gets 403.
		if (maxalloweddownload > 0)
		{
			if (finfo.getTotalDownload() >= maxalloweddownload)
			{
				response.sendError(HttpServletResponse.SC_FORBIDDEN,"Downloads limit reached");	
				return;		
			}
		}
		/** Perform Download **/
		String contenttype = finfo.getContentType(); 
		// A configured content type wins; otherwise it is looked up by the extension of the real
		// filename.
		if (contenttype == null)
		{
			contenttype = mimes.getProperty(FileInfo.getExtension(filename));
			if (contenttype ==null) { contenttype = DEFAULTCONTENTTYPE; }
		}
		String contentdisposition = finfo.getContentDisposition();
		if (contentdisposition == null) contentdisposition = DEFAULTCONTENTDISPOSITION;
		if (finfo.isZipEnabled() == true) contenttype = ZIPCONTENTTYPE;
		int datalength = getDataLength(finfo);
		// The length chooses the response: a positive value streams the file, 0 gives 204, and a
		// negative value (missing, unreadable or no source) gives 404.
		if (datalength > 0)
		{
			try
			{
				String length=""+datalength;
				response.setContentType(contenttype);
				// The filename is appended to the disposition, e.g. "attachment" becomes
				// "attachment;filename=a.pdf".
				if ((contentdisposition != null)&&(!contentdisposition.equals(""))) response.setHeader("Content-Disposition",contentdisposition+";filename="+finfo.getFilename());
				// Content-Length is set only for raw files, because a zipped body's size is not
				// known before it is written.
				if (finfo.isZipEnabled() == false) 
				{
					response.setContentLength(datalength);
				}
				else
				{
					length="- zipped on the fly - ???";
				}
				log(Debug.INFO, "Start downloading : "+filename+" "+length+" bytes"+" ("+contenttype+") "+contentdisposition);
				download(finfo, response.getOutputStream());
				// The download counts as complete only if download returned without an
				// IOException; an IOException instead lands in the catch and counts as incomplete.
				recordDownload(finfo, true);
				log(Debug.INFO, "Download successfull [" + finfo.getTotalDownload() + "] : " + filename);
			}
			catch  (java.io.IOException ioe)
			{
				log(Debug.INFO, "Download "+filename+" cancelled : "+ioe.getMessage());
				recordDownload(finfo, false);
			}
		}
		else if (datalength == 0)
		{
			// Empty File
			response.sendError(HttpServletResponse.SC_NO_CONTENT);			
		}
		else
		{
			log(Debug.DEBUG, "Download " + filename + " failed : Not exist or not readable");
			response.sendError(HttpServletResponse.SC_NOT_FOUND);			
		}
	}

	/**
	 * Check User/Password against the file's login and password.
	 * @param authinfo base64 encoded "login:password"
	 * @param finfo file information holding login and password
	 * @return -1 if no authentication is required, 0 if accepted, 1 if refused
	 */
	public int checkAuth(String authinfo, FileInfo finfo)
	{
		return checkAuth(authinfo, finfo.getLogin(), finfo.getPassword());
	}
	
	/**
	 * Check User/Password
	 * @param authinfo base64 encoded "login:password"
	 * @param login expected login
	 * @param password expected password
	 * @return -1 if no authentication is required, 0 if accepted, 1 if refused
	 */
	public int checkAuth(String authinfo, String login, String password)
	{
		int result = -1;
		// Credentials are required only when both login and password are set and non-empty.
		if ((login == null) || (login.equals("")) || (password == null) || (password.equals("")))
		{
			result = -1;
		}
		else
		{
			if ((authinfo == null) || (authinfo.equals("")))
			{
				result = 1;
			}
			else
			{
				// The decoded text is split on ':', so "bob:pw" gives login bob and password pw.
				// StringTokenizer drops empty tokens, so "bob:" yields no password and is refused.
				authinfo = new String(Base64.decode(authinfo)); 
				StringTokenizer st = new StringTokenizer(authinfo, ":");
				String in_login = null,in_password = null;
				if (st.hasMoreTokens())
				{
					in_login = st.nextToken();
				}
				if (st.hasMoreTokens())
				{
					in_password = st.nextToken();
				}
				if ((in_login != null) && (in_login.equals(login)) && (in_password != null) && (in_password.equals(password)))
				{
						result = 0; //OK
				}
				else
				{
					result = 1; //KO
				}
			}
		}
		return result;
	}	

	/**
	 * Retrieve resource file size.
	 * @param info file information
	 * @return size in bytes, or -1 if no source is available
	 */
	public int getDataLength(FileInfo info)
	{
		int length=-1;
		// With no source, -1 reports the file as unavailable.
		if (source == null) return length;
		length = source.getDataLength(info);
		return length;
	}

	/**
	 * Generate stream for resource file.
	 * @param info file information
	 * @param out output stream
	 * @throws IOException
	 */
	public void download(FileInfo info,OutputStream out) throws IOException
	{
		// With no source nothing is written; process never reaches this case, because it needs a
		// positive length first.
		if (source == null) return ;
		source.download(info, out);
	}
	
	private void recordDownload(FileInfo f, boolean completed)
	{
		// Completed downloads raise the total that the limit check in process compares against,
		// and either outcome passes the filename to the listener.
		if (completed)
		{
			f.addDownload();
		}
		else
		{
			f.addIncompleteDownload();
		}
		if (listener != null) listener.updateFilename(f.getFilename());
	}
	
    private DownloadSource createSource(String className) throws Exception
    {
	DownloadSource source = null;
       	// A null class name returns null and leaves source unset.
       	if (className != null)
    	{
  		Class sourceClass = Class.forName(className);
  		String superclass = sourceClass.getSuperclass().getName();
  		// The class must extend DownloadSource directly and have a public constructor taking a
  		// Config; a subclass of a subclass fails this name check.
  		if (superclass.equals("javazoom.download.DownloadSource"))
  		{
    			Constructor constructor = sourceClass.getConstructor(new Class[] { Config.class });
       			source = (DownloadSource) constructor.newInstance(new Object[] { config });
   		}
		else
		{
			throw new Exception("Wrong super class : " + className);
		}
	}
	return source;
    }
	
	private void log(int level, String message)
	{
		// Every message is prefixed with this class name.
		Debug.getInstance().trace(level, getClass().getName()+": " + message);
	}
}
