/*
 * Stores and reads the downloads of product details with plain JDBC calls, naming columns through
 * shared field constants. Every read goes through convertRows, which turns result rows into
 * ProductDownload objects and returns an empty list when there are none.
 * findByAllFieldsByProductDetailId compares downloads in Java rather than in SQL.
 * ProductDetailDaoImpl relies on it to avoid storing the same download twice.
 */
package com.dratetro.fncservice.dao.impl;

import com.dratetro.fncservice.common.dto.responses.ProductDownload;
import com.dratetro.fncservice.dao.ProductDownloadDao;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.stereotype.Repository;

/**
 * Downloads of a product detail, in ACCOUNT.PRODUCT_DOWNLOAD.
 */
@Repository
public class ProductDownloadDaoImpl extends CommonDaoImpl implements ProductDownloadDao {

    public static final String TABLE_NAME = "ACCOUNT.PRODUCT_DOWNLOAD";

    /**
     * ID is not among the columns, so insert neither sets nor reads back the row's key. The five
     * placeholders follow this column order.
     */
    public static final String INSERT_SQL = "INSERT INTO " + TABLE_NAME + " ("
            + NAME_WITH_OS_AND_SIZE_FIELD + ", "
            + DOWNLOAD_LINK_FIELD + ", "
            + OPERATING_SYSTEM_TYPE_FIELD + ", "
            + IS_FAMILY_INSTALLER_FIELD + ", "
            + PRODUCT_DETAIL_ID_FIELD + ") VALUES (?, ?, ?, ?, ?)";

    public static final String SELECT_ALL_SQL = "SELECT * FROM " + TABLE_NAME;

    public static final String SELECT_BY_ID_SQL = SELECT_ALL_SQL + " WHERE " + ID_FIELD + " = ?";

    public static final String SELECT_BY_PRODUCT_DETAIL_ID_SQL = SELECT_ALL_SQL + " WHERE " + PRODUCT_DETAIL_ID_FIELD + " = ?";

    @Override
    public void insert(ProductDownload productDownload) throws Exception {
        // The values must follow the INSERT_SQL column order one for one. Swapping two values of
        // the same type would store them in the wrong columns without any error.
        Object[] objects = {productDownload.getNameWithOSAndSize(), productDownload.getDownloadLink(),
                productDownload.getOperatingSystemType(), productDownload.getFamilyInstaller(),
                productDownload.getProductDetailId()};
        // No generated key is read back, so the caller's object keeps whatever id it had, which is
        // null for a new download.
        update(INSERT_SQL, objects);
    }

    @Override
    public Collection<ProductDownload> findAll() throws Exception {
        return convertRows(queryForList(SELECT_ALL_SQL));
    }

    @Override
    public ProductDownload findById(Long productDownloadId) throws Exception {
        Object[] objects = {productDownloadId};
        List<ProductDownload> productDownloads = convertRows(queryForList(SELECT_BY_ID_SQL, objects));
        // No match gives null.
        return productDownloads.isEmpty() ? null : productDownloads.get(0);
    }

    @Override
    public Collection<ProductDownload> findByProductDetailId(Long productDetailId) throws Exception {
        Object[] objects = {productDetailId};
        return convertRows(queryForList(SELECT_BY_PRODUCT_DETAIL_ID_SQL, objects));
    }

    /**
     * Finds the download of the same product detail whose other fields all equal the given ones
     * (two nulls count as equal), or null.
     */
    @Override
    public ProductDownload findByAllFieldsByProductDetailId(ProductDownload productDownload) throws Exception {
        // Comparing in Java makes two nulls equal, which SQL "=" would not. For example, a stored
        // and a given download that both have a null link and the same other three fields count as
        // a match. The ids are not compared.
        for (ProductDownload storedDownload : findByProductDetailId(productDownload.getProductDetailId())) {
            if (Objects.equals(storedDownload.getNameWithOSAndSize(), productDownload.getNameWithOSAndSize())
                    && Objects.equals(storedDownload.getDownloadLink(), productDownload.getDownloadLink())
                    && Objects.equals(storedDownload.getOperatingSystemType(), productDownload.getOperatingSystemType())
                    && Objects.equals(storedDownload.getFamilyInstaller(), productDownload.getFamilyInstaller())) {
                // If several stored rows match, the first one in result order is returned.
                return storedDownload;
            }
        }
        return null;
    }

    private List<ProductDownload> convertRows(List<Map<String, Object>> rows) {
        List<ProductDownload> productDownloads = new ArrayList<ProductDownload>();
        if (rows != null) {
            for (Map<String, Object> row : rows) {
                ProductDownload productDownload = new ProductDownload();
                // Each cast needs the driver to return exactly this Java type. If ID comes back as
                // another numeric type, or IS_FAMILY_INSTALLER as anything but Boolean, the cast
                // throws ClassCastException.
                productDownload.setId((Long) row.get(ID_FIELD));
                productDownload.setNameWithOSAndSize((String) row.get(NAME_WITH_OS_AND_SIZE_FIELD));
                productDownload.setDownloadLink((String) row.get(DOWNLOAD_LINK_FIELD));
                productDownload.setOperatingSystemType((String) row.get(OPERATING_SYSTEM_TYPE_FIELD));
                productDownload.setFamilyInstaller((Boolean) row.get(IS_FAMILY_INSTALLER_FIELD));
                productDownload.setProductDetailId((Long) row.get(PRODUCT_DETAIL_ID_FIELD));
                productDownloads.add(productDownload);
            }
        }
        return productDownloads;
    }
}
