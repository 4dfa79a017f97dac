/*
 * Finds per-platform working folders, unpacks downloaded archives, finds installers inside
 * unpacked folders or mounted disk images, and runs them with OS command-line tools. Static
 * helpers also record a port number and read raw system information. Behaviour forks on the
 * os.name system property: the exact value "Mac OS X" takes the macOS branch, and most methods
 * treat any other value as Windows. A typical flow is extractArchive, then getExecutableFile or
 * getSilentInstallExecutableFile on the unpacked folder, then execute,
 * executeSilentInstallWithoutCredentials or a command-line builder. Most directory getters create
 * their folder on first use, and the static mount counter is shared by every call and instance.
 */
package com.dratetro.fncservice.common.service.impl;

import com.dratetro.fncservice.common.AppManProperties;
import com.dratetro.fncservice.common.FTF.ToggleFeature;
import com.dratetro.fncservice.common.dto.ErrorEntity;
import com.dratetro.fncservice.common.exceptions.ExceptionLogger;
import com.dratetro.fncservice.common.exceptions.FncServiceException;
import com.dratetro.fncservice.common.service.ApplicationResources;
import com.dratetro.fncservice.common.service.ObjPtr;
import com.dratetro.fncservice.common.websocket.SilentInstallContent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.progress.ProgressMonitor;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring bean; because it implements InitializingBean, Spring calls
 * afterPropertiesSet once the toggleFeature field has been injected.
 */
@Component
public class ApplicationResourcesImpl implements ApplicationResources, InitializingBean {

	/**
	 * Starts with a separator, so appending it to the ALLUSERSPROFILE value gives a full path;
	 * used on Windows and on any other system that is not macOS.
	 */
	private final String APPLICATION_DIRECTORY_WINDOWS7 = File.separator +"Avid" + File.separator + "AvidLink";
	/**
	 * Absolute macOS path rooted at /Library, not at the user's home; getApplicationDirectory
	 * returns it as is.
	 */
	private final String APPLICATION_CACHES_DIRECTORY_MAC_OS_X = File.separator + "Library" + File.separator + "Caches" + File.separator + "Avid" + File.separator + "AvidLink";
	private final String APPLICATION_SUPPORT_DIRECTORY_MAC_OS_X = File.separator + "Library" + File.separator + "Application Support" + File.separator + "Avid" + File.separator + "AvidLink";
    /**
     * Built from user.home when the instance is created; isConfigPropertyEnabled reads Config.txt
     * from this folder on macOS.
     */
    private final String USER_APPLICATION_SUPPORT_DIRECTORY_MAC_OS_X = System.getProperty("user.home") + File.separator + "Library" + File.separator + "Application Support" + File.separator + "Avid" + File.separator + "AvidLink";
	private final String DB_DIRECTORY = "Db";
	/**
	 * Child of the downloads root; extraction folders from getExtractionDirectoryPath are created
	 * beneath it.
	 */
	private final String UPDATES_DIRECTORY = "EX";
	private final String DOWNLOADS_DIRECTORY = "Downloads";
	private final String CACHE_DIRECTORY = "Cache";
	private final String RESOURCES_DIRECTORY = "Resources";
	/**
	 * Added to an archive's base name to name its extraction folder.
	 */
	private final String EXTRACTED_POSTFIX = ".extract";
	
	/**
	 * Named after the interface's canonical name, so both instance and static methods log under
	 * the interface name.
	 */
	static final Logger logger = LoggerFactory.getLogger(ApplicationResources.class.getCanonicalName());
	
	/** Counter used to build unique mount points for dmg images
	 */
	static int mountPointNumber = 1;
	
	// FTF toggle
	@Autowired
    private ToggleFeature toggleFeature;

	/**
	 * Only logs the port taken from the AppManagerPort system property; when it is unset, the
	 * concatenation prints "null".
	 */
	public void afterPropertiesSet() throws Exception {
		String portNumber = System.getProperty("AppManagerPort");
        logger.info("WebSocket server using port "+portNumber);
	}
	
	public ToggleFeature getToggleFeature() {
        return this.toggleFeature;
    }

    public void setToggleFeature(ToggleFeature toggleFeature) {
        this.toggleFeature = toggleFeature;
    }
	
	/** Check if folder exist. Create if not
	 * 
	 * @param path folder path 
	 */
	private void createFolderIfNotExist(String path)
	{
		File folder = new File(path);
		// Permissions change only when this call creates the folder, so folders that already exist
		// keep their mode; mkdirs also creates any missing parents, and its result is not checked.
		if (!folder.exists())
		{
			folder.mkdirs();
			changePermissions(path);
		}
	}
	
	@Override
	public String getApplicationDirectory() {
		// Windows 7 and the final else give the same path, so only macOS differs; e.g.
		// ALLUSERSPROFILE "C:\ProgramData" gives that value followed by the Windows fragment. The
		// folder is checked on every call.
		String osName = getOsName();
		String location = null;
		if (osName.equals("Windows 7")){
			location = System.getenv("ALLUSERSPROFILE") + APPLICATION_DIRECTORY_WINDOWS7;
		}
		else if (osName.equals("Mac OS X")){
			location = APPLICATION_CACHES_DIRECTORY_MAC_OS_X;
		}
		else{
			location = System.getenv("ALLUSERSPROFILE") + APPLICATION_DIRECTORY_WINDOWS7;
		}
		createFolderIfNotExist(location);
		return location;
	}

	@Override
	public String getDbDirectory() {
		// Joined with "/" even on Windows, which java.io.File accepts there; the result is the
		// application directory plus "/Db".
		StringBuilder location = new StringBuilder();
		location.append(getApplicationDirectory());
		location.append("/");
		location.append(DB_DIRECTORY);
		createFolderIfNotExist(location.toString());
		return location.toString();
	}

	@Override
	public String getUpdatesDirectory() {
		// Based on the downloads root instead of the application directory; mkdirs here also
		// creates that root, which its own getter does not create on Windows.
		StringBuilder location = new StringBuilder();
		location.append(getAvidDownloadsDirectory());
		location.append("/");
		location.append(UPDATES_DIRECTORY);
		createFolderIfNotExist(location.toString());
		return location.toString();
	}

