/*
 * Tests DownloadServlet end to end over HTTP. Each test writes a download.xml config into a
 * temporary folder, starts an embedded Jetty server on a free loopback port, and sends real
 * requests with HttpURLConnection. The tests cover folder, zip archive and H2 database sources,
 * Basic authentication, download limits, URL mappings, logging and the shipped web app. Each start
 * call replaces the previous server, so one test can try several configs in turn. Counters are
 * checked through the DownloadBean that the servlet stores in the servlet context.
 */
package javazoom.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javazoom.download.util.FileInfo;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs DownloadServlet in an embedded Jetty on configs written to a temporary folder.
 */
public class DownloadServletTest
{
	/**
	 * Every config includes this so that .txt and .png files get the content types that the tests
	 * assert.
	 */
	private static final String PROPERTIES = "<properties CONTENT-TYPE-FILE=\"mimes.xml\"/>";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Server server;
	private ServletContextHandler context;
	private String base;

	@Before
	public void setUp() throws IOException
	{
		File root = tmp.newFolder("downloadroot");
		write(new File(root, "a.txt"), "hello a".getBytes());
		write(new File(root, "b.txt"), "hello b".getBytes());
		write(new File(root, "empty.txt"), new byte[0]);
		write(tmp.newFile("outside.txt"), "outside".getBytes());
		// The txt type is written as an XML character reference, so it matches the asserted
		// "text/plain" only if the mime file's parser resolves the reference.
		write(tmp.newFile("mimes.xml"), ("<mimes><mime-mapping><extension>txt</extension><mime-type>text&#47;plain</mime-type></mime-mapping>"
			+ "<mime-mapping><extension>png</extension><mime-type>image/png</mime-type></mime-mapping></mimes>").getBytes());
	}

	@After
	public void tearDown() throws Exception
	{
		if (server != null) server.stop();
	}

	@Test
	public void servesFileByPathInfoAndByNameParameter() throws Exception
	{
		startFolder("");
		// The same file is fetched once through the path info and once through the name query
		// parameter, and the results must be the same.
		for (String path : new String[] {"/a.txt", "?name=a.txt"})
		{
			HttpURLConnection c = get(path, null);
			assertEquals(200, c.getResponseCode());
			assertEquals("text/plain", c.getContentType());
			assertEquals(7, c.getContentLength());
			assertEquals("hello a", body(c));
		}
		// A folder element with no PATH attribute still serves files from downloadroot.
		start("<download><folder>" + PROPERTIES + "</folder></download>");
		assertEquals("hello a", body(get("/a.txt", null)));
	}

	@Test
	public void missingFileIs404AndEmptyFileIs204() throws Exception
	{
		startFolder("");
		assertEquals(404, get("/none.txt", null).getResponseCode());
		assertEquals(204, get("/empty.txt", null).getResponseCode());
	}

	@Test
	public void nameIsCleanedOfDotDot() throws Exception
	{
		startFolder("");
		// A name with "../" must not reach outside.txt, which sits one level above the download
		// root.
		assertEquals(404, get("?name=../outside.txt", null).getResponseCode());
	}

	@Test
	public void zipsOnTheFly() throws Exception
	{
		startFolder("<file NAME=\"a.txt\" ZIP=\"enabled\"/>");
		HttpURLConnection c = get("/a.txt", null);
		assertEquals("application/zip", c.getContentType());
		ZipInputStream zip = new ZipInputStream(c.getInputStream());
		assertEquals("a.txt", zip.getNextEntry().getName());
		assertEquals("hello a", new String(zip.readAllBytes()));
	}

