package com.dratetro.fncservice.common.service;

/**
* Interface for cleaning service. Provide cleanup downloads functions
*/
public interface CleanupService {

    /**
    * Clean old downloads
    */
    void cleanupDownloads();

    /**
    * Removes all actual products updates
    */
    void removeAllDownloads();

    /**
     * Removes all files with ipcapi_ prefix from temp folder
     */
    void removeIPCAPITempFiles();
}
