/*
 * Runs a WebSocket server built from a Spring context and adds HTTP REST handlers that read and
 * store per-product analytics info. main calls setLogFile, then getFreePort, then runServer, and
 * that order matters: setLogFile fills tyrusLogFileName and the logger properties before the
 * Spring context starts, and the chosen port is published before runServer. runServer copies the
 * Spring beans into static fields, starts the server, and reaches the underlying Grizzly
 * HttpServer by reflection to register a catch-all 404 handler and the product handler. The
 * product handler parses URI tokens, turns XML (JAXB) or JSON (json-simple) bodies into
 * containers, stores them through the analytics resource and writes the stored result back.
 * Request threads share the static resources, the Gson instance, the optional dump writer and the
 * commonAnalyticsAdded set.
 */
package com.dratetro.fncservice.websocket;

import com.dratetro.fncservice.common.FTF.ToggleFeature;
import com.dratetro.fncservice.common.FTF.ToggleFeatureImpl;
import com.dratetro.fncservice.common.UsageInfo;
import com.dratetro.fncservice.common.dto.InfoArrayPair;
import com.dratetro.fncservice.common.dto.InfoArraysContainer;
import com.dratetro.fncservice.common.dto.InfoContainer;
import com.dratetro.fncservice.common.dto.UsageInfoPairs;
import com.dratetro.fncservice.common.service.ScheduleBean;
import com.dratetro.fncservice.rest.AnalyticsInfoResource;
import com.dratetro.fncservice.rest.FncServiceUtilsResource;
import com.dratetro.fncservice.rest.impl.AnalyticsInfoResourceImpl;
import com.dratetro.fncservice.rest.impl.FncServiceUtilsResourceImpl;
import com.dratetro.fncservice.scheduler.ScheduleBeanImpl;
import com.dratetro.fncservice.spring.config.SpringConfigurator;
import com.dratetro.jettyservice.JettyStarter;
import com.google.gson.Gson;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.glassfish.grizzly.http.Method;
import org.glassfish.grizzly.http.server.HttpHandler;
import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.grizzly.http.server.Request;
import org.glassfish.grizzly.http.server.Response;
import org.glassfish.grizzly.http.util.HttpStatus;
import org.glassfish.tyrus.server.Server;
import org.glassfish.tyrus.server.TyrusServerContainer;
import org.glassfish.tyrus.spi.TyrusServer;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class WebSocketServer {
	
	/**
	 * Inclusive range probed by getFreePort: eleven ports, 1696 through 1706.
	 */
	public static int MIN_PORT_NUMBER = 1696;
	public static int MAX_PORT_NUMBER = 1706;
	/**
	 * Stays null until getFreePort succeeds; logExceptionAndExit writes the port line only when it
	 * is non-null.
	 */
	public static Integer portNumber = null;
	public final static String appManagerPortProperty = "AppManagerPort";
	/**
	 * deleteOldLogFiles keeps at most MAX_LOG_FILES-2 entries, so 8 with the value 10.
	 */
	public static final int MAX_LOG_FILES = 10;
	
	/**
	 * runServer waits on this monitor to keep its thread parked after the handlers are registered;
	 * the wait ends only on a notify or an interrupt, after which the finally block stops the
	 * server.
	 */
	private static Object lockObject = new Object();
	private static AnnotationConfigApplicationContext context = null;
	/**
	 * Shared by all request threads to serialize response bodies; Gson instances can be used
	 * concurrently.
	 */
	private static Gson gson = new Gson();
	/**
	 * Holds the product codes that have already received common analytics info. Both the XML and
	 * JSON branches share it; an entry is removed only when storing the info it marked fails, so
	 * it lasts for the life of the process.
	 */
	private static Set<String> commonAnalyticsAdded = Collections.synchronizedSet(new HashSet<String>());
	
	/**
	 * Opened in runServer only when the dump toggle is on; both handlers skip dumping while it is
	 * null.
	 */
	private static BufferedWriter tyrusLogWriter = null;
	/**
	 * Set by setLogFile; runServer opens it in append mode, so setLogFile must run first.
	 */
	private static String tyrusLogFileName = null;
	
	public static void main(String[] args) throws Exception
	{		
        // Runs first so that the error log path exists for logExceptionAndExit and the slf4j and
        // Derby log properties are set before anything reads them.
        String logFile = setLogFile();

        System.setProperty("TEST_BUG_APPMAN_2.4_TO_2.5_UPGRADE", Boolean.TRUE.toString());

        try
        {
            portNumber = getFreePort();
            JettyStarter.portNumber = portNumber;
        }
        catch (Exception e)
        {
        	logExceptionAndExit(logFile, portNumber, e);
        }

        // Make port number available to the whole JVM
		System.setProperty(appManagerPortProperty, portNumber.toString());
		
		// Blocks until the wait in runServer ends.
		runServer();
	}

    /**
     * Tests each port from MIN_PORT_NUMBER upward by binding a ServerSocket and closing it; the
     * first bind that succeeds ends the loop and its port is returned. A bind that throws
     * IOException moves on to the next port. For example, with 1696 and 1697 in use, 1698 is
     * returned.
     */
    public static Integer getFreePort() throws Exception
    {
        int portNumber=MIN_PORT_NUMBER;
        for (; portNumber<=MAX_PORT_NUMBER; portNumber++)
        {
            try
            {
                ServerSocket serversocket = new ServerSocket(portNumber);
                serversocket.close();

                // Gives the closed socket up to five waits of 100 ms to report closed; if it still
                // does not, the thrown IOException treats the port as busy.
                int timeout = 5; // Wait 100 ms this many times, then quit
                while (serversocket.isClosed()==false)
                {
                    // An interrupt skips both the decrement and the timeout check, so interrupted
                    // sleeps do not count toward the five tries.
                    try { Thread.sleep(100); timeout--; }
                    catch (InterruptedException e)  { continue; }
                    
                    if (timeout<1)
                    {
                        throw new IOException();
                    }
                }

                break;
            }
            catch(IOException ionex)
            {
                continue;
            }
        }

        // Reached only when every port failed: the loop leaves portNumber at MAX_PORT_NUMBER+1,
        // that is 1707.
        if (portNumber>MAX_PORT_NUMBER)
        {
            throw new Exception("No free port available!");
        }

        return portNumber;
    }

    /**
     * Appends the port and stack trace to logFile, then always exits with status -1, even if
     * writing fails. If logFile is null, because setLogFile failed, new File throws
     * NullPointerException, which is printed before the exit.
     */
    public static void logExceptionAndExit(String logFile, Integer portNumber, Exception e)
    {
        try
        {
            File file = new File(logFile);
            // if file doesn't exists, then create it
            if ( ! file.exists())
            {
                file.createNewFile();
            }

            writeToLogFile(file, portNumber, e);
        }
        catch ( Exception ex )
        {
            ex.printStackTrace();
        }

        System.exit(-1);
    }

    /**
     * Chooses the log folder from os.name, creates it, prunes old entries, then builds the
     * timestamped names of the main, Tyrus dump and Derby logs. Returns the main log path, or null
     * if any step throws, since the Throwable is only printed.
     */
    public static String setLogFile()
    {
    	final String LOG_DIRECTORY_WINDOWS7 = "/Avid/Support/Logs/AppManagerHelper";
    	final String LOG_DIRECTORY_MAC_OS_X = "/Library/Logs/Avid/AppManagerHelper";
        final String DERBY_LOG_FILE_KEY = "derby.stream.error.file";

        String result = null;
        
    	try
    	{
	        // Determine the operating system
	        String osName = System.getProperty("os.name");
	        String path = null;
	        // Only the exact name "Mac OS X" selects the fixed Mac folder; every other name,
	        // Windows 7 included, builds on ALLUSERSPROFILE.
	        if ( osName.equals("Windows 7") )
	            path = System.getenv("ALLUSERSPROFILE") + LOG_DIRECTORY_WINDOWS7;
	        else if (osName.equals("Mac OS X"))
	        	path = LOG_DIRECTORY_MAC_OS_X;
	        else
	            path = System.getenv("ALLUSERSPROFILE") + LOG_DIRECTORY_WINDOWS7;

	        File folder = new File(path);
	        if ( ! folder.exists() )
	            folder.mkdirs();

	        if (osName.equals("Mac OS X"))
	        {
	        	try
	        	{
		        	// Makes the folder and everything in it readable and writable by all users;
		        	// any failure to run chmod is ignored.
		        	Runtime.getRuntime().exec(new String[] {"chmod", "-Rf", "777",	folder.getAbsolutePath() });
	        	}
	        	catch (Exception e)
	        	{}
	        }
	        
	        // Runs before the new names are built and before any of this run's files exist, so the
	        // current logs are never deletion candidates.
	        deleteOldLogFiles(folder);

            Date date = new Date();
	        Locale locale = Locale.getDefault();
	        // Hyphens instead of colons in the time keep the name valid as a Windows file name.
	        // Month names follow the default locale, and all three names use the same Date, so
	        // this run's logs share one timestamp.
	        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy HH-mm-ss", locale);
	        String logFileName = sdf.format(date)+".log";
			tyrusLogFileName = path+"/"+sdf.format(date)+".tyrus"+".log";
	        
	        result = path+"/"+logFileName;
	        // Directs the slf4j simple logger to the main log file.
	        System.setProperty("org.slf4j.simpleLogger.logFile", result);
	        
	        String derbyLog = path+"/"+"derby."+logFileName;
			// Directs Derby's error stream to a file next to the main log, prefixed "derby.".
			System.setProperty(DERBY_LOG_FILE_KEY, derbyLog);
    	}
    	catch (Throwable tr)
    	{
    		tr.printStackTrace();
    	}
    	
    	return result;
    }

    /**
     * Appends, because FileWriter is opened with append true: two blank lines, the port line only
     * when the port is known, two more blank lines, then the full stack trace.
     */
    static void writeToLogFile(File file, Integer portNumber, Exception e) throws Exception
    {
        BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(file, true));

        bufferedWriter.newLine();
        bufferedWriter.newLine();

        if ( portNumber != null )
            bufferedWriter.write("WebSocket server using port number "+portNumber.toString());

        bufferedWriter.newLine();
        bufferedWriter.newLine();

        // Captures printStackTrace output as a string so that it can go through the buffered file
        // writer.
        Writer writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        e.printStackTrace(printWriter);
        String error = writer.toString();
        bufferedWriter.write(error);


        bufferedWriter.flush();
        bufferedWriter.close();


    }

    static void deleteOldLogFiles(File folder)
    {
        // Deletes the oldest entry until at most 8 remain, or until the oldest entry cannot be
        // deleted. For example, 12 entries lose their 4
        // oldest. Subdirectories count and can be chosen too.
        while ( folder.listFiles().length > (MAX_LOG_FILES-2) )
        {
                File oldFile = null;
                // Starts at Long.MAX_VALUE so that the first entry always becomes the candidate;
                // an entry whose lastModified is 0 (unreadable) is picked before the rest.
                long time = Long.MAX_VALUE;
                for ( File file : folder.listFiles() )
                {
                        if ( file.lastModified() < time )
                        {
                                time = file.lastModified();
                                oldFile = file;
                        }
                }

                // Without this break, a file that cannot be deleted would be chosen again on every
                // pass and the loop would never end.
                if ( oldFile == null || !oldFile.delete() )
                        break;
        }
    }

    /**
     * Stores the posted info. The common analytics info is merged only into the first stored info
     * with analytics for each product code in this process; putAll overwrites any client key of
     * the same name. The mark is taken back if storing fails, so a later post for the same product
     * gets the common info.
     */
    private static InfoContainer putInfoWithCommonAnalytics(String productCode, String profileName, InfoContainer infoContainer)
    {
        // Short-circuit order matters: add is reached only when there is an analytics map to merge
        // into, so a post without analytics does not use up the product's mark. Because add
        // returns false for a code already present, a second post for "MCCSTASK" skips the merge.
        boolean commonAdded = infoContainer != null && infoContainer.getAnalyticsInfo() != null && commonAnalyticsAdded.add(productCode);
        try
        {
            if (commonAdded)
                infoContainer.getAnalyticsInfo().putAll(scheduleBean.getCommonAnalyticsInfo());
            return analyticsInfoResource.putInfo(productCode, profileName, infoContainer);
        }
        catch (RuntimeException storeException)
        {
            if (commonAdded)
                commonAnalyticsAdded.remove(productCode);
            throw storeException;
        }
    }

    // XML reader with DTDs and external entities disabled
    private static XMLStreamReader createSafeXmlReader(String xml) throws XMLStreamException
    {
        // A new factory is built per call, and its two properties are set before the reader is
        // created; JAXB is handed this reader instead of the raw string so that the settings apply
        // to the parse.
        XMLInputFactory xmlInputFactory = XMLInputFactory.newFactory();
        xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        return xmlInputFactory.createXMLStreamReader(new StringReader(xml));
    }

	/**
	 * Builds the Spring context, copies the resource, toggle and schedule beans into the static
	 * fields the handlers read, and opens the dump writer if the toggle is on. It then starts the
	 * server, registers the handlers and parks the thread on lockObject.
	 */
	public static void runServer()
	{
		context = new AnnotationConfigApplicationContext(SpringConfigurator.class);

		Server server = context.getBean(org.glassfish.tyrus.server.Server.class);
		analyticsInfoResource = context.getBean(AnalyticsInfoResourceImpl.class);
		fncServiceUtilsResource = context.getBean(FncServiceUtilsResourceImpl.class);
		toggleFeature = context.getBean(ToggleFeatureImpl.class);
		scheduleBean = context.getBean(ScheduleBeanImpl.class);
		
		// The toggle is checked here only to open the writer; the handlers check it again on each
		// request, together with the writer being non-null.
		if (toggleFeature != null && toggleFeature.FTFGetToggle("/Application Manager Helper/Dump Received Analytics"))
		{
			try
			{
				tyrusLogWriter = new BufferedWriter(new FileWriter(tyrusLogFileName, true));
			}
			catch (IOException e)
			{
				// The writer stays null, so the handlers skip dumping for the life of the process.
				System.out.println("ERROR: Can't create tyrusLogWriter");
				tyrusLogWriter = null;
			}
		}

		try
		{
			server.start();

			try
			{
				// server is of type Server (not TyrusServer)
				// HACK
				// To get instance of HttpServer we need access to internal variables by reflection in private object
				// object hierarchy: HttpServer->TyrusServer->TyrusServerContainer->Server
				Field field = server.getClass().getDeclaredField("server");
				field.setAccessible(true);
				TyrusServerContainer tyrusServerContainer = (TyrusServerContainer) field.get(server);
				field = tyrusServerContainer.getClass().getDeclaredField("server");
				field.setAccessible(true);
				TyrusServer tyrusServer = (TyrusServer) field.get(tyrusServerContainer);
				field = tyrusServer.getClass().getDeclaredField("val$server");
				field.setAccessible(true);
				HttpServer httpServer = (HttpServer) field.get(tyrusServer);

				// add support for HTTP(s) REST API calls using GrizzlyHttp
				httpServer.getServerConfiguration().addHttpHandler(new HttpHandler() {
					@Override
					public void service(Request request, Response response) throws Exception {
						// Dumps only the URI and the content type; this handler does not read the
						// body.
						if (toggleFeature != null && tyrusLogWriter != null && toggleFeature.FTFGetToggle("/Application Manager Helper/Dump Received Analytics"))
						{
							String uri = request.getDecodedRequestURI();

							tyrusLogWriter.write("Unhandled request:");
							tyrusLogWriter.newLine();
							
							if (uri != null)
								tyrusLogWriter.write(uri);
							else
								tyrusLogWriter.write("NULL");
							tyrusLogWriter.newLine();
							tyrusLogWriter.write("ContentType:");
							tyrusLogWriter.newLine();

							if (request.getContentType() != null)
								tyrusLogWriter.write(request.getContentType());
							else
								tyrusLogWriter.write("NULL");
							tyrusLogWriter.newLine();
							tyrusLogWriter.newLine();
							tyrusLogWriter.flush();
						}

						// no content for unhandled request
						response.setStatus(HttpStatus.NOT_FOUND_404);
						response.getOutputBuffer().write("Can't handle URL and parameters");
						response.getOutputBuffer().flush();
						// finish completes the response so that nothing further is written for
						// this request.
						response.finish();
					}
				}, "/");
				// support for connection link by the following syntax
				// http://localhost:1696/rest/fnc/product/%7bproductCode%7d/profile/%7bprofileName%7d/info
				// or
				// http://localhost:1696/rest/fnc/product/%7bproductCode%7d/profile/%7bprofileName%7d/infoArrays
				httpServer.getServerConfiguration().addHttpHandler(new HttpHandler() {
					@Override
					public void service(Request request, Response response) throws Exception {
						// Only the two 400 branches assign this variable; every other branch sets
						// its status directly.
						HttpStatus responseStatus = HttpStatus.OK_200;
						String uri = request.getDecodedRequestURI();

						// Before routing, dumps the URI, the content type and, for POST, the whole
						// body read with getPostBody.
						if (toggleFeature != null && tyrusLogWriter != null && toggleFeature.FTFGetToggle("/Application Manager Helper/Dump Received Analytics"))
						{
							tyrusLogWriter.write("Google Analytics handler:");
							tyrusLogWriter.newLine();
							
							if (uri != null)
								tyrusLogWriter.write(uri);
							else
								tyrusLogWriter.write("NULL");
							tyrusLogWriter.newLine();
							tyrusLogWriter.write("ContentType:");
							tyrusLogWriter.newLine();
							if (request.getContentType() != null)
								tyrusLogWriter.write(request.getContentType());
							else
								tyrusLogWriter.write("NULL");
							tyrusLogWriter.newLine();
							if (request.getMethod() == Method.POST)
							{
								tyrusLogWriter.write(request.getPostBody(request.getContentLength()).toStringContent());
							}
							else if (request.getMethod() == Method.GET)
							{
								tyrusLogWriter.write("GET request, no content");
							}
	
							tyrusLogWriter.newLine();
							tyrusLogWriter.newLine();
							tyrusLogWriter.flush();
						}
						
						// If the URI is null, split throws NullPointerException, which the catch
						// below turns into 400. For example,
						// "/rest/fnc/product/MCCSTASK/profile/p/info" splits into eight tokens
						// with "" at index 0; longer paths also pass, since only length at least 8
						// and index 5 are checked.
						try {
							// uriTokens[0] -> "" (non-case, before 1st '/')
							// uriTokens[1] -> "rest"
							// uriTokens[2] -> "fnc"
							// uriTokens[3] -> "product"
							// uriTokens[4] -> "{productCode}" (like "MCCSTASK")
							// uriTokens[5] -> "profile"
							// uriTokens[6] -> "{profileName}" (like "default.usage_and_system_info")
							// uriTokens[7] -> "info", "infoArrays", etc. 

							String uriTokens[] = uri.split("/");
							// if (uriTokens.length >= 8) && (uriTokens[5] == "profile") && (GET or POST request) && (uriTokens[7] == "info" or "infoArrays")
							if (( uriTokens != null ) && ( uriTokens.length >= 8 ) && ( uriTokens[5].equals("profile")))
							{
								// GET serves only "info"; any other eighth token gets 400 with an
								// empty body.
								if (request.getMethod() == Method.GET)
								{
									// info
									if (uriTokens[7].equals("info"))
									{
										String productCode = uriTokens[4];
										String profileName = uriTokens[6];

										try 
										{
											// The stored container goes back as Gson JSON; any
											// exception becomes 500, with its message as the body
											// when there is one.
											InfoContainer infoContainerFromDb = analyticsInfoResource.getInfo(productCode, profileName);
											// success
											response.setStatus(HttpStatus.OK_200);
											response.setContentType("application/json");
											response.getOutputBuffer().write(gson.toJson(infoContainerFromDb));
										}
										catch(Exception exception)
										{
											// failed
											response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR_500);
											if (exception.getMessage() != null)
												response.getOutputBuffer().write(exception.getMessage());
										}
									}
									// error (bad request)
									else {
										responseStatus = HttpStatus.BAD_REQUEST_400;
										response.setStatus(responseStatus);
									}
								}
								else if (request.getMethod() == Method.POST)
								{
									// info
									if (uriTokens[7].equals("info"))
									{
										String productCode = uriTokens[4];
										String profileName = uriTokens[6];
										InfoContainer infoContainer = null;

										// When the length is 0, or -1 because it is unknown,
										// nothing is parsed or stored and no status or body is set
										// here.
										if ( request.getContentLength() > 0 )
										{
											String str = request.getPostBody(request.getContentLength()).toStringContent();

											// handle XML request
											if (request.getContentType() != null && request.getContentType().toLowerCase().contains("xml"))
											{
												// A new JAXB context is built on every request; the
												// same context unmarshals the body and marshals the
												// stored result, since both are InfoContainer.
												JAXBContext jaxbContext = JAXBContext.newInstance(InfoContainer.class);
												Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();

												try {
													// Parses through createSafeXmlReader, so the DTD and
													// external-entity settings apply to this body.
													infoContainer = (InfoContainer) jaxbUnmarshaller.unmarshal(createSafeXmlReader(str));
													// add common analytics info		
													InfoContainer infoContainerFromDb = putInfoWithCommonAnalytics(productCode, profileName, infoContainer);
													StringWriter responseString = new StringWriter();
											        Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
											        // Writes back the container returned by the store,
											        // not the one parsed from the request.
											        jaxbMarshaller.marshal(infoContainerFromDb, responseString);
													// success
													response.setStatus(HttpStatus.OK_200);
													response.setContentType("application/xml");
													response.getOutputBuffer().write(responseString.toString());
												}
												catch (JAXBException e) {
													// The stack trace goes to the console, and the
													// client gets 500 with the JAXB message.
													e.printStackTrace();
													// failed
													response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR_500);
													if (e.getMessage() != null)
														response.getOutputBuffer().write(e.getMessage());
												}
												catch (Exception exception)
												{
													// failed
													response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR_500);
													if (exception.getMessage() != null)
														response.getOutputBuffer().write(exception.getMessage());
												}
											}
											else
											{
												// handle JSON data, e.g.
												// {"InfoContainer":{"analyticsInfo":{"pair":[{"Key":"BuildNumber","Value":"0.514"},{"Key":"CompanyName","Value":"<my-companyname>"},{"Key":"CompanyKey","Value":"<companykey>"},{"Key":"MediaCentralVersion","Value":"2.4"},{"Key":"NRVersion","Value":"2.1"},{"Key":"ProductCode","Value":"<my-productcode2>"},{"Key":"ProductDescription","Value":"<my-description>"},{"Key":"ProductName","Value":"TripleDES"},{"Key":"ProductVersion","Value":"2.0"},{"Key":"SubmitterProductName","Value":"Initial"},{"Key":"SubmitterVersion","Value":"1.0"}]},"usageInfo":{"pair":[]}}}
												infoContainer = new InfoContainer();
												
									            // Parse errors are not caught in this method. A body
									            // without the "InfoContainer" object makes the next
									            // get throw NullPointerException, which ends in 400.
									            JSONObject rootObject = (JSONObject)new JSONParser().parse(str);
									            JSONObject infoContainerObject = (JSONObject)rootObject.get("InfoContainer");
									            
									            // analyticsInfo
									            JSONObject analyticsInfoObject = (JSONObject)infoContainerObject.get("analyticsInfo");
									            // The analyticsInfo object is optional; when it is
									            // absent the container keeps whatever map its
									            // constructor gave it, and the common info is merged
									            // only if that map is non-null.
									            if (analyticsInfoObject != null)
									            {
										            JSONArray analyticsInfoPairObject = (JSONArray)analyticsInfoObject.get("pair");
										            Map<String, String> analyticsInfo = new HashMap<String, String>();
									                for (int i = 0; i < analyticsInfoPairObject.size(); i++)
									                {
									                	JSONObject jsonObj = (JSONObject) analyticsInfoPairObject.get(i);
									                	// A pair missing "Key" or "Value" throws
									                	// NullPointerException, and the request ends in 400.
									                	// Duplicate keys keep the last value: pairs A=1 then
									                	// A=2 leave A=2.
									                	analyticsInfo.put(jsonObj.get("Key").toString(), jsonObj.get("Value").toString());
									                }
									                infoContainer.setAnalyticsInfo(analyticsInfo);
									            }
									            
									            // usageInfo
									            JSONObject usageInfoObject = (JSONObject)infoContainerObject.get("usageInfo");
									            if (usageInfoObject != null)
									            {
										            JSONArray usageInfoPairObject = (JSONArray)usageInfoObject.get("pair");
										            UsageInfoPairs usageInfoPairs = new UsageInfoPairs();
									                for (int i = 0; i < usageInfoPairObject.size(); i++)
									                {
									                	JSONObject jsonObj = (JSONObject) usageInfoPairObject.get(i);
									                	// Usage pairs are added in array order, each key and
									                	// value turned into a string with toString.
									                	usageInfoPairs.add(new UsageInfo(jsonObj.get("Key").toString(), jsonObj.get("Value").toString()));
									                }
									                infoContainer.setUsageInfo(usageInfoPairs);
									            }
									            
												try {
													// add common analytics info		
													InfoContainer infoContainerFromDb = putInfoWithCommonAnalytics(productCode, profileName, infoContainer);

													// success
													response.setStatus(HttpStatus.OK_200);
													response.setContentType("application/json");
													response.getOutputBuffer().write(gson.toJson(infoContainerFromDb));
												}
												catch (Exception exception)
												{
													// failed
													response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR_500);
													if (exception.getMessage() != null)
														response.getOutputBuffer().write(exception.getMessage());
												}
											}
										}
									}
									// infoArrays
									else if (uriTokens[7].equals("infoArrays"))
									{
										// The infoArrays route stores through putArraysInfo and
										// gets no common analytics merge, unlike the info route.
										String productCode = uriTokens[4];
										String profileName = uriTokens[6];
										InfoArraysContainer infoArraysContainer = null;

										if ( request.getContentLength() > 0 )
										{
											String str = request.getPostBody(request.getContentLength()).toStringContent();

											// handle XML request
											if (request.getContentType() != null && request.getContentType().toLowerCase().contains("xml"))
											{
												JAXBContext jaxbContext = JAXBContext.newInstance(InfoArraysContainer.class);
												Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
												try {
													infoArraysContainer = (InfoArraysContainer) jaxbUnmarshaller.unmarshal(createSafeXmlReader(str));
													InfoContainer infoContainerFromDb = analyticsInfoResource.putArraysInfo(productCode, profileName, infoArraysContainer);
													StringWriter responseString = new StringWriter();
											        // A second context is needed because the stored
											        // result is an InfoContainer, not the
											        // InfoArraysContainer that was unmarshalled.
											        Marshaller jaxbMarshaller = JAXBContext.newInstance(InfoContainer.class).createMarshaller();
											        jaxbMarshaller.marshal(infoContainerFromDb, responseString);
													// success
													response.setStatus(HttpStatus.OK_200);
													response.setContentType("application/xml");
													response.getOutputBuffer().write(responseString.toString());
							
												} catch (JAXBException e) {
													e.printStackTrace();
													// failed
													response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR_500);
													if (e.getMessage() != null)
														response.getOutputBuffer().write(e.getMessage());
												}
												catch (Exception exception)
												{
													// failed
													response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR_500);
													if (exception.getMessage() != null)
														response.getOutputBuffer().write(exception.getMessage());
												}
											}
											else
											{
												// handle JSON data
												infoArraysContainer = new InfoArraysContainer();
										        JSONObject rootObject = (JSONObject) new JSONParser().parse(str);
										        
										        JSONObject infoArraysContainerObject = (JSONObject) rootObject.get("InfoArraysContainer");
										        // This format uses "Pair" with a capital P, whereas
										        // the info format uses lowercase "pair".
										        JSONArray pairsArray = (JSONArray) infoArraysContainerObject.get("Pair");
										        
										        List<InfoArrayPair> pairs = new ArrayList<InfoArrayPair>();
										        
							                	for (int i = 0; i < pairsArray.size(); i++)
							                	{
										        	JSONObject pair = (JSONObject) pairsArray.get(i);
										        	// A missing Key, a JSON null or the text "null" all
										        	// become "", so the pair is still added with an
										        	// empty key.
										        	String keyString = readStringField(pair, "Key");
										        	JSONArray valueArray = (JSONArray) pair.get("Value");
										        	List<String> valueStrings = new ArrayList<String>();
										        	for (int j=0; j<valueArray.size(); j++) 
										        	{
										        		Object value = valueArray.get(j); 
										        	    // Null entries are dropped and the rest are
										        	    // stringified; ["a", null, 3] becomes ["a", "3"].
										        	    if (value!=null) 
										        	    	valueStrings.add(value.toString());
										        	}
										        	pairs.add(new InfoArrayPair(keyString, valueStrings));
							                	}
							                	
										        infoArraysContainer.setListPairs(pairs);

										        try {
													InfoContainer infoContainer = analyticsInfoResource.putArraysInfo(productCode, profileName, infoArraysContainer);
													// success
													response.setStatus(HttpStatus.OK_200);
													response.setContentType("application/json");
													response.getOutputBuffer().write(gson.toJson(infoContainer));
												} catch (Exception exception) {
													// failed
													response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR_500);
													if (exception.getMessage() != null)
														response.getOutputBuffer().write(exception.getMessage());
												}
											}
										}
									}
									// error (bad request)
									else {
										responseStatus = HttpStatus.BAD_REQUEST_400;
										response.setStatus(responseStatus);
									}
								}
								// HTTP request method not supported
								else {
									// Any method other than GET and POST on a profile path gets
									// 405 with a fixed text body.
									response.setStatus(HttpStatus.METHOD_NOT_ALLOWED_405);
									response.getOutputBuffer().write("HTTP request method not supported");
								}
							}
							// allowCollectSystemAndUsageData
							else if (( uriTokens != null ) && ( uriTokens.length >= 4 ) && ( uriTokens[3].equals("allowCollectSystemAndUsageData")))
							{
								// Reached when the profile route does not match and token 3 is
								// "allowCollectSystemAndUsageData"; the response takes the
								// request's content type, which may be null.
								String result = fncServiceUtilsResource.allowCollectSystemAndUsageData();
								// success
								response.setStatus(HttpStatus.OK_200);
								response.setContentType(request.getContentType());
								response.getOutputBuffer().write(result);
							}
							else
							{
								// no content for incomplete (not-supported) URL
								response.setStatus(HttpStatus.NOT_FOUND_404);
								response.getOutputBuffer().write("Can't handle URL and parameters");
							}
						}
						catch (NullPointerException exception)
						{
							// failed
							response.setStatus(HttpStatus.BAD_REQUEST_400);
							// Only NullPointerException is mapped to 400 here; other exceptions,
							// such as a JSON parse error or a ClassCastException from an
							// unexpected JSON shape, leave service unhandled.
							if (exception.getMessage() != null)
								response.getOutputBuffer().write(exception.getMessage());
						}

						// Every path that does not throw reaches this flush and finish, so each
						// branch only sets the status and body.
						response.getOutputBuffer().flush();
						response.finish();
					}
				}, "/rest/fnc/product");
			}
			catch (Exception e) {
				e.printStackTrace();
			}

			synchronized(lockObject)
			{
				// Parks the thread; an InterruptedException is wrapped by the catch below, and the
				// finally block then stops the server.
				lockObject.wait();
			}
		}
		catch (Exception e) {
			// Errors from start or from the wait are rethrown unchecked, after the finally block
			// has stopped the server.
			throw new RuntimeException(e);
		}
		finally
		{
			server.stop();
		}
	}
	
    /**
     * Returns the field's string form, or "" when the field is missing or its text equals "null"
     * in any letter case; for example "NULL" gives "" and 5 gives "5".
     */
    public static String readStringField(JSONObject jsonObj, String fieldName)
    {
        Object obj = jsonObj.get(fieldName);
        if(obj != null)
        {
            String value = obj.toString();
            if(value.equalsIgnoreCase("null") != true)
            {
                return value;
            }
        }
        return "";
    }

	
	// REST API related static objects
	private static AnalyticsInfoResource analyticsInfoResource = null;
	/**
	 * Like analyticsInfoResource above, it is assigned once in runServer before the server starts,
	 * then read by the request threads without locking.
	 */
	private static FncServiceUtilsResource fncServiceUtilsResource = null;
	
	/**
	 * Used only by putInfoWithCommonAnalytics, which takes the common analytics map from it.
	 */
	private static ScheduleBean scheduleBean = null;
	/**
	 * Both handlers and runServer check it for null before asking for the dump toggle.
	 */
	private static ToggleFeature toggleFeature = null;
}
