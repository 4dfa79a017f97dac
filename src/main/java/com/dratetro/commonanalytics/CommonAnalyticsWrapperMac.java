package com.dratetro.commonanalytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipFile;

/**
 * Java binding for the Mac native analytics library. The static block loads the library once when
 * the class is initialised. The native methods throw UnsatisfiedLinkError if they are called while
 * isLoaded() returns false.
 */
public class CommonAnalyticsWrapperMac {

    private static boolean isLoaded = false;
    private static final String libraryName = "AMCommonAnalytics.dylib";
    private static final int libraryBufferLength = 1024;

    /**
     * Copies until read reports end of stream, then closes both streams, so callers must not use
     * either stream afterwards.
     */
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

    // Extracts the native library from the jar to a temp file and loads it
    private static void loadLibrary() {
        try {
            Class thisClass = CommonAnalyticsWrapperMac.class;
            // The code source location is the jar this class came from. Going through toURI()
            // decodes escapes such as %20, giving a real file path.
            File jarFile = new File(thisClass.getProtectionDomain().getCodeSource().getLocation().toURI());
            try (ZipFile zipFile = new ZipFile(jarFile)) {
                InputStream inputStream = zipFile.getInputStream(zipFile.getEntry(libraryName));
                // The library name is passed as the suffix so the temp file keeps its .dylib
                // extension.
                File tempFile = File.createTempFile("JARLIB-", libraryName);
                FileOutputStream fileOutputStream = new FileOutputStream(tempFile);
                copyLibrary(inputStream, fileOutputStream);
                System.load(tempFile.getAbsolutePath());
                // Set only after System.load returns. Any failure is printed, not thrown, and the flag
                // stays false.
                isLoaded = true;
                tempFile.delete();
            }
        } catch (Exception e) {
            System.out.println("An error occured: " + e.getMessage());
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
    // Get model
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