	@Override
	public String getDownloadsDirectory() {
		StringBuilder location = new StringBuilder();
		// Same shape as getUpdatesDirectory: downloads root plus "/Downloads", created if missing.
		location.append(getAvidDownloadsDirectory());
		location.append("/");
		location.append(DOWNLOADS_DIRECTORY);
		createFolderIfNotExist(location.toString());
		return location.toString();
	}
	
	public String getAvidDownloadsDirectory() {
		// Any os.name containing "Windows" gets the SystemDrive value, a separator and a fixed
		// folder, so "C:" gives "C:\" plus that folder; every other system reuses the application
		// directory, which that getter creates.
		if(getOsName().contains("Windows")) {
			return getSystemDrive() + File.separator + "AvidDownloads";
		}else {
			return getApplicationDirectory();
		}
	}

	@Override
	public String getCacheDirectory() {
		StringBuilder location = new StringBuilder();
		// clearCacheFolder empties this folder but leaves the folder itself in place.
		location.append(getApplicationDirectory());
		location.append("/");
		location.append(CACHE_DIRECTORY);
		createFolderIfNotExist(location.toString());
		return location.toString();
	}

	@Override
	public boolean currentHelperLogFileSizeIsAcceptable(){
		boolean currentLogFileSizeIsAcceptable = true;
		File currentlogFile = null;		
		// The org.slf4j.simpleLogger.logFile system property must name a path here, because File's
		// constructor rejects a null argument.
		currentlogFile = new File(System.getProperty("org.slf4j.simpleLogger.logFile"));
		// check file size
		if (currentlogFile.exists() && (currentlogFile.length() > 50 * 1024 * 1024) ){
			currentLogFileSizeIsAcceptable = false;
		}		
		return currentLogFileSizeIsAcceptable;
	}
	
	@Override
	public String getResourcesDirectory() {
		// On macOS, resources go under /Library/Application Support instead of the cache-based
		// application directory; the other two branches are identical.
		String osName = getOsName();
		StringBuilder location = new StringBuilder();
		if (osName.equals("Windows 7")){
			location.append(getApplicationDirectory());
			location.append("/");
			location.append(RESOURCES_DIRECTORY);
		}
		else if (osName.equals("Mac OS X")){
			location.append(APPLICATION_SUPPORT_DIRECTORY_MAC_OS_X);
			location.append("/");
			location.append(RESOURCES_DIRECTORY);
		}else{
			location.append(getApplicationDirectory());
			location.append("/");
			location.append(RESOURCES_DIRECTORY);
		}
		createFolderIfNotExist(location.toString());
		return location.toString();
	}

	@Override
	public String getOsName() {
		// Every OS check in this class compares against this value, mostly by exact equality with
		// "Mac OS X".
		return System.getProperty("os.name");
	}
	
	public String getLocalization() {
		return System.getProperty("user.language");
	}
	
	public String getSystemDrive() {
		// System.getenv returns null when SystemDrive is not set.
		return System.getenv("SystemDrive");
	}

	@Override
	public String getWinFormatLocalizationID(){
		// The default locale's three-letter ISO code, e.g. "deu" for German, is what gets matched
		// against the Language names.
		String localeID = getMicrosoftLanguageCode(Locale.getDefault().getISO3Language());
		return localeID;
	}
	
	/** 
	 * Maps a language code to the Microsoft language code.
	 * Unknown languages fall back to English.
	 *
	 * @param countryID language code
	 * @return Microsoft language code
	 */
	public static String getMicrosoftLanguageCode(String countryID) {
		// The default means unmatched input returns ENGLISH's code. Each branch accepts a
		// constant's long or short name, compared case-sensitively, and the first match wins.
		// countryID must be non-null because equals is called on it.
		String localeCode = Language.ENGLISH.getCode();
		if (countryID.equals(Language.ENGLISH.getLongName()) || countryID.equals(Language.ENGLISH.getShortName())){
			localeCode = Language.ENGLISH.getCode();
		}else if (countryID.equals(Language.GERMAN.getLongName()) || countryID.equals(Language.GERMAN.getShortName())){
			localeCode = Language.GERMAN.getCode();
		}else if (countryID.equals(Language.SPANISH.getLongName()) || countryID.equals(Language.SPANISH.getShortName())){
			localeCode = Language.SPANISH.getCode();
		}else if (countryID.equals(Language.FRENCH.getLongName()) || countryID.equals(Language.FRENCH.getShortName())){
			localeCode = Language.FRENCH.getCode();
		}else if (countryID.equals(Language.ITALIAN.getLongName()) || countryID.equals(Language.ITALIAN.getShortName())){
			localeCode = Language.ITALIAN.getCode();
		}else if (countryID.equals(Language.JAPANESE.getLongName()) || countryID.equals(Language.JAPANESE.getShortName())){
			localeCode = Language.JAPANESE.getCode();
		}else if (countryID.equals(Language.PORTUGUESE.getLongName()) || countryID.equals(Language.PORTUGUESE.getShortName())){
			localeCode = Language.PORTUGUESE.getCode();
		}else if (countryID.equals(Language.RUSSIAN.getLongName()) || countryID.equals(Language.RUSSIAN.getShortName())){
			localeCode = Language.RUSSIAN.getCode();
		}else if (countryID.equals(Language.CHINESE.getLongName()) || countryID.equals(Language.CHINESE.getShortName())){
			localeCode = Language.CHINESE.getCode();
		}
		
		return localeCode;
	}

	@Override
	public File extractArchive(File file,ObjPtr<ProgressMonitor> monitorObjPtr ) throws ZipException {
		// Passes a null password, so no password is set even when the archive is encrypted.
		return extractArchive(file, monitorObjPtr, null);
	}
	
	@Override
	public File extractArchive(File file,ObjPtr<ProgressMonitor> monitorObjPtr, String password ) throws ZipException {
		if (!file.exists()){
			// A missing input file is reported with error code "11" before any zip object is
			// created.
			throw new FncServiceException (new ErrorEntity("11", null, "Cant find file: " +file.getPath()));
		}
		// Only a path is computed here, though getExtractionDirectoryPath creates the updates
		// folder as a side effect.
		String extractPath = getExtractionDirectoryPath(file);  
		File extracted = new File(extractPath);
			ZipFile zipFile = new ZipFile(file);
			// The password is applied only when one is given and the archive reports itself
			// encrypted.
			if (password != null){
				if(zipFile.isEncrypted()){
					zipFile.setPassword(password);
				}
			}
			ProgressMonitor monitor = zipFile.getProgressMonitor();
			// The monitor reaches the caller before extraction starts, so progress can be followed
			// from the first byte.
			monitorObjPtr.set(monitor);				
			// With run-in-thread on, zip4j's extractAll returns at once and extraction goes on in
			// a background thread. The returned File may point to a folder that is still being
			// filled, and completion has to be read from the monitor.
			zipFile.setRunInThread(true);
			zipFile.extractAll(extracted.getPath());		
		return extracted;		
	}
	
