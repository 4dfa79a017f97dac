/*
 * Serves product updates from the update store, filtered by optional criteria and turned into DTOs
 * that carry each product's download status, and keeps a persisted set of update ids that are
 * being installed. The three getUpdates variants differ only in which updates they scan: all of
 * them, those of every product matching a code, or those of one product version. Each candidate
 * passes through isUpdateAcceptable and then cloneFromProductUpdate. The installing ids are stored
 * as one tab-joined string under a single settings key. getInstallingUpdatesIds reads that string
 * and the add, remove and clear methods rewrite it, all synchronized on this instance so their
 * read-modify-write cycles do not interleave.
 */
package com.dratetro.fncservice.service.impl;

import com.dratetro.fncservice.common.FncSettings;
import com.dratetro.fncservice.common.Product;
import com.dratetro.fncservice.common.ProductUpdate;
import com.dratetro.fncservice.common.Products;
import com.dratetro.fncservice.common.dto.DtoUpdates;
import com.dratetro.fncservice.common.dto.ErrorEntity;
import com.dratetro.fncservice.common.dto.responses.DtoUpdate;
import com.dratetro.fncservice.common.exceptions.FncServiceException;
import com.dratetro.fncservice.common.service.ProductService;
import com.dratetro.fncservice.dao.FncSettingsDao;
import com.dratetro.fncservice.dao.ProductUpdateDao;
import com.dratetro.fncservice.service.UpdateService;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UpdateServiceImpl implements UpdateService {

    public static final Logger logger = LoggerFactory.getLogger(UpdateServiceImpl.class);

    /**
     * Settings key under which all installing-update ids are stored together as one string.
     */
    public static final String INSTALLED_UPDATES_IDS_KEY = "INSTALLED_UPDATES_IDS_KEY";
    /**
     * Separator between ids in the stored string, so an id containing a tab would read back as two
     * ids.
     */
    public static final String DELIMITER = "\t";


    @Autowired
    private ProductService productService;

    @Autowired
    private ProductUpdateDao productUpdateDao;

    @Autowired
    FncSettingsDao settingsDao;


    @SuppressWarnings("unchecked")
    @Override
    public Set<String> getAvailableUpdatesIds() {
        // The TreeSet drops duplicate ids and returns them in sorted order.
        Set<String> idsCollection = new TreeSet<>();
        for (ProductUpdate update : productUpdateDao.findAll()) {
            idsCollection.add(update.getId());
        }
        return idsCollection;
    }

    @Override
    public DtoUpdates getUpdates(final ProductUpdate filterCriteriaUpdate) {
        DtoUpdates updates = new DtoUpdates();

        // Scans every stored update, so only the filter narrows the result.
        for (ProductUpdate update : productUpdateDao.findAll()) {
            if (isUpdateAcceptable(filterCriteriaUpdate, update)) {
                updates.add(cloneFromProductUpdate(update));
            }

        }
        return updates;
    }

    @Override
    public DtoUpdates getUpdates(final String productCode, final ProductUpdate filterCriteriaUpdate) {
        // A code can match several products; the updates of all of them are merged into one
        // result.
        Products products = productService.getProducts(productCode);

        if (products == null) {
            throw new IllegalArgumentException("product with id " + productCode + " not found");
        }

        DtoUpdates updates = loadUpdatesFromProducts(products, filterCriteriaUpdate);

        return updates;
    }


    @Override
    public DtoUpdates getUpdates(final String productCode, final String version, final ProductUpdate filterCriteriaUpdate) {
        // The version narrows the lookup to a single product, which is wrapped in Products so the
        // shared loader can be reused.
        Product product = productService.getProduct(productCode, version);

        if (product == null) {
            throw new IllegalArgumentException("product with code " + productCode + " not found");
        }

        DtoUpdates updates = loadUpdatesFromProducts(new Products(product), filterCriteriaUpdate);

        return updates;
    }


    /**
     * Runs one DAO query per product, in the iteration order of products, and appends every
     * accepted update as a DTO.
     */
    private DtoUpdates loadUpdatesFromProducts(final Products products, final ProductUpdate filterCriteriaUpdate) {
        DtoUpdates updates = new DtoUpdates();

        for (Product product : products) {
            List<ProductUpdate> byFncProductId = productUpdateDao.findByFncProductId(product.getId());
            for (ProductUpdate update : byFncProductId) {
                if (isUpdateAcceptable(filterCriteriaUpdate, update)) {
                    updates.add(cloneFromProductUpdate(update));
                }
            }
        }

        return updates;

    }

    private DtoUpdate cloneFromProductUpdate(ProductUpdate productUpdate) {
        DtoUpdate clone = null;
        try {
            // The checked reflection exceptions declared by getClone are rethrown below as
            // FncServiceException.
            clone = productUpdate.getClone(DtoUpdate.class);

            // Download progress is looked up by the clone's id, so it can only be set after the
            // copy is made.
            clone.setProductDownloadStatus(productService.getProductDownloadProgress(clone.getId()));
            return clone;

        } catch (IllegalAccessException e) {
            throw new FncServiceException(new ErrorEntity(e));
        } catch (InstantiationException e) {
            throw new FncServiceException(new ErrorEntity(e));
        }
    }

    /**
     * Each non-null field of filterCriteria must match, and each null field matches anything. With
     * viewedByUser TRUE and id null, only viewed updates pass; with both null, every update
     * passes. filterCriteria itself must not be null, because its getters are called directly.
     */
    private boolean isUpdateAcceptable(final ProductUpdate filterCriteria, final ProductUpdate update) {
        boolean result = true;
        if (filterCriteria.isViewedByUser() != null) {
            // Calling equals on the criteria's non-null flag means an update whose own flag is
            // null simply fails the match instead of throwing.
            if (!filterCriteria.isViewedByUser().equals(update.isViewedByUser())) {
                result = false;
            }
        }
        if (filterCriteria.getId() != null) {
            if (!StringUtils.equals(filterCriteria.getId(), update.getId())) {
                result = false;
            }
        }

        return result;
    }


    @Override
    public synchronized Set<String> getInstallingUpdatesIds() {
        Set<String> installingUpdatesIds = new TreeSet<>();

        // With no row under the key, the result is an empty set.
        FncSettings setting = settingsDao.findByKey(INSTALLED_UPDATES_IDS_KEY);
        if (setting != null) {
            // Blank pieces are skipped, so doubled or stray separators add no ids; a stored value
            // of "a\tb" reads back as {a, b}.
            for (String s : setting.getValue().split(DELIMITER)) {
                if (StringUtils.isNotBlank(s)) {
                    installingUpdatesIds.add(s);

                }
            }
        }
        return installingUpdatesIds;
    }


    @Override
    public synchronized void addInstallingUpdatesIds(String... installingUpdatesIds) {
        if (installingUpdatesIds != null) {
            Set<String> allIds = getInstallingUpdatesIds();
            if (allIds.size() > 0) {
                throw new FncServiceException(new ErrorEntity("17", null, "Installing update ids: " + allIds));
            }

            for (String installingUpdateId : installingUpdatesIds) {
                allIds.add(installingUpdateId);
                logger.info("Add " + installingUpdateId + " to installing updates id's collection " + Arrays.toString(installingUpdatesIds));
            }
            // allIds was empty on this path, so the stored value is just the given ids, sorted and
            // deduplicated: adding "u2", "u1" stores "u1\tu2".
            settingsDao.insert(new FncSettings(INSTALLED_UPDATES_IDS_KEY, setToString(allIds)));
        }
    }


    @Override
    public synchronized void removeInstallingUpdatesIds(String... installingUpdatesIds) {
        if (installingUpdatesIds != null) {
            Set<String> allIds = getInstallingUpdatesIds();

            for (String installingUpdateId : installingUpdatesIds) {
                allIds.remove(installingUpdateId);
                logger.info("remove " + installingUpdateId + " from installing updates id's collection: " + Arrays.toString(allIds.toArray()));
            }
            settingsDao.insert(new FncSettings(INSTALLED_UPDATES_IDS_KEY, setToString(allIds)));
        }
    }

    @Override
    public synchronized void clearInstalledUpdateIds() {
        // Stores a value with no ids under the key instead of removing the row, so later reads
        // return an empty set.
        settingsDao.insert(new FncSettings(INSTALLED_UPDATES_IDS_KEY, ""));
    }



    /**
     * Joins the set in iteration order: each id is followed by a tab, then the final tab is
     * trimmed. {a, b} gives "a\tb", and an empty set gives a string that getInstallingUpdatesIds
     * parses back to an empty set.
     */
    private String setToString(Set<String> set) {

        StringBuffer sb = new StringBuffer();

        Iterator<String> iterator = set.iterator();
        while (iterator.hasNext()) {
            sb.append(iterator.next());
            sb.append(DELIMITER);
        }
        if (sb.length() > 0) {
            sb.delete(sb.length() - DELIMITER.length(), sb.length());
        }


        return sb.toString();
    }


    /**
     * These setters let the two collaborators be injected by hand instead of through autowiring;
     * settingsDao has no setter.
     */
    public void setProductUpdateDao(ProductUpdateDao productUpdateDao) {
        this.productUpdateDao = productUpdateDao;
    }

    public void setProductService(ProductService productService) {
        this.productService = productService;
    }

}
