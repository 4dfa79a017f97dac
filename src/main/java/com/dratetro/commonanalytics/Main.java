package com.dratetro.commonanalytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipFile;

/**
 * Same loading steps and native methods as the Mac wrapper. It reads the .dylib entry from the jar
 * that holds this class.
 */
public class Main {

    private static boolean isLoaded = false;
    private static final String libraryName = "AMCommonAnalytics.dylib";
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

    // Extracts the native library from the jar to a temp file and loads it
    private static void loadLibrary() {
        try {
            Class thisClass = Main.class;
            // The location URL is converted through a URI so escaped characters in the path are decoded.
            String jarLocation = thisClass.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
            File jarFile = new File(jarLocation);
            ZipFile zipFile = new ZipFile(jarFile);
            File tempFile;
            try {
                InputStream inputStream = zipFile.getInputStream(zipFile.getEntry(libraryName));
                tempFile = File.createTempFile("JARLIB-", libraryName);
                FileOutputStream fileOutputStream = new FileOutputStream(tempFile);
                copyLibrary(inputStream, fileOutputStream);
            } finally {
                zipFile.close();
            }
            System.load(tempFile.getAbsolutePath());
            // Set only after System.load returns. Any failure is printed, not thrown, and the flag
            // stays false.
            isLoaded = true;
            tempFile.delete();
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