	@Override
	public String getExtractionDirectoryPath(File file){
		// Only the last extension is removed: "/x/pkg-2.tar.zip" gives "pkg-2.tar", so the result
		// is the updates folder plus "pkg-2.tar.extract".
		String baseName = FilenameUtils.getBaseName(file.getPath());
		return getUpdatesDirectory() + File.separator + baseName + EXTRACTED_POSTFIX;
	}
	
	@Override
	public int execute(File file, Boolean doNotWaitUntilFinish, final String fileName) throws IOException, InterruptedException{
		int exitValue = 0;
		String osName = getOsName();
		Process p = null;
        if (osName.equals("Mac OS X")){
        	
        	List<File> listOfPkgs = null;
        	// A .dmg is mounted first and searched for an installer; any other file is treated as
        	// the installer itself.
        	Boolean isImage = file.getName().endsWith(".dmg");
			String mountedDiscPath = null;
			if (isImage){
				// With the counter at 1 the mount point is /Volumes/MountedInstallDisc1 and the
				// counter moves to 2, so each mount in the process gets a new directory. -nobrowse
				// hides the volume from Finder and -noverify skips checksum verification.
				mountedDiscPath = "/Volumes/MountedInstallDisc" + mountPointNumber;
				mountPointNumber++;
				p = Runtime.getRuntime().exec(new String[] {"hdiutil", "attach", "-noverify", "-nobrowse", "-mountpoint", mountedDiscPath, file.getAbsolutePath()});
				p.waitFor();
				exitValue = p.exitValue();
			}
			// A failed attach leaves a non-zero exit value and skips the launch; for non-images
			// the value is still 0 here.
			if (exitValue == 0){
				if (isImage){
					listOfPkgs = getMacPkgInstaller(new File(mountedDiscPath + "/"), fileName);
				}else{
					listOfPkgs = new ArrayList<File>();
					listOfPkgs.add(file);
				}
				if (listOfPkgs.size() > 0){
	        		// A Setup.command entry always forces a launch without waiting, whatever the
	        		// caller asked for.
	        		if (listOfPkgs.get(0).getName().endsWith("Setup.command")){
	        			doNotWaitUntilFinish = true;
	        		}
		        	if (doNotWaitUntilFinish){
		        		// Plain open returns once the file has been handed to the system, so the
		        		// exit value reflects only the launch, and the image stays mounted.
		        		p = Runtime.getRuntime().exec(new String[] {"open",listOfPkgs.get(0).getAbsolutePath()});
			        	p.waitFor();
						exitValue = p.exitValue();
		        	}else{
		        		// -W makes open block until the opened application quits, so the image is
		        		// detached only after the installer has finished.
		        		p = Runtime.getRuntime().exec(new String[] {"open","-W",listOfPkgs.get(0).getAbsolutePath()});
			        	p.waitFor();
						exitValue = p.exitValue();
						
						// a mounted image is detached after the installer finishes
						if (isImage){
							String fullDetachCommand = "hdiutil detach " + mountedDiscPath;		
							p = Runtime.getRuntime().exec(fullDetachCommand);
							p.waitFor();
						}
		        	}
				}else{
					// Exit value 1 means the mounted image held nothing recognised as an
					// installer; the image stays mounted in this case.
					exitValue = 1;
				}
			}
        }else {
        	// Running requires UAC enabled or admin rights; because of short-circuiting, the admin
        	// check runs only when UAC reports disabled.
        	if (isWinUacEnabled() || isWinUserHasAdminPrivileges()){
    			// log installer file state
    			logger.info("exist: "+file.exists()+" path: "+file.getAbsolutePath());
    			String cmd = null;
    			// The extension check is case-sensitive, so "MSI" or a file with no extension ("")
    			// falls through to running the file directly.
    			String ext = FilenameUtils.getExtension(file.getAbsolutePath());
    			if (ext.equals("msi")){
    				cmd = "msiexec /i \"" + file.getAbsolutePath() + "\"";
    			}else if (ext.equals("msp")){
    				cmd = "msiexec /p \"" + file.getAbsolutePath() + "\"";
    			}else {
    				cmd =  "\"" + file.getAbsolutePath() + "\"";
    			}
    			// "/c" runs the command and exits
    			if (doNotWaitUntilFinish){
    				// The empty "" is the window title for start, which treats its first quoted
    				// argument as a title; without it, the quoted installer path would be taken as
    				// the title and never run.
    				p = Runtime.getRuntime().exec("cmd /c start \"\" " + cmd);
    			}else{
    				// /wait makes start block until the launched installer exits instead of
    				// returning once it has started.
    				p = Runtime.getRuntime().exec("cmd /c start \"\" /wait " + cmd);
    			}
    			p.waitFor();
    			exitValue = p.exitValue();
    			logger.info("exited with code:" + exitValue);
    		}else{
    			throw new FncServiceException(new ErrorEntity("16", null,"UAC disabled and user does not have admin privileges"));
    		}        
        }

		// On any non-zero result, the standard output of the last process started (attach, open or
		// cmd) is written to the log.
		if (exitValue!=0){
			logger.info("Installer starting problems. Additional info:");
			logger.info("File exist: "+file.exists()+" path: "+file.getAbsolutePath());
			logger.info("exited with code:" + exitValue);
			logger.info("File executed with error");
			BufferedReader in = null;

			try {
				in = new BufferedReader(new InputStreamReader(p.getInputStream()));
				String inputLine;
				logger.info("Console output for installer execution:");
				while ((inputLine = in.readLine()) != null)
					logger.info(inputLine);
				logger.info("Console output for installer execution end");
			}catch (Exception ex){
				ExceptionLogger.logError(logger, ex);
			}finally {
				if (in != null){in.close();}
			}
		}
			
		return exitValue;
	}

