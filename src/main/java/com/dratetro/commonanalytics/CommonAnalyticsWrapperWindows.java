package com.dratetro.commonanalytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipFile;

/**
 * Java binding for the Windows native analytics library. The static block loads the library once
 * when the class is initialised. The native methods throw UnsatisfiedLinkError if they are called
 * while isLoaded() returns false.
 */
public class CommonAnalyticsWrapperWindows {

    private static boolean isLoaded = false;
    private static final String libraryName = "AMCommonAnalytics.dll";
    private static final int libraryBufferLength = 1024;

    private static void copyLibrary(InputStream inputStream, FileOutputStream fileOutputStream)
            throws IOException {
        byte[] buffer = new byte[libraryBufferLength];
        int readLength = 0;
        while ((readLength = inputStream.read(buffer)) > 0) {
            fileOutputStream.write(buffer, 0, readLength);
        }
        inputStream.close();
        fileOutputStream.close();
    }

    // Removes library copies left in the temp directory by earlier runs. Copies still loaded by a
    // running process cannot be deleted on Windows and are skipped.
    private static void deleteStaleLibraries() {
        File[] staleFiles = new File(System.getProperty("java.io.tmpdir")).listFiles();
        if (staleFiles == null) {
            return;
        }
        for (File staleFile : staleFiles) {
            String name = staleFile.getName();
            if (name.startsWith("JARLIB-") && name.endsWith(libraryName)) {
                staleFile.delete();
            }
        }
    }

    // Extracts the native library from the jar to a temp file and loads it
    private static void loadLibrary() {
        ZipFile zipFile = null;
        try {
            Class thisClass = CommonAnalyticsWrapperWindows.class;
            // Converting the jar location through a URI and a File decodes escapes such as %20
            // into a plain Windows path.
            String jarLocation = new File(thisClass.getProtectionDomain().getCodeSource()
                    .getLocation().toURI()).getPath();
            File jarFile = new File(jarLocation);
            zipFile = new ZipFile(jarFile);
            InputStream inputStream = zipFile.getInputStream(zipFile.getEntry(libraryName));
            // The library name is passed as the suffix so the temp file keeps its .dll extension.
            deleteStaleLibraries();
            File tempFile = File.createTempFile("JARLIB-", libraryName);
            FileOutputStream fileOutputStream = new FileOutputStream(tempFile);
            copyLibrary(inputStream, fileOutputStream);
            System.load(tempFile.getAbsolutePath());
            // Set only after System.load returns. Any failure is printed, not thrown, and the flag
            // stays false.
            isLoaded = true;
            tempFile.delete();
        } catch (Exception e) {
            System.out.println("An error occured: " + e.getMessage());
        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException e) {
                }
            }
        }
    }
    
    static {
        loadLibrary();
    }
    
    public boolean isLoaded() {
        return isLoaded;
    }

    // Get manufacturer
    public native String getManufacturer();
    // Get Model
    public native String getModel();
    // Get OS version
    public native String getOSVersion();
    // Get CPU name
    public native String getCPUName();
    // Get GPU name
    public native String getGPUName();
    // Get CPU amount
    public native int getCPUAmount();
    // Get CPU speed
    public native int getCPUSpeed();
    // Get RAM
    public native int getRAM();
    // Get Screens
    public native int getScreens();
    
    public static void main(String[] args) {
    }
}