	@Test
	public void basicAuthFromFileOrGlobalProperties() throws Exception
	{
		startFolder("<file NAME=\"a.txt\" LOGIN=\"joe\" PASSWORD=\"pw\"/>");
		HttpURLConnection c = get("/a.txt", null);
		assertEquals(401, c.getResponseCode());
		assertTrue(c.getHeaderField("WWW-Authenticate").startsWith("BASIC realm="));
		assertEquals(401, get("/a.txt", "joe:bad").getResponseCode());
		// The "!x" credentials cannot be decoded as Base64, and the request must still be refused
		// with 401 and not fail in some other way.
		HttpURLConnection garbled = open("/a.txt");
		garbled.setRequestProperty("Authorization", "Basic !x");
		assertEquals(401, garbled.getResponseCode());
		assertEquals("hello a", body(get("/a.txt", "joe:pw")));
		// Only a.txt has a login, so b.txt is served without credentials.
		assertEquals(200, get("/b.txt", null).getResponseCode());

		// Login and password set on the folder's properties element apply to every file that has
		// none of its own.
		start("<download><folder PATH=\"\"><properties CONTENT-TYPE-FILE=\"mimes.xml\" LOGIN=\"ann\" PASSWORD=\"pw2\"/></folder></download>");
		assertEquals(401, get("/b.txt", null).getResponseCode());
		assertEquals("hello b", body(get("/b.txt", "ann:pw2")));
	}

	@Test
	public void maxDownloadGives403OnceReached() throws Exception
	{
		startFolder("<file NAME=\"a.txt\" MAXDOWNLOAD=\"1\"/>");
		assertEquals(200, get("/a.txt", null).getResponseCode());
		// The counter may still be 0 when the first response returns, so the test waits for it
		// before expecting the limit of 1 to give 403.
		awaitDownloads("a.txt", 1);
		assertEquals(403, get("/a.txt", null).getResponseCode());
	}

	@Test
	public void urlMappingAndCustomFieldChooseTheFile() throws Exception
	{
		// Two files share the mapping "latest". With no custom parameter the first one is served,
		// and the custom parameter selects a file by its CUSTOM value.
		startFolder("<file NAME=\"a.txt\" URLMAPPING=\"latest\" CUSTOM=\"one\"/><file NAME=\"b.txt\" URLMAPPING=\"latest\" CUSTOM=\"two\"/>");
		HttpURLConnection c = get("/latest", null);
		assertEquals("text/plain", c.getContentType());
		assertEquals("hello a", body(c));
		assertEquals("hello b", body(get("/latest?custom=two", null)));
		assertEquals("hello a", body(get("/latest?custom=one", null)));
	}

	@Test
	public void contentDispositionNamesTheFile() throws Exception
	{
		startFolder("<file NAME=\"a.txt\" CONTENT-DISPOSITION=\"attachment\"/>");
		assertEquals("attachment;filename=a.txt", get("/a.txt", null).getHeaderField("Content-Disposition"));
	}

	@Test
	public void beanCountsDownloadsAndLastFilename() throws Exception
	{
		startFolder("<file NAME=\"a.txt\" MAXDOWNLOAD=\"5\"/>");
		body(get("/a.txt", null));
		DownloadBean bean = awaitDownloads("a.txt", 1);
		assertEquals(1, bean.getTotalDownload("a.txt"));
		assertEquals(5, bean.getMaxDownload("a.txt"));
		assertEquals("a.txt", bean.getFilename());
	}

	@Test
	public void logFolderGetsDatedLogFile() throws Exception
	{
		start("<download LOGFOLDER=\"\" LOGLEVEL=\"1\"><folder PATH=\"\">" + PROPERTIES + "</folder></download>");
		body(get("/a.txt", null));
		// An empty LOGFOLDER puts the log in the config folder, and the log file name carries a
		// suffix between the prefix and the extension, so the test matches on both ends of the
		// name.
		File[] logs = tmp.getRoot().listFiles((dir, name) -> name.startsWith(DownloadImpl.LOGFILENAME + "-") && name.endsWith(DownloadImpl.LOGFILEEXTENSION));
		assertEquals(1, logs.length);
		assertTrue(new String(Files.readAllBytes(logs[0].toPath())).contains("Start downloading : a.txt"));
	}