	@Override
	public int executeSilentInstallWithoutCredentials(File file, Boolean doNotWaitUntilFinish, final String fileName)
			throws IOException, InterruptedException {
		int exitValue = 0;
		String osName = getOsName();
		Process p = null;
		
        if (osName.equals("Mac OS X")){
        	
        	List<File> listOfPkgs = null;
        	Boolean isImage = file.getName().endsWith(".dmg");
			String mountedDiscPath = null;
			if (isImage){
				mountedDiscPath = "/Volumes/MountedInstallDisc" + mountPointNumber;
				mountPointNumber++;
				p = Runtime.getRuntime().exec(new String[] {"hdiutil", "attach", "-noverify", "-nobrowse", "-mountpoint", mountedDiscPath, file.getAbsolutePath()});
				p.waitFor();
				exitValue = p.exitValue();
			}
			if (exitValue == 0){
				if (isImage){
					listOfPkgs = getMacPkgInstaller(new File(mountedDiscPath + "/"), fileName);
				}else{
					listOfPkgs = new ArrayList<File>();
					listOfPkgs.add(file);
				}
				if (listOfPkgs.size() > 0){
	        		if (listOfPkgs.get(0).getName().endsWith("Setup.command")){
	        			doNotWaitUntilFinish = true;
	        		}
		        	if (doNotWaitUntilFinish){
		        		// A Setup.command entry is still opened normally; anything else is passed
		        		// to the osascript command from buildPrivilegedInstallerCommand.
		        		p = Runtime.getRuntime().exec(listOfPkgs.get(0).getName().endsWith("Setup.command") ? new String[] {"open",listOfPkgs.get(0).getAbsolutePath()} : buildPrivilegedInstallerCommand(listOfPkgs.get(0).getAbsolutePath()));
			        	p.waitFor();
						exitValue = p.exitValue();
						
						// The error stream is read after the process exits and logged only when it
						// holds text; osascript and installer report failures there.
						BufferedReader in = new BufferedReader(new InputStreamReader(p.getErrorStream()));
						String inputLine;
						String outputString = "";
						while ((inputLine = in.readLine()) != null){
							outputString += inputLine + "\n";
						}
						in.close();
						if (outputString != null && !outputString.isEmpty()) logger.info("Console error output for no-credential installer execution:\n" + outputString);
		        	}else{
		        		p = Runtime.getRuntime().exec(buildPrivilegedInstallerCommand(listOfPkgs.get(0).getAbsolutePath()));
			        	p.waitFor();
						exitValue = p.exitValue();

						BufferedReader in = new BufferedReader(new InputStreamReader(p.getErrorStream()));
						String inputLine;
						String outputString = "";
						while ((inputLine = in.readLine()) != null){
							outputString += inputLine + "\n";
						}
						in.close();
						if (outputString != null && !outputString.isEmpty()) logger.info("Console error output for no-credential installer execution:\n" + outputString);
						
						// a mounted image is detached after the installer finishes
						if (isImage){
							String fullDetachCommand = "hdiutil detach " + mountedDiscPath;		
							p = Runtime.getRuntime().exec(fullDetachCommand);
							p.waitFor();
						}
		        	}
				}else{
					exitValue = 1;
				}
			}
        }else {
        	// Same privilege gate and error code "16" as in execute.
        	if (isWinUacEnabled() || isWinUserHasAdminPrivileges()){
    			// log installer file state
    			logger.info("exist: "+file.exists()+" path: "+file.getAbsolutePath());
    			String cmd = null;
    			String ext = FilenameUtils.getExtension(file.getAbsolutePath());
    			if (ext.equals("msi")){
    				// msiexec's /quiet and /qn suppress its user interface and /norestart
    				// suppresses a reboot; the whole command is wrapped in one extra pair of
    				// quotes.
    				cmd = "\"" + "msiexec /i \"" + file.getAbsolutePath() + "\" /quiet /qn /norestart" + "\"";
    			}else if (ext.equals("msp")){
    				cmd = "\"" + "msiexec /p \"" + file.getAbsolutePath() + "\" /qn /norestart" + "\"";
    			}else {
    				// Installers other than msi and msp get a fixed set of switches after the
    				// quoted path.
    				cmd =  "\"" + file.getAbsolutePath() + "\" /s /w /v\"/qn\" /v\"/norestart\"";
    			}
    			// "/c" runs the command and exits
    			if (doNotWaitUntilFinish){
    				p = Runtime.getRuntime().exec("cmd /c start \"\" " + cmd);
    			}else{
    				p = Runtime.getRuntime().exec("cmd /c start \"\" /wait " + cmd);
    			}
    			p.waitFor();
    			exitValue = p.exitValue();
    			logger.info("exited with code:" + exitValue);
    		}else{
    			throw new FncServiceException(new ErrorEntity("16", null,"UAC disabled and user does not have admin privileges"));
    		}        
        }

		// Same failure logging as in execute, reading the last process's standard output.
		if (exitValue!=0){
			logger.info("Installer starting problems. Additional info:");
			logger.info("File exist: "+file.exists()+" path: "+file.getAbsolutePath());
			logger.info("exited with code:" + exitValue);
			logger.info("File executed with error");
			BufferedReader in = null;

			try {
				in = new BufferedReader(new InputStreamReader(p.getInputStream()));
				String inputLine;
				logger.info("Console output for installer execution:");
				while ((inputLine = in.readLine()) != null)
					logger.info(inputLine);
				logger.info("Console output for installer execution end");
			}catch (Exception ex){
				ExceptionLogger.logError(logger, ex);
			}finally{in.close();}
		}
			
		return exitValue;
	}

	/**
	 * Each "-e" adds one line of AppleScript, and pkgPath is passed as item 1 of argv instead of
	 * being spliced into the script text. "quoted form of" shell-quotes it, so a path with spaces
	 * reaches installer as one argument. "with administrator privileges" makes macOS show an
	 * authentication dialog with the prompt text, and "-target /" installs on the boot volume.
	 */
	private static String[] buildPrivilegedInstallerCommand(String pkgPath){
		return new String[] {"/usr/bin/osascript",
				"-e", "on run argv",
				"-e", "do shell script \"/usr/sbin/installer -verboseR -pkg \" & quoted form of (item 1 of argv) & \" -target /\" with prompt \"Avid Artist Portal needs to be updated. \" with administrator privileges",
				"-e", "end run",
				pkgPath
				};
	}

