/*
 * Declares the operations on product updates: downloading (including a secured-link path),
 * progress and status queries, pausing, cancelling, and installing in normal, silent and
 * credential-less silent forms. It also covers deleting updates and listing products. Many
 * operations come in pairs, one taking an explicit sessionId and one without it. setSessionId sets
 * a session separately.
 */
package com.dratetro.fncservice.common.service;

import com.dratetro.fncservice.common.Product;
import com.dratetro.fncservice.common.ProductUpdate;
import com.dratetro.fncservice.common.Products;
import com.dratetro.fncservice.common.dto.ProductDownloadStatus;
import com.dratetro.fncservice.common.dto.ProductInstallStatus;
import com.dratetro.fncservice.common.dto.responses.DownloadStatus;
import com.dratetro.fncservice.common.dto.responses.InstallStatus;

public interface ProductService {

    DownloadStatus download(String sessionId, String productUpdateId);

    ProductDownloadStatus getProductDownloadProgress(String sessionId, String productUpdateId);

    ProductInstallStatus getProductInstallStatus(String sessionId, String productUpdateId);

    InstallStatus install(String sessionId, String productUpdateId);

    ProductDownloadStatus cancelDownload(String sessionId, String productUpdateId);

    ProductDownloadStatus pauseDownload(String sessionId, String productUpdateId);

    DownloadStatus download(String productUpdateId);

    /**
     * The secured-link methods chain by type. The prepare step returns a String. The size query
     * takes a secured link string and returns a long. The finishing call takes a long product
     * length, after which downloadForSecuredLink performs the download.
     */
    String prepareDownloadForSecuredLink(String productUpdateId);

    long getDownloadSizeForSecuredLink(String productUpdateId, String securedLink);

    boolean finishPreparationOfDownloadForSecuredLink(String productUpdateId, long productLength);

    DownloadStatus downloadForSecuredLink(String productUpdateId);

    void updateDownloadUrl(String productUpdateId, String url);

    ProductUpdate getProductUpdateById(String productUpdateId);

    ProductDownloadStatus getProductDownloadProgress(String productUpdateId);

    ProductInstallStatus getProductInstallStatus(String productUpdateId);

    InstallStatus install(String productUpdateId);

    InstallStatus noCredentialsSilentInstall(String productUpdateId);

    void installFinished(String productUpdateId);

    void installCancelled(String productUpdateId);

    InstallStatus silentInstall(String productUpdateId);

    /**
     * The exit code is a boxed Integer, so null can be passed.
     */
    InstallStatus silentInstallFinished(String productUpdateId, Integer exitCode);

    void silentInstallTerminateAll();

    void silentInstallerNotTrusted(String productUpdateId);

    void setSessionId(String sessionId);

    ProductDownloadStatus cancelDownload(String productUpdateId);

    ProductDownloadStatus pauseDownload(String productUpdateId);

    /**
     * Takes both a product id and an update id, unlike deleteProductUpdate below, which takes the
     * update id alone.
     */
    void deleteProductUpdates(String productId, String productUpdateId);

    void deleteProductUpdate(String productUpdateId);

    Products getProducts();

    /**
     * The sessionId overload of getProducts; getProduct also takes a sessionId together with a
     * product id.
     */
    Products getProducts(String sessionId);

    Product getProduct(String sessionId, String productId);
}
