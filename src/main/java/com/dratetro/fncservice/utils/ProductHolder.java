/*
 * Spring prototype bean that pairs one Product with the updates found for it and is also mapped as
 * a JAXB product element. updatesIDs holds a sorted set of update ids, while the UpdateHolder
 * objects live in the injected UpdateHashMapImpl and are looked up by id. The latest-update
 * operations all resolve the first id of updatesIDs and forward download, install, cancel, pause
 * and status calls to that holder. Equality compares only the product's code, version and
 * language.
 */
package com.dratetro.fncservice.utils;

import com.dratetro.fncservice.common.Product;
import com.dratetro.fncservice.common.dto.ErrorEntity;
import com.dratetro.fncservice.common.dto.ProductDownloadStatus;
import com.dratetro.fncservice.common.dto.ProductInstallStatus;
import com.dratetro.fncservice.common.exceptions.FncServiceException;
import com.dratetro.fncservice.dao.ProductDao;
import com.dratetro.fncservice.dao.ProductUpdateDao;
import com.dratetro.fncservice.service.impl.UpdateHashMapImpl;

import isus.USAgent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.SortedSet;

import javax.annotation.Resource;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.cxf.common.util.SortedArraySet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@XmlRootElement (name = "product")
@XmlAccessorType(XmlAccessType.PROPERTY)
@Component
@Scope("prototype")
public class ProductHolder {

    private final static Logger logger = LoggerFactory.getLogger(ProductHolder.class);
    @Resource
    private ProductDao productDao;
    @Resource
    private ProductUpdateDao productUpdateDao;
    private Product product;
    @Autowired
    private UpdateHashMapImpl updates;
    
    // Has no setter; callers add ids through getUpdatesIDs, and each id names an entry in updates.
    private SortedSet<String> updatesIDs = new SortedArraySet<>();
    private USAgent agent;
    
    // No-argument constructor for frameworks that instantiate the class reflectively; it leaves
    // product null.
    private ProductHolder() {
    }

    public ProductHolder(String productCode, String version) {
        product = new Product();
        product.setProductCode(productCode);
        product.setFncVersion(version);
    }

    // Throws when no ids are registered, and otherwise looks up the first id of updatesIDs in the
    // shared map.
    public UpdateHolder getLatestUpdate() {
        if (updatesIDs.isEmpty()) {
            throw new FncServiceException(new ErrorEntity("2",null,"No updates were found for " + product));
        }
        return this.updates.get(updatesIDs.first());
    }
    // Checks updates rather than updatesIDs, so any id present in the map can be fetched even if
    // it is not in this holder's id set.
    public UpdateHolder getUpdate(String id) {
        if (updates.isEmpty()) {
            throw new FncServiceException(new ErrorEntity("2",null,"No updates were found for " + product));
        }
        UpdateHolder updateHolder = this.updates.get(id);
        if (updateHolder == null) {
            throw new FncServiceException(new ErrorEntity("2",null,"Update with " + id+ " not found"));
        }
        return updateHolder;
    }
    // Each latest-update operation resolves the latest holder again, so all of them throw the same
    // no-updates exception when updatesIDs is empty.
    public void downloadLatestUpdate() {
        getLatestUpdate().download();
    }
    public void installLatestUpdate() {

        getLatestUpdate().execute();
    }
    
    public void cancelLastUpdateDownload() {
    	getLatestUpdate().cancelDownload();
    }
    public void pauseLastUpdateDownload() {
    	getLatestUpdate().pauseDownload();
    }

    public ProductDownloadStatus getLatestUpdateDownloadStatus() {
        return getLatestUpdate().getProductDownloadStatus();
    }

    public ProductInstallStatus getLatestUpdateInstallStatus() {
        return getLatestUpdate().getInstallStatus();
    }

    public USAgent getAgent() {
        return agent;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public void setAgent(USAgent agent) {
        this.agent = agent;
    }

    // Builds a new list in the order of updatesIDs, holding whatever updates returns for each id.
    public Collection<UpdateHolder> getUpdates() {
        ArrayList<UpdateHolder> updates = new ArrayList<>();
        for (String id : updatesIDs) {
            updates.add(this.updates.get(id));
        }
        return updates;
    }

    public void setUpdates(UpdateHashMapImpl updates) {
        this.updates = updates;
    }

    public ProductDao getProductDao() {
        return productDao;
    }

    public void setProductDao(ProductDao productDao) {
        this.productDao = productDao;
    }

    public ProductUpdateDao getProductUpdateDao() {
        return productUpdateDao;
    }

    public void setProductUpdateDao(ProductUpdateDao productUpdateDao) {
        this.productUpdateDao = productUpdateDao;
    }

    // Returns the set itself rather than a copy, which is how callers register update ids.
    public SortedSet<String> getUpdatesIDs() {
        return updatesIDs;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ProductHolder that = (ProductHolder) o;

        // Compares through simpleEquals instead of Product.equals, so two holders match when code,
        // version and language agree even if other Product fields differ.
        if (product != null ? !simpleEquals(that.product) : that.product != null) return false;

        return true;
    }

    private boolean simpleEquals(Product product) {

        if (this.product == product) return true;
        if (product == null) return false;

        if (this.product.getFncVersion() != null ? !this.product.getFncVersion().equals(product.getFncVersion()) : product.getFncVersion() != null)
            return false;
        if (this.product.getLanguage() != null ? !this.product.getLanguage().equals(product.getLanguage()) : product.getLanguage() != null) return false;
        if (this.product.getProductCode() != null ? !this.product.getProductCode().equals(product.getProductCode()) : product.getProductCode() != null)
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        return product != null ? product.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "{" +product +
                '}';
    }
    
}