	@Override
	public String mountImage(File file)  throws IOException, InterruptedException{
		int exitValue = 0;
		getOsName();
		Process p = null;
    	String mountedDiscPath = null;
		Boolean isImage = file.getName().endsWith(".dmg");
		if (isImage){
    		mountedDiscPath = "/Volumes/MountedInstallDisc" + mountPointNumber;
    		mountPointNumber++;
        	p = Runtime.getRuntime().exec(new String[] {"hdiutil", "attach", "-noverify", "-nobrowse", "-mountpoint", mountedDiscPath, file.getAbsolutePath()});
        	p.waitFor();
			exitValue = p.exitValue();
		}
		// For a non-image, mountedDiscPath is still null here, so null covers both the "not an
		// image" and "attach failed" cases.
		if (exitValue != 0) mountedDiscPath = null;
		return mountedDiscPath;
	}
	
	@Override
	public void unmountImage(String mountedDiscPath)  throws IOException, InterruptedException{
		// A null or empty path raises IOException instead of running detach with no target; the
		// detach exit code is not checked.
		if (mountedDiscPath != null && !mountedDiscPath.isEmpty()){
			String fullDetachCommand = "hdiutil detach " + mountedDiscPath;		
			Process p = Runtime.getRuntime().exec(fullDetachCommand);
			p.waitFor();
		}else{
			throw new IOException("Mounted disc path is \"" + mountedDiscPath + "\"");
		}
	}

	@Override
	public SilentInstallContent getSilentInstallCommandLine(File file, Boolean doNotWaitUntilFinish, final String fileName) throws IOException, InterruptedException{
		// A null mount path makes the macOS branch treat the given file itself as the installer.
		return getSilentInstallCommandLineFromImage(file,doNotWaitUntilFinish, fileName, null);
	}

	@Override
	public SilentInstallContent getSilentInstallCommandLineFromImage(File file, Boolean doNotWaitUntilFinish, final String fileName, String mountedDiscPath) throws IOException, InterruptedException{
		SilentInstallContent silentInstallContent = new SilentInstallContent();
		String osName = getOsName();
		
		if (osName.equals("Mac OS X")){
        	
        	List<File> listOfPkgs = null;
			// With a mount path, the installer is searched for inside the mounted volume, and a
			// given fileName takes priority.
			if (mountedDiscPath != null && !mountedDiscPath.isEmpty()){
				listOfPkgs = getMacPkgInstaller(new File(mountedDiscPath + "/"), fileName);
			}else{
				listOfPkgs = new ArrayList<File>();
				listOfPkgs.add(file);
			}
			// When nothing is found, the returned content carries only the wait flag.
			if (listOfPkgs.size() > 0){
        		if (listOfPkgs.get(0).getName().endsWith("Setup.command")){
        			doNotWaitUntilFinish = true;
        		}
	        	if (doNotWaitUntilFinish){
	        		silentInstallContent.setInstallerFileFullPath(listOfPkgs.get(0).getAbsolutePath());
	        		// The path is wrapped in quotes so that spaces survive when the command line
	        		// is parsed.
	        		silentInstallContent.setCommandLine("open \"" + listOfPkgs.get(0).getAbsolutePath() + "\"");
	        		silentInstallContent.setCurrentFolder(listOfPkgs.get(0).getParent());
	        	}else{
	        		silentInstallContent.setInstallerFileFullPath(listOfPkgs.get(0).getAbsolutePath());
					silentInstallContent.setCommandLine("open -W \"" + listOfPkgs.get(0).getAbsolutePath() + "\"");
					silentInstallContent.setCurrentFolder(listOfPkgs.get(0).getParent());
	        	}
			}
        }else {
			// log installer file state
			logger.info("Silent installer exist: "+file.exists()+" path: "+file.getAbsolutePath());
			String ext = FilenameUtils.getExtension(file.getAbsolutePath());
			if (ext.equals("msi")){
				silentInstallContent.setInstallerFileFullPath(file.getAbsolutePath());
				// cmd /c strips the outermost pair of quotes from such a line, so the quotes
				// around the path survive; e.g. C:\d\a.msi gives cmd /c "msiexec /i "C:\d\a.msi"
				// /quiet /qn /norestart".
				silentInstallContent.setCommandLine("cmd /c " + "\"msiexec /i \"" + file.getAbsolutePath() + "\" /quiet /qn /norestart" + "\"");
				silentInstallContent.setCurrentFolder(file.getParent());
			}else if (ext.equals("msp")){
				silentInstallContent.setInstallerFileFullPath(file.getAbsolutePath());
				silentInstallContent.setCommandLine("cmd /c " + "\"msiexec /p \"" + file.getAbsolutePath() + "\" /qn /norestart" + "\"");
				silentInstallContent.setCurrentFolder(file.getParent());
			}else {
				silentInstallContent.setInstallerFileFullPath(file.getAbsolutePath());
				// Same outer-quote wrapping; C:\d\setup.exe gives cmd /c ""C:\d\setup.exe" /s /w
				// /v"/qn" /v"/norestart"".
				silentInstallContent.setCommandLine("cmd /c " + "\""+ "\"" + file.getAbsolutePath() + "\" /s /w /v\"/qn\" /v\"/norestart\"" + "\"");
				silentInstallContent.setCurrentFolder(file.getParent());
			}     
        }
		// On macOS this flag may have been forced to true by a Setup.command entry.
		silentInstallContent.setDoNotWaitUntilFinish(doNotWaitUntilFinish);
		return silentInstallContent;
	}
	
	@Override
	public boolean isWinUserHasAdminPrivileges() throws IOException, InterruptedException{
		
		int exitValue = 0;

		// net session fails for users without elevated rights, and that failure text is what the
		// error stream is checked for below.
		Process p = Runtime.getRuntime().exec("net session");
		
		// wait for process to complete and check exit code
		p.waitFor();
		exitValue = p.exitValue();
		// Defaults to true, so any other output, including none at all, counts as admin; the exit
		// code is read but plays no part in the result.
		boolean isAdmin = true;
		// Read command-line output
		BufferedReader in = new BufferedReader(new InputStreamReader(p.getErrorStream()));
		String inputLine;

		logger.info("Output of net session command:"+"\r");
		while ((inputLine = in.readLine()) != null) {
			logger.info(inputLine);
			// Both sides are lower-cased, so the match ignores case.
			if (inputLine.toLowerCase().contains("Access is denied".toLowerCase())){
				isAdmin = false;
				break;
			}
		}
		in.close();
		return isAdmin;
	}

