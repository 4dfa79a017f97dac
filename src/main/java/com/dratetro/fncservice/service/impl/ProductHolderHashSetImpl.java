/*
 * Keeps a set of product holders. Each holder is a ProductHolder taken from the Spring context and
 * filled with the Product the DAO finds for a product code and version. Lookup compares set
 * members with a probe holder built from the code and version, and creates, stores and returns a
 * new holder when none matches. Building a holder fails with error code 21 when the DAO has no
 * matching product, and create also rejects a duplicate with code 20.
 */
package com.dratetro.fncservice.service.impl;

import com.dratetro.fncservice.common.Product;
import com.dratetro.fncservice.common.ProductUpdate;
import com.dratetro.fncservice.common.dto.ErrorEntity;
import com.dratetro.fncservice.common.exceptions.FncServiceException;
import com.dratetro.fncservice.dao.ProductDao;
import com.dratetro.fncservice.service.ProductHolderHashSet;
import com.dratetro.fncservice.utils.ProductHolder;
import com.dratetro.fncservice.utils.UpdateHolder;

import isus.INotificationCollection;

import java.util.HashSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class ProductHolderHashSetImpl extends HashSet<ProductHolder> implements ProductHolderHashSet, InitializingBean {

    private static final Logger logger = LoggerFactory.getLogger(ProductHolderHashSetImpl.class);

    @Autowired
    private ApplicationContext appContext;

    @Autowired
    private ProductDao productDao;

    public void add(Product unusedPdo, INotificationCollection unusedCollection) {
        ProductHolder theProductHolder = appContext.getBean(com.dratetro.fncservice.utils.ProductHolder.class);
        theProductHolder.setProduct(unusedPdo);
    }

    @Override
    public boolean add(String productCode, String fncVersion) {
        // The holder is built and filled from the DAO first, so an unknown product throws before
        // anything is added. Returns false when an equal holder is already present.
        ProductHolder productHolder = createProductHolder(productCode, fncVersion);

        return super.add(productHolder);
    }

    @Override
    public ProductHolder create(String productCode, String fncVersion) {
        ProductHolder productHolder = createProductHolder(productCode, fncVersion);

        // The DAO lookup has already run by this point, even when the holder turns out to be a
        // duplicate.
        if (contains(productHolder)) {
            throw new FncServiceException(new ErrorEntity("20", null, "Product already exists: " + productHolder));
        } else {
            super.add(productHolder);
            return productHolder;
        }
    }

    //Имеет смысл переделать на Map и сократить цикл
    @Override
    public ProductHolder get(String productCode, String fncVersion) {
        // The probe is built with the constructor rather than from the context, so searching does
        // not trigger a DAO lookup.
        ProductHolder probe = fakeProductHolder(productCode, fncVersion);

        ProductHolder result = null;
        // The loop returns the stored instance itself, which contains alone could not provide.
        for (ProductHolder h : this) {
            if (h.equals(probe)) {
                result = h;
                break;
            }
        }

        if (result == null) {
            // A miss goes through create, which throws code 21 for an unknown product. The log
            // line runs only after a successful create.
            result = create(productCode, fncVersion);
            logger.info("productHolder not found. Adding new productHolder for product " + productCode +
                    ":" + fncVersion);
        }

        return result;
    }

    protected ProductHolder createProductHolder(String productCode, String fncVersion) {
        // The holder comes from the Spring context and is then filled with its product from the
        // DAO.
        ProductHolder productHolder = appContext.getBean(ProductHolder.class);

        refreshProduct(productHolder, productCode, fncVersion);

        return productHolder;
    }

    protected void refreshProduct(ProductHolder productHolder, String productCode, String fncVersion) {
        Product product = productDao.findByProductCodeAndFncVersion(productCode, fncVersion);
        logger.info("refreshing Product holder for product: " + product);

        // An unknown code and version pair fails with error code 21 instead of producing a holder
        // without a product.
        if (product == null) {
            throw new FncServiceException(new ErrorEntity("21", null,
                    "Product with productCode:" + productCode + " and version " + fncVersion + " not found."));
        }

        productHolder.setProduct(product);

    }

    @Override
    public void afterPropertiesSet() throws Exception {

    }

    private UpdateHolder createUpdate(ProductUpdate update) {
        UpdateHolder bean = appContext.getBean(UpdateHolder.class);
        bean.setProductUpdate(update);
        bean.reloadDownloadStatus();
        return bean;
    }

    /**
     * Builds a holder directly from the code and version, with no Product set, for the equality
     * checks in get.
     */
    protected ProductHolder fakeProductHolder(String productCode, String fncVersion) {
        ProductHolder productHolder = new ProductHolder(productCode, fncVersion);

        return productHolder;
    }

    public ApplicationContext getAppContext() {
        return appContext;
    }
}
