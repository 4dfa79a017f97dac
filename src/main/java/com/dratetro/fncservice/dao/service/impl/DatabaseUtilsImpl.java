/*
 * Builds the product list (Fnc) in one of two ways. One is from JSON in the resources directory,
 * falling back to the copy in the jar. The other is from the database, through ProductDao,
 * ProductGroupDao and FncSettingsDao. Analytics come only from the file-then-jar path. Each
 * successful generateFnc replaces cachedFnc, and getCachedFnc fills that cache on first use and
 * then returns it without reading again. generateFnc and generateAnalytics are synchronized on
 * this instance, so their file reads never run at the same time.
 */
package com.dratetro.fncservice.dao.service.impl;

import com.dratetro.fncservice.common.FncSettings;
import com.dratetro.fncservice.common.Product;
import com.dratetro.fncservice.common.ProductGroup;
import com.dratetro.fncservice.common.json.Analytics;
import com.dratetro.fncservice.common.json.Fnc;
import com.dratetro.fncservice.common.json.JsonFile;
import com.dratetro.fncservice.common.json.JsonProduct;
import com.dratetro.fncservice.common.json.JsonProductGroup;
import com.dratetro.fncservice.common.service.ApplicationResources;
import com.dratetro.fncservice.dao.FncSettingsDao;
import com.dratetro.fncservice.dao.ProductDao;
import com.dratetro.fncservice.dao.ProductGroupDao;
import com.dratetro.fncservice.dao.service.DatabaseUtils;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Reads known_productlist.json and analytics.json from the resources directory. A missing or
 * corrupted file is first restored from the copy packed in the running jar.
 */
@Service
public class DatabaseUtilsImpl implements DatabaseUtils {
    public static final Logger logger = LoggerFactory.getLogger(DatabaseUtilsImpl.class);

    /**
     * The same name is used under the resources directory and under "resources/" in the jar.
     */
    public static final String ANALYTICS_FILENAME = "analytics.json";

    @Autowired
    private ApplicationResources applicationResources;

    @Autowired
    private FncSettingsDao fncSettingsDao;

    @Autowired
    private ProductDao productDao;

    @Autowired
    private ProductGroupDao productGroupDao;

    /**
     * The last product list generateFnc read successfully.
     */
    private volatile Fnc cachedFnc;

    @Override
    public String getDatabaseState() {
        // Returns null when no STATE setting is stored.
        FncSettings state = fncSettingsDao.findByKey("STATE");
        return state == null ? null : state.getValue();
    }

    /**
     * Returns null if both the file and the jar copy fail.
     */
    @Override
    public synchronized Fnc generateFnc() {
        String fullFileName = applicationResources.getResourcesDirectory() + File.separator + ApplicationResources.KNOWN_PRODUCTLIST_FILENAME;
        JsonFile jsonFile = new JsonFile(fullFileName);
        // The fallback path is a constant of JsonFile, reached through the instance.
        jsonFile.setBackupJsonFilename(jsonFile.PATH_TO_KPL);
        Fnc fnc = null;
        try {
            // Only JsonSyntaxException or IOException from the file read triggers the jar
            // fallback. Any other exception propagates to the caller.
            fnc = jsonFile.generateFncFromJsonFile();
        } catch (JsonSyntaxException | IOException e) {
            try {
                logger.info("json file can't be read, therefore it will be read from jar archive");
                fnc = jsonFile.generateFncFromJsonInJarArchive();
            } catch (JsonSyntaxException | IOException e1) {
                logger.error("json file can't be read from jar archive");
            }
        }
        // A failed read leaves the previous cache in place. getCachedFnc then keeps returning the
        // last good list, while this call returns null.
        if (fnc != null) {
            cachedFnc = fnc;
        }
        return fnc;
    }