	@Override
	public boolean isWinUacEnabled() throws IOException, InterruptedException{
	
		int exitValue = 0;

		// EnableLUA 0x0 means UAC is off; if the value is missing the query writes to the error
		// stream, which is not read, so the method reports enabled.
		Process p = Runtime.getRuntime().exec("REG QUERY HKEY_LOCAL_MACHINE\\Software\\Microsoft\\Windows\\CurrentVersion\\Policies\\System\\ /v EnableLUA");
		
		// wait for process to complete and check exit code
		p.waitFor();
		exitValue = p.exitValue();
		boolean isEnabled = true;
		// Read command-line output
		BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
		String inputLine;

		logger.info("Output of reg query command:"+"\r");
		while ((inputLine = in.readLine()) != null) {
			logger.info(inputLine);
			// The first line containing "0x0" marks UAC as disabled and ends the scan.
			if (inputLine.contains("0x0")){
				isEnabled = false;
				break;
			}
		}
		in.close();
		return isEnabled;
		
	}
	
	@Override
	public boolean isAllowCollectSystemAndUsageData(){
		// True only when the setting is on in the per-user registry key on Windows or in
		// Config.txt on macOS.
		return isConfigPropertyEnabled("AllowCollectSystemAndUsageData");
	}
	
	@Override
	public boolean isIgnoreAppUpdateValidation() {
		return isConfigPropertyEnabled("IgnoreAppUpdateValidation");
	}
	
	/**
	 * Windows runs REG QUERY on a per-user key and accepts any output line containing "true" (any
	 * case) or "1". macOS scans Config.txt and needs the property name and such a value on the
	 * same line. Any read failure, a missing file or an interruption gives false.
	 */
	private boolean isConfigPropertyEnabled(String propertyName){
		boolean isEnabled = false;
		String osName = getOsName();
		try {
			if (!osName.equals("Mac OS X")) {
				int exitValue = 0;

				Process p = Runtime.getRuntime()
						.exec("REG QUERY \"HKEY_CURRENT_USER\\Software\\Avid Technology\\Avid Link\\Config\" /v "
								+ propertyName);

				// wait for process to complete and check exit code
				p.waitFor();
				exitValue = p.exitValue();

				// Read command-line output
				BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
				String inputLine;

				logger.info("Output of reg query command:" + "\r");
				while ((inputLine = in.readLine()) != null) {
					logger.info(inputLine);
					// Stops at the first matching line; further output is neither logged nor
					// examined.
					if (inputLine.toLowerCase().contains("true") || inputLine.contains("1")) {
						isEnabled = true;
						break;
					}
				}
				in.close();
				} else {
					BufferedReader in = null;
					try {
						in = new BufferedReader(new FileReader(
								USER_APPLICATION_SUPPORT_DIRECTORY_MAC_OS_X + "/Config.txt"));
						String inputLine;
						logger.info("Reading Config.txt:" + "\r");
						while ((inputLine = in.readLine()) != null) {
							logger.info(inputLine);
							if (inputLine.contains(propertyName) && (inputLine.toLowerCase().contains("true") || inputLine.contains("1"))) {
								isEnabled = true;
								break;
							}
						}
					} catch (IOException e) {
						// A missing Config.txt lands here through FileNotFoundException and leaves
						// the result false.
						logger.info("Can't read from Config.txt file");
					} finally {
						try {
							if (in != null) {
								in.close();
							}
						} catch (IOException e) {
							logger.error("Can't close Config.txt BufferedReader");
						}
					}
			}
		}catch(IOException e){
			isEnabled = false;
			logger.info("IO error during access to registry key "+propertyName);
		}catch(InterruptedException e){
			isEnabled = false;
			logger.info("Access to registry key "+propertyName+" interrupted");
		}
		return isEnabled;
	}
	
	/**
	 * Returns candidate installers with the one to use at index 0. Subfolders are searched only
	 * when this level yields nothing, and a file path is accepted when its own name qualifies.
	 */
	private List<File> getMacPkgInstaller(File imagePath, final String fileName){
		List<File> executablePkgs = new ArrayList<File>();
		if (imagePath.isDirectory()){
			File[] listFiles = imagePath.listFiles();
			if (fileName != null){
				// A non-directory whose name equals fileName, ignoring case, is placed first; the
				// scan below may still add more entries after it or replace it.
				for (File f : listFiles){
					if (!f.isDirectory()){
						if (f.getName().equalsIgnoreCase(fileName)){
							executablePkgs.clear();
							executablePkgs.add(f);
							break;
						}
					}
				}
			}
			for (File f : listFiles){
				if (!f.isDirectory()){
					// A Setup.command file replaces everything collected so far, including a
					// fileName match, and stops the scan.
					if (f.getName().endsWith("Setup.command")){
						executablePkgs.clear();
						executablePkgs.add(f);
						break;
					}
				}
				// Because && binds tighter than ||, directories ending in .mpkg or .app qualify
				// too, while .pkg entries must be files; names starting with "." are always
				// excluded.
				if ((!f.isDirectory() && f.getName().endsWith(".pkg") || f.getName().endsWith(".mpkg") || f.getName().endsWith(".app")) && !f.getName().startsWith(".")){
					executablePkgs.add(f);
				}
			}
			// Recursion happens only when this level is empty; the first subdirectory, in
			// listFiles order, that gives a non-empty list wins.
			if (executablePkgs.size() == 0){
				for (File f : listFiles){
					if (f.isDirectory()){
						List<File> searchedList = getMacPkgInstaller(f, fileName); // recursion
						if (searchedList.size() > 0) return searchedList;
					}
				}
			}
		}else{
			// A plain file path qualifies when it ends in one of the installer suffixes and is not
			// a dot-file.
			if ((imagePath.getName().endsWith("Setup.command") || imagePath.getName().endsWith(".pkg") || imagePath.getName().endsWith(".mpkg") || imagePath.getName().endsWith(".app")) && !imagePath.getName().startsWith(".")){
				executablePkgs.add(imagePath);
			}
		}
		return executablePkgs;
	}

