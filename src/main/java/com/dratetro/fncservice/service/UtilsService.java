/*
 * Declares file helpers. They give sizes of local files and URLs as int or long, and the free disk
 * space at a download path. They also check that a download fits there and convert a size to
 * gigabytes.
 */
package com.dratetro.fncservice.service;

import java.io.File;
import java.net.URL;

public interface UtilsService {

    int getFileSize(String filePath);
    int getFileSize(URL url);

    long getFileSizeLong(String filePath);
    long getFileSizeLong(URL fileUrl);
    long getFileSizeLongForSecuredLink(String fileUrl);


    long getFreeSpace(String downloadFilePath);
    long getFreeSpace(File downloadFilePath);

    boolean isEnoughSpace(File downloadFilePath, URL fileURL);
    boolean isEnoughSpace(File downloadFilePath, long size);

    void checkIsEnoughSpace(File downloadFilePath, URL fileUrl);
    void checkIsEnoughSpace(File downloadFilePath, long size);

    double toGB(Long size);

}