    /**
     * Returns null if both the file and the jar copy fail.
     */
    @Override
    public synchronized Analytics generateAnalytics() {
        String fullFileName = applicationResources.getResourcesDirectory() + File.separator + ANALYTICS_FILENAME;
        JsonFile jsonFile = new JsonFile(fullFileName);
        // Unlike the product list, the jar path is built here from the file name.
        jsonFile.setBackupJsonFilename("resources/" + ANALYTICS_FILENAME);
        Analytics analytics = null;
        try {
            analytics = jsonFile.generateAnalyticsFromJsonFile();
        } catch (JsonSyntaxException | IOException e) {
            try {
                logger.info("analytics file can't be read, therefore it will be read from jar archive");
                analytics = jsonFile.generateAnalyticsFromJsonInJarArchive();
            } catch (JsonSyntaxException | IOException e1) {
                logger.error("analytics file can't be read from jar archive");
            }
        }
        // Analytics are not cached, so every call reads the file again.
        return analytics;
    }

    /**
     * Products and groups come from the database, the versions from the settings; the server
     * addresses are not stored there.
     */
    @Override
    public Fnc generateFncFromDatabase() {
        // Fields are copied one by one. A Product field not listed here does not reach the
        // JsonProduct.
        Fnc fnc = new Fnc();
        List<JsonProduct> jsonProducts = new ArrayList<>();
        for (Product product : productDao.findAll()) {
            JsonProduct jsonProduct = new JsonProduct();
            jsonProduct.setAddition(product.isAddition());
            jsonProduct.setProductCode(product.getProductCode());
            jsonProduct.setProductName(product.getProductName());
            jsonProduct.setFncVersion(product.getFncVersion());
            jsonProduct.setFncVersionDisplayName(product.getFncVersionDisplayName());
            jsonProduct.setDefault(product.isDefault());
            jsonProduct.setAutoUpdate(product.isAutoUpdate());
            jsonProduct.setAutoInstall(product.isAutoInstall());
            jsonProduct.setSupportedVersions(product.getSupportedVersions());
            jsonProduct.setAlwaysRefreshable(product.isAlwaysRefreshable());
            jsonProduct.setCategory(product.getCategory());
            jsonProduct.setDependedProductLine(product.getDependedProductLine());
            jsonProduct.setDependencyProductCode(product.getDependencyProductCode());
            jsonProduct.setDependencyProductVersion(product.getDependencyProductVersion());
            jsonProduct.setEntitlementID(product.getEntitlementId());
            jsonProduct.setBlockingInstallationProcess(product.getBlockingInstallationProcess());
            jsonProduct.setMacInstallerExecutable(product.getMacInstallerExecutable());
            jsonProduct.setWinInstallerExecutable(product.getWinInstallerExecutable());
            jsonProduct.setGenerateProdDef(product.isGenerateProdDef());
            jsonProduct.setProductUIName(product.getProductUIName());
            jsonProduct.setIs64Bits(product.is64Bits());
            jsonProduct.setRegistryPath(product.getRegistryPath());
            jsonProduct.setBundleID(product.getBundleID());
            jsonProduct.setPackageBundleID(product.getPackageBundleID());
            jsonProducts.add(jsonProduct);
        }
        fnc.setProducts(jsonProducts);

        List<JsonProductGroup> jsonProductGroups = new ArrayList<>();
        for (ProductGroup productGroup : productGroupDao.findAll()) {
            JsonProductGroup jsonProductGroup = new JsonProductGroup();
            jsonProductGroup.setAddition(productGroup.isAddition());
            jsonProductGroup.setName(productGroup.getName());
            jsonProductGroups.add(jsonProductGroup);
        }
        fnc.setProductGroups(jsonProductGroups);

        // Missing json_version or db_version settings leave the matching Fnc field unset.
        FncSettings jsonVersion = fncSettingsDao.findByKey("json_version");
        if (jsonVersion != null) {
            fnc.setVersion(jsonVersion.getValue());
        }
        FncSettings dbVersion = fncSettingsDao.findByKey("db_version");
        if (dbVersion != null) {
            fnc.setDbVersion(dbVersion.getValue());
        }
        return fnc;
    }

    /**
     * Reads the file only while no product list has been read yet.
     */
    @Override
    public Fnc getCachedFnc() {
        // The volatile field is read once, so the null check and the return see the same value.
        // This method is not synchronized: two callers that both see null each call generateFnc,
        // which then runs once after the other.
        Fnc fnc = cachedFnc;
        if (fnc == null) {
            fnc = generateFnc();
        }
        return fnc;
    }
}