	private boolean canExecute(File file){
		// The suffix check is case-sensitive, so "SETUP.EXE" is not recognised.
		if (file.getName().endsWith(".exe") || file.getName().endsWith(".bat") || file.getName().endsWith(".cmd") || file.getName().endsWith(".msi") || file.getName().endsWith(".msp")){
			return true;
		}else{return false;}
	}
	
	/**
	 * Collects every matching file at any depth, depth-first. The argument must be a directory,
	 * because listFiles returns null for a plain file and the loop would then fail.
	 */
	private List<File> searchAllExecutableFile(File file){
		File[] listFiles = file.listFiles();
		List<File> executableFiles = new ArrayList<File>();
		for (File f : listFiles){
			if (f.isDirectory()){
				List<File> files = searchAllExecutableFile(f);
				executableFiles.addAll(files);
			}else{
				if (canExecute(f)){
					executableFiles.add(f);
				}
			}
		}
		return executableFiles;
	}

	@Override
	public File getExecutableFile(File file, final String fileName) {
		String osName = getOsName();
		List<File> executableFileList = null;
		if (osName.equals("Mac OS X")){
        	try{
        		// Recursive chmod 755 on the unpacked tree; a failure to start chmod is only
        		// logged and the search goes on.
        		Runtime.getRuntime().exec(new String[]{"chmod", "-Rf", "755", file.getAbsolutePath()});
        	}catch(Exception e){
        		logger.error("Can't change permissions for " + file.getAbsolutePath());
        	}
        	executableFileList = getMacPkgInstaller(file, fileName);
		}else{
			executableFileList = searchAllExecutableFile(file);
		}
		// One candidate is returned directly; with several, a case-insensitive match on fileName
		// wins, otherwise the first autorun.exe or setup.exe in list order.
		if (executableFileList.size() == 1) return executableFileList.get(0); 
		if (executableFileList.size() > 1){
			if (fileName != null){
				for (File f : executableFileList){
					if (f.getName().equalsIgnoreCase(fileName)) return f;
				}
			}
			for (File f : executableFileList){
				if (f.getName().equalsIgnoreCase("autorun.exe")) return f;
				if (f.getName().equalsIgnoreCase("setup.exe")) return f;
			}
		}else if (executableFileList.size() == 0) throw new FncServiceException (new ErrorEntity("11", null, "Installer not found at path: " +file.getAbsolutePath()));
		
		throw new FncServiceException (new ErrorEntity("12", null, "Multiply installers found at path: " +file.getAbsolutePath()));		
	}

	@Override
	public File getSilentInstallExecutableFile(File file, final String fileName) {
		String osName = getOsName();
		List<File> executableFileList = null;
		if (osName.equals("Mac OS X")){
        	try{
        		Runtime.getRuntime().exec(new String[]{"chmod", "-Rf", "777", file.getAbsolutePath()});
        	}catch(Exception e){
        		logger.error("Can't change permissions for " + file.getAbsolutePath());
        	}
        	executableFileList = getMacPkgInstaller(file, fileName);
		}else{
			executableFileList = searchAllExecutableFile(file);
		}
		if (executableFileList.size() == 1) return executableFileList.get(0); 
		if (executableFileList.size() > 1){
			if (fileName != null){
				for (File f : executableFileList){
					if (f.getName().equalsIgnoreCase(fileName)) return f;
				}
			}
			for (File f : executableFileList){
				if (f.getName().equalsIgnoreCase("setup.exe")) return f;
			}
		}else if (executableFileList.size() == 0) throw new FncServiceException (new ErrorEntity("11", null, "Installer not found at path: " +file.getAbsolutePath()));
		
		throw new FncServiceException (new ErrorEntity("12", null, "Multiply installers found at path: " +file.getAbsolutePath()));		
	}
	
	@Override
	public boolean clearCacheFolder() {
		boolean result = true;
		try{
			// getCacheDirectory first makes sure the folder exists. cleanDirectory then deletes
			// its contents but keeps the folder, and any IOException yields false after its
			// message is logged.
			FileUtils.cleanDirectory(new File(getCacheDirectory()));
		}catch (IOException e){
			logger.error(e.getMessage());
			result = false;
		}
		return result;
	}
	
	@Override
	public boolean changePermissions(String path) {
    	// Reads os.name directly; the method returns true in every case and does nothing on
    	// systems other than macOS.
    	String osName = System.getProperty("os.name");
    	if (osName.equals("Mac OS X")){
        	try{
        		Runtime.getRuntime().exec(new String[]{"chmod", "-Rf", "777", path});
        	}catch(Exception e){
        		logger.error("Can't change permissions for " + path);
        	}
		}
		return true;
	}
	
	public static boolean writePortNumberToRegistry(Integer port){
		boolean isSuccessful = false;
		try {
			int exitValue = 0;
			// /f overwrites an existing value without prompting, and the port is stored as a
			// REG_SZ string.
			Process p = Runtime.getRuntime().exec("reg add \"HKEY_CURRENT_USER\\SOFTWARE\\Avid Technology\\Avid Link\\Config\" /t REG_SZ /v \"FNCProcessPortNumber\" /d \"" + port + "\" /f");
			p.waitFor();
			exitValue = p.exitValue();

			BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String inputLine;

			logger.info("Output of reg add command:" + "\r");
			while ((inputLine = in.readLine()) != null) {
				logger.info(inputLine);
				// Success is decided only by this success message in the output; the exit code is
				// read but not consulted.
				if (inputLine.contains("The operation completed successfully")) {
					isSuccessful = true;
					break;
				}
			}
			in.close();
		}catch (IOException e	){
			isSuccessful = false;
		}catch (InterruptedException e){
			isSuccessful = false;
		}
		return isSuccessful;
	}

	public static boolean writePortNumberToAppManRegistry(Integer port){
		boolean isSuccessful = false;
		try {
			int exitValue = 0;
			// Same as writePortNumberToRegistry but writes to a second registry key.
			Process p = Runtime.getRuntime().exec("reg add \"HKEY_CURRENT_USER\\SOFTWARE\\Avid Technology\\Application Manager\\Config\" /t REG_SZ /v \"FNCProcessPortNumber\" /d \"" + port + "\" /f");
			p.waitFor();
			exitValue = p.exitValue();

			BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String inputLine;

			logger.info("Output of reg add command:" + "\r");
			while ((inputLine = in.readLine()) != null) {
				logger.info(inputLine);
				if (inputLine.contains("The operation completed successfully")) {
					isSuccessful = true;
					break;
				}
			}
			in.close();
		}catch (IOException e	){
			isSuccessful = false;
		}catch (InterruptedException e){
			isSuccessful = false;
		}
		return isSuccessful;
	}

