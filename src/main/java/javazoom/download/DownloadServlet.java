package javazoom.download;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import javazoom.download.util.Debug;

/**
 * DownloadServlet serves files through DownloadImpl.
 */
public class DownloadServlet extends HttpServlet
{
	public static String DOWNLOADBEANNAME = "downloadbean";
	public static String FILENAMEPARAMETER = "name";
	public static String CUSTOMPARAMETER = "custom";
	public static boolean SECUREFILENAME=true;
	/** Secure file name blackelist **/
	public static String[] BLACKLIST = {"%",";",".."};

	/**
	 * Stays null when init parameters are missing or loading fails, and requests then get 204.
	 */
	private DownloadImpl impl = null;
	
	/**
	 * Initialize servlet
	 * @throws ServletException
	 */
	public void init() throws ServletException
	{
		String configfile = getInitParameter("configfile");
		String configdir = getInitParameter("configpath");
		String beanname = getInitParameter("beanid");
		DownloadBean dbean = null;
		 
		// Without configpath the webapp's WEB-INF folder is used. getRealPath returns null when
		// the container cannot map it to disk.
		if (configdir == null) { configdir = getServletContext().getRealPath("/WEB-INF"); }	
		if (beanname == null) { beanname = DOWNLOADBEANNAME; }	
		/** Setup DownloadBean as application scope Bean**/
		if (getServletContext().getAttribute(beanname) != null)
		{
			// Reuses a bean already stored under that name, so servlets sharing one beanid share
			// the same statistics.
			dbean = (DownloadBean) getServletContext().getAttribute(beanname);
		}
		else
		{
			dbean = new DownloadBean();
			getServletContext().setAttribute(beanname,dbean);
		}

		/** Setup DownloadImpl **/
		try
		{
			if ((configfile != null) && (configdir != null))
			{
				impl = new DownloadImpl(configdir,configfile, dbean);
			}
			else
			{
				if (configfile == null) Debug.getInstance().trace(Debug.PANIC, getClass().getName()+": Please setup configfile init parameter in web.xml");
				if (configdir == null) Debug.getInstance().trace(Debug.PANIC, getClass().getName()+": Please setup configpath init parameter in web.xml");			
			}
		}
		catch  (Exception e)
		{
			// Init failures are only printed. impl stays null and the servlet still starts.
			e.printStackTrace();
		}
	}

	/**
	 * Checks all requests for GET.
	 * @param request
	 * @param response
	 * @throws ServletException
	 * @throws IOException
	 */
	public void doGet(HttpServletRequest request,HttpServletResponse response) throws ServletException, IOException
	{
		performDownload(request, response);
	}

	/**
	 * Checks all requests for POST.
	 * @param request
	 * @param response
	 * @throws ServletException
	 * @throws IOException
	 */
	public void doPost(HttpServletRequest request,HttpServletResponse response) throws ServletException, IOException
	{
		performDownload(request, response);
	}

	/**
	 * Perform download.
	 * @param request
	 * @param response
	 * @throws ServletException
	 * @throws IOException
	 */
	public void performDownload(HttpServletRequest request,HttpServletResponse response) throws ServletException, IOException
	{
		/** File name is taken from the http parameter, or else from the path info **/
		String filename = request.getParameter(FILENAMEPARAMETER);
		String custom = request.getParameter(CUSTOMPARAMETER);
		if (filename ==null)
		{
			String mapping=request.getPathInfo();
			if (mapping != null)
			{
				filename=mapping;
			}
		}
		// No name and no path info: returns without writing anything.
		if ((filename == null)||(filename.equals(""))) return;
		String newfilename = filename;
		if (SECUREFILENAME == true)	newfilename = checkFilename(filename);
		// Path info starts with '/', so "/docs/a.zip" maps to "docs/a.zip" to match configured
		// mappings.
		if (newfilename.startsWith("/")) newfilename = newfilename.substring(1,newfilename.length());

		/** Collect the HTTP properties needed by the download **/
		Properties httpproperties = new Properties();
		String authorization = request.getHeader("Authorization");
		String ipAddress = request.getRemoteAddr();
		if (authorization != null) httpproperties.setProperty("Authorization",authorization);
		if (ipAddress != null) httpproperties.setProperty("RemoteAddr",ipAddress);
		// An empty custom value means matching on the mapping alone.
		if (custom == null) custom = "";
		httpproperties.setProperty("customfield",custom);
		if (impl != null)
		{
			try
			{
				impl.process(newfilename, httpproperties, response);
			}
			catch  (IOException e)
			{
				// IO errors, including a failure to send an error status, are logged and
				// swallowed.
				Debug.getInstance().trace(Debug.INFO, getClass().getName()+" Download Error : "+e.getMessage());
			}
		}
		else
		{
			response.sendError(HttpServletResponse.SC_NO_CONTENT);			
		}
	}

	/**
	 * Trim the filename and remove the blacklisted tokens.
	 * @param str filename
	 * @return clean filename.
	 */
	public String checkFilename(String str)
	{
		// Tokens are removed in array order, so " a..b%c " becomes "abc".
		String result = str.trim();
		for (int i=0;i<BLACKLIST.length;i++)
		{
			String blackstring = BLACKLIST[i];
			result = removeAll(result, blackstring);
		}
		return result;
	}

	/**Remove all occurence of token from str **/
	private String removeAll(String str, String token)
	{
		// Repeats until no occurrence is left, so "a...b" with ".." becomes "a.b". The token must
		// be non-empty, since indexOf("") always matches.
		String result = str;
		String prefix = null;
		int index = -1;
		while ((index=result.indexOf(token)) != -1)
		{
			if (index == 0)
			{
				result = result.substring(token.length(),result.length());
			}
			else
			{
				prefix = result.substring(0,index);
				result = result.substring(index+token.length(),result.length());
				result = prefix+result;
			}
		}
		return result;
	}
	
	public void destroy()
	{
	}
}