	@Test
	public void zipArchiveSource() throws Exception
	{
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(tmp.getRoot(), "downloadroot.zip")));
		zip.putNextEntry(new ZipEntry("a.txt"));
		zip.write("zipped a".getBytes());
		zip.close();
		start("<download><zip PATH=\"\">" + PROPERTIES + "</zip></download>");
		HttpURLConnection c = get("/a.txt", null);
		assertEquals("text/plain", c.getContentType());
		assertEquals("zipped a", body(c));
		assertEquals(404, get("/none.txt", null).getResponseCode());
		// A zip element with no PATH still finds downloadroot.zip.
		start("<download><zip>" + PROPERTIES + "</zip></download>");
		assertEquals("zipped a", body(get("/a.txt", null)));
		awaitDownloads("a.txt", 1);

		// The FileInfo is built directly with the archive's full path, bypassing the servlet, so
		// the test can drive the source with a failing stream.
		FileInfo finfo = new FileInfo(new File(tmp.getRoot(), "downloadroot.zip").getPath(), "a.txt", "a.txt", "", "", false, -1, null, null, null);
		try
		{
			// The stream throws on the first write, like a client that disconnected. The exception
			// is ignored because only the state of the archive file afterward is checked.
			new DownloadZipSource(null).download(finfo, new OutputStream()
			{
				public void write(int b) throws IOException
				{
					throw new IOException("client aborted");
				}
			});
		}
		catch (IOException e)
		{
		}
		// After the failed download, downloadroot.zip must not remain among this process's open
		// files.
		assertFalse(openFiles().contains("downloadroot.zip"));
	}

	@Test
	public void databaseSource() throws Exception
	{
		// The content includes a zero byte and bytes above 0x7f, so it checks that binary content
		// is returned unchanged, byte for byte.
		byte[] image = {(byte) 0x89, 'P', 'N', 'G', 0, (byte) 0xff};
		// H2 keeps a named in-memory database only while a connection is open, and
		// DB_CLOSE_DELAY=-1 keeps it until the JVM exits. This lets the servlet's own connections
		// to "jdbc:h2:mem:files" see this table.
		Connection con = DriverManager.getConnection("jdbc:h2:mem:files;DB_CLOSE_DELAY=-1");
		con.createStatement().execute("CREATE TABLE FILES (NAME VARCHAR(100), DATA BLOB)");
		PreparedStatement ps = con.prepareStatement("INSERT INTO FILES VALUES (?, ?)");
		ps.setString(1, "a.txt");
		ps.setBytes(2, "db a".getBytes());
		ps.execute();
		ps.setString(1, "b.png");
		ps.setBytes(2, image);
		ps.execute();
		String database = "<database URL=\"jdbc:h2:mem:files\" DRIVER=\"org.h2.Driver\"";
		String schema = "<schema TABLE=\"FILES\" FILENAME=\"NAME\" CONTENT=\"DATA\"/>" + PROPERTIES + "</database></download>";
		start("<download>" + database + ">" + schema);
		HttpURLConnection c = get("/a.txt", null);
		assertEquals("text/plain", c.getContentType());
		assertEquals("db a", body(c));
		c = get("/b.png", null);
		assertEquals("image/png", c.getContentType());
		assertArrayEquals(image, c.getInputStream().readAllBytes());
		assertEquals(404, get("/none.txt", null).getResponseCode());

		// IMPL names a class that is not a download source, and a request for a stored file must
		// then give 404.
		start("<download>" + database + " IMPL=\"java.lang.String\">" + schema);
		assertEquals(404, get("/a.txt", null).getResponseCode());
		con.close();
	}

	@Test
	public void shippedWebAppServesSampleAndStatsPage() throws Exception
	{
		WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
		startContext(webapp);
		// Adds annotation scanning before jetty-web.xml processing, so the web app's annotated
		// classes are set up when the server starts.
		Configuration.ClassList.setServerDefault(server).addBefore("org.eclipse.jetty.webapp.JettyWebXmlConfiguration", "org.eclipse.jetty.annotations.AnnotationConfiguration");
		server.start();
		base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		HttpURLConnection c = get("/download/sample.txt", null);
		assertEquals("text/plain", c.getContentType());
		assertTrue(body(c).startsWith("Hello"));
		awaitDownloads("sample.txt", 1);
		// The stats page reads the same counters that awaitDownloads waited on, so it must report
		// exactly one download.
		String stats = body(get("/stats.jsp?name=sample.txt", null));
		assertTrue(stats, stats.contains("total downloads: 1"));
		assertTrue(stats, stats.contains("last file downloaded: sample.txt"));
	}

	private void startFolder(String files) throws Exception
	{
		start("<download><folder PATH=\"\">" + PROPERTIES + files + "</folder></download>");
	}

	private void start(String config) throws Exception
	{
		write(new File(tmp.getRoot(), "download.xml"), config.getBytes());
		ServletContextHandler handler = new ServletContextHandler();
		ServletHolder holder = handler.addServlet(DownloadServlet.class, "/download/*");
		holder.setInitParameter("configfile", "download.xml");
		holder.setInitParameter("configpath", tmp.getRoot().getAbsolutePath());
		// A positive init order loads the servlet when the context starts, not on the first
		// request, so its setup runs before any request is sent.
		holder.setInitOrder(1);
		startContext(handler);
		server.start();
		base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/download";
	}

	private void startContext(ServletContextHandler handler) throws Exception
	{
		// Stopping the old server first lets one test restart with a new config.
		if (server != null) server.stop();
		// Port 0 makes the OS choose a free port, which is read back from the connector after
		// start.
		server = new Server(new java.net.InetSocketAddress("127.0.0.1", 0));
		server.setHandler(handler);
		// Kept so that awaitDownloads can reach the servlet context of the server that is running
		// now.
		context = handler;
	}

	private DownloadBean awaitDownloads(String mapping, int count) throws InterruptedException
	{
		DownloadBean bean = (DownloadBean) context.getServletContext().getAttribute(DownloadServlet.DOWNLOADBEANNAME);
		assertNotNull(bean);
		// The counter is polled at most 100 times, 20 ms apart, so about 2 seconds. The bean is
		// returned even if the count is never reached, and the caller's assertions then fail.
		for (int i = 0; (i < 100) && (bean.getTotalDownload(mapping) < count); i++) Thread.sleep(20);
		return bean;
	}

	private HttpURLConnection open(String path) throws IOException
	{
		// HttpURLConnection sends nothing until a response is requested, so callers can still add
		// headers to the returned connection.
		return (HttpURLConnection) new URL(base + path).openConnection();
	}

	private HttpURLConnection get(String path, String credentials) throws IOException
	{
		HttpURLConnection c = open(path);
		// Credentials are given as "user:password" and are Base64-encoded into a Basic
		// Authorization header. With null no header is sent.
		if (credentials != null) c.setRequestProperty("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString(credentials.getBytes()));
		return c;
	}

	private static String body(HttpURLConnection c) throws IOException
	{
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	private static String openFiles() throws IOException
	{
		StringBuilder links = new StringBuilder();
		// Each entry in /proc/self/fd is a symbolic link to a file this process has open, so this
		// check needs Linux. An entry that cannot be read, for example a descriptor that closes
		// during the listing, is skipped.
		for (File fd : new File("/proc/self/fd").listFiles())
		{
			try
			{
				links.append(Files.readSymbolicLink(fd.toPath())).append('\n');
			}
			catch (IOException e)
			{
			}
		}
		return links.toString();
	}

	private static void write(File f, byte[] data) throws IOException
	{
		Files.write(f.toPath(), data);
	}
}