	public static boolean writePortNumberToFile(Integer port){
		// The folder and file are created when missing, so the first run starts from an empty
		// file.
		final String CONFIG_FILE_DIRECTORY = System.getProperty("user.home") + "/Library/Application Support/Avid/AvidLink";
		final String CONFIG_FILE_NAME = "Config.txt";
		final String CONFIG_FILE_KEY = "FNCProcessPortNumber";
		boolean isSuccessful = true;
		FileInputStream inputStream = null;
		FileOutputStream outputStream = null;
		try
		{
			File dir = new File(CONFIG_FILE_DIRECTORY);
			if(!dir.exists()){
				dir.mkdirs();
			}
			File file = new File(CONFIG_FILE_DIRECTORY+"/"+CONFIG_FILE_NAME);
			if (!file.exists()){
				file.createNewFile();
			}
			// The existing contents are loaded before the output stream is opened, because opening
			// a FileOutputStream truncates the file; in the other order only the port entry would
			// remain.
			inputStream = new FileInputStream(file);
			AppManProperties properties = new AppManProperties();
			properties.load(inputStream);

			outputStream = new FileOutputStream(file);
			properties.setProperty(CONFIG_FILE_KEY, port.toString());
			// The null argument writes no comment text to the file.
			properties.store(outputStream,null);

		} catch (IOException e) {
			isSuccessful = false;
		}
		finally{
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			}catch (Exception ex){ExceptionLogger.logError(logger, ex);}
			try {
				if (outputStream != null) {
					outputStream.close();
				}
			}catch (Exception ex){ExceptionLogger.logError(logger, ex);}
		}
		return isSuccessful;
	}

	public static boolean writePortNumberToAppManFile(Integer port){
		// Same procedure as writePortNumberToFile but in a second folder under Application
		// Support.
		final String CONFIG_FILE_DIRECTORY = System.getProperty("user.home") + "/Library/Application Support/Avid/AppManager";
		final String CONFIG_FILE_NAME = "Config.txt";
		final String CONFIG_FILE_KEY = "FNCProcessPortNumber";
		boolean isSuccessful = true;
		FileInputStream inputStream = null;
		FileOutputStream outputStream = null;
		try
		{
			File dir = new File(CONFIG_FILE_DIRECTORY);
			if(!dir.exists()){
				dir.mkdirs();
			}
			File file = new File(CONFIG_FILE_DIRECTORY+"/"+CONFIG_FILE_NAME);
			if (!file.exists()){
				file.createNewFile();
			}
			inputStream = new FileInputStream(file);
			AppManProperties properties = new AppManProperties();
			properties.load(inputStream);

			outputStream = new FileOutputStream(file);
			properties.setProperty(CONFIG_FILE_KEY, port.toString());
			properties.store(outputStream,null);

		} catch (IOException e) {
			isSuccessful = false;
		}
		finally{
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			}catch (Exception ex){ExceptionLogger.logError(logger, ex);}
			try {
				if (outputStream != null) {
					outputStream.close();
				}
			}catch (Exception ex){ExceptionLogger.logError(logger, ex);}
		}
		return isSuccessful;
	}

	public static boolean writePortNumber(Integer port){
		String osName = System.getProperty("os.name");
		// On macOS the port goes to Config.txt in the user's Library folder; everywhere else it
		// goes to the registry.
		if (osName.equals("Mac OS X")){
			return writePortNumberToFile(port);
		}else{
			return writePortNumberToRegistry(port);
		}
	}

	public static String getOsBootTimeAsString(){
		String osName = System.getProperty("os.name");
		String sysinfo = getSysInfo();
		String bootTimeAsString = "";
		// Windows lines keep a trailing carriage return after splitting, but the whitespace
		// removal below strips it.
		String[] sysinfos = sysinfo.split("\n");

		if (osName.equals("Mac OS X")){

			for (String s : sysinfos) {
				// The last matching line wins. E.g. "kern.boottime: { sec = 100, usec = 5 } rest"
				// loses all whitespace, then the "kern.boottime:" prefix, then the brace group,
				// leaving "rest".
				if (s.contains("kern.boottime")) {
					//remove spaces and {sec.miliseconds} (f.ex. {sec = 1508271208, usec = 796103})
					bootTimeAsString = s.replaceAll("\\s+", "").replace("kern.boottime:","").replaceAll("\\{[^\\}]*\\}","");
				}
			}

		}else{
			for (String s : sysinfos) {
				// The text after "Statistics since" is kept with all whitespace removed, so the
				// date and time run together; when no line matches, the result is "".
				if (s.contains("Statistics since")) {
					s = s.replace("Statistics since", "");
					bootTimeAsString = s.replaceAll("\\s+", "");
				}
			}
		}
		return bootTimeAsString;
	}

	public static String getSysInfo(){

		String osName = System.getProperty("os.name");
		String sysinfo = "";
		String command = "";

		try {

			if (osName.equals("Mac OS X")){
				command = "sysctl -a";
			}else{
				command = "net statistics workstation";
			}

			// The single-string exec splits the command on whitespace; any failure is logged and
			// leaves sysinfo as "".
			Process process = Runtime.getRuntime().exec(command);
			InputStream inputStream = process.getInputStream();
			try {
				// Only standard output is read; the other streams are closed in the finally block
				// without being read.
				sysinfo = convertStreamToString(inputStream);
			} finally {
				inputStream.close();
				process.getOutputStream().close();
				process.getErrorStream().close();
			}

		}catch (Exception e)
		{
			ExceptionLogger.logError(logger, e);
		}
		return sysinfo;
	}

	private static String convertStreamToString(java.io.InputStream is) {
		// The delimiter \A matches only at the start of input, so the one token is the whole
		// stream, and an empty stream gives "".
		java.util.Scanner s = new java.util.Scanner(is).useDelimiter("\\A");
		return s.hasNext() ? s.next() : "";
	}	
}
