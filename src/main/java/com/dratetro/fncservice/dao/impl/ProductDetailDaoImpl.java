/*
 * Reads and writes product details with plain JDBC calls and uses two further DAOs to fill in each
 * detail's downloads and serial numbers. insert either reuses a stored detail or adds a new row.
 * It then sets the detail's id on every download it carries, before any download is looked up or
 * stored. Every finder goes through convertRows, which runs two more queries for each row. For
 * example, a lookup that matches 4 details costs 1 + 2×4 = 9 queries, and first() then keeps only
 * the head of the list.
 */
package com.dratetro.fncservice.dao.impl;

import com.dratetro.fncservice.common.dto.responses.ProductDetail;
import com.dratetro.fncservice.common.dto.responses.ProductDownload;
import com.dratetro.fncservice.dao.ProductDetailDao;
import com.dratetro.fncservice.dao.ProductDownloadDao;
import com.dratetro.fncservice.dao.ProductSerialNumberDao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.stereotype.Repository;

/**
 * Product details in ACCOUNT.PRODUCT_DETAIL. A detail belongs to the entitlement with the same
 * redemption code; its downloads hang off it by PRODUCT_DETAIL_ID.
 */
@Repository
public class ProductDetailDaoImpl extends CommonDaoImpl implements ProductDetailDao {

    public static final String SELECT_ALL_SQL = "SELECT * FROM ACCOUNT.PRODUCT_DETAIL";

    public static final String SELECT_BY_NAME_SQL = SELECT_ALL_SQL + " WHERE NAME = ?";

    public static final String SELECT_BY_NAME_AND_REDEMPTION_CODE_SQL = SELECT_ALL_SQL + " WHERE NAME = ? AND REDEMPTION_CODE = ?";

    public static final String SELECT_BY_REDEMPTION_CODE_SQL = SELECT_ALL_SQL + " WHERE REDEMPTION_CODE = ?";

    /**
     * A detail is returned once for each ENTITLEMENT row of the account that has its redemption
     * code, so duplicates are possible. findByNameAndByAccountId hides them by keeping only the
     * first.
     */
    public static final String SELECT_BY_NAME_AND_ACCOUNT_ID_SQL = "SELECT pd.ID, pd.NAME, pd.REDEMPTION_CODE FROM ACCOUNT.PRODUCT_DETAIL pd"
            + " JOIN ACCOUNT.ENTITLEMENT e ON e.REDEMPTION_CODE = pd.REDEMPTION_CODE WHERE pd.NAME = ? AND e.ACCOUNT_ID = ?";

    public static final String INSERT_SQL = "INSERT INTO ACCOUNT.PRODUCT_DETAIL (NAME, REDEMPTION_CODE) VALUES (?, ?)";

    @Autowired
    private ProductDownloadDao productDownloadDao;

    @Autowired
    private ProductSerialNumberDao productSerialNumberDao;

    /**
     * A detail with the same name and redemption code is reused, and only downloads it does not
     * have yet are added, so saving the same entitlement again adds no rows. The id is set on the
     * given detail.
     */
    @Override
    public void insert(final ProductDetail productDetail) throws Exception {
        // The lookup goes through convertRows, so a reused detail also loads its stored downloads
        // and serial numbers. If several rows match, the one the database returns first is reused.
        ProductDetail existingDetail = first(convertRows(queryForList(SELECT_BY_NAME_AND_REDEMPTION_CODE_SQL,
                new Object[] {productDetail.getName(), productDetail.getRedemptionCode()})));
        if (existingDetail != null) {
            productDetail.setId(existingDetail.getId());
        } else {
            PreparedStatementCreator preparedStatementCreator = new PreparedStatementCreator() {
                @Override
                public PreparedStatement createPreparedStatement(Connection connection) throws SQLException {
                    // Naming ID as the generated-key column asks the driver to return the new
                    // row's key instead of every column.
                    PreparedStatement ps = connection.prepareStatement(INSERT_SQL, new String[]{"ID"});
                    ps.setString(1, productDetail.getName());
                    ps.setString(2, productDetail.getRedemptionCode());
                    return ps;
                }
            };
            // The id must be set at this point, because the loop below copies it into each
            // download as its foreign key.
            productDetail.setId(updateWithKeyHolderLongType(preparedStatementCreator));
        }

        // A null download collection writes only the detail row.
        if (productDetail.getProductDownloadCollection() != null) {
            for (ProductDownload productDownload : productDetail.getProductDownloadCollection()) {
                // This sets the id on the caller's own download objects. It has to come before the
                // lookup, which selects stored downloads by this id.
                productDownload.setProductDetailId(productDetail.getId());
                // Each download costs one full read of the detail's downloads. For example,
                // re-saving a detail with 3 downloads that are already stored runs 3 reads and no
                // inserts.
                if (productDownloadDao.findByAllFieldsByProductDetailId(productDownload) == null) {
                    productDownloadDao.insert(productDownload);
                }
            }
        }
    }

    @Override
    public Collection<ProductDetail> findAll() throws Exception {
        return convertRows(queryForList(SELECT_ALL_SQL));
    }

    /**
     * The first detail with this name, or null.
     */
    @Override
    public ProductDetail findByName(String productName) throws Exception {
        // The SQL sets no order, so "first" is whichever matching row the database returns first.
        return first(convertRows(queryForList(SELECT_BY_NAME_SQL, new Object[] {productName})));
    }

    /**
     * The first detail with this name among the entitlements of the account, or null.
     */
    @Override
    public ProductDetail findByNameAndByAccountId(String productName, String accountId) throws Exception {
        return first(convertRows(queryForList(SELECT_BY_NAME_AND_ACCOUNT_ID_SQL, new Object[] {productName, accountId})));
    }

    @Override
    public Collection<ProductDetail> findByRedemptionCode(String redemptionCode) throws Exception {
        return convertRows(queryForList(SELECT_BY_REDEMPTION_CODE_SQL, new Object[] {redemptionCode}));
    }

    /**
     * convertRows never returns null, so checking for an empty list is enough here.
     */
    private ProductDetail first(List<ProductDetail> productDetails) {
        return productDetails.isEmpty() ? null : productDetails.get(0);
    }

    /**
     * Always returns a list; each detail comes with its downloads and serial numbers.
     */
    private List<ProductDetail> convertRows(List<Map<String, Object>> rows) throws Exception {
        List<ProductDetail> productDetails = new ArrayList<ProductDetail>();
        if (rows != null) {
            for (Map<String, Object> row : rows) {
                ProductDetail productDetail = new ProductDetail();
                // The casts require the driver to return ID as Long and the other two columns as
                // String. Any other type throws ClassCastException.
                productDetail.setId((Long) row.get("ID"));
                productDetail.setName((String) row.get("NAME"));
                productDetail.setRedemptionCode((String) row.get("REDEMPTION_CODE"));
                // These two lookups run once for every row, which is where the per-row query cost
                // comes from.
                productDetail.setProductDownloadCollection(productDownloadDao.findByProductDetailId(productDetail.getId()));
                productDetail.setSerialNumberDescriptorCollection(productSerialNumberDao.findByProductDetailId(productDetail.getId()));
                productDetails.add(productDetail);
            }
        }
        return productDetails;
    }
}
