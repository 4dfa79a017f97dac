/*
 * Stores download-progress records in the PRODUCT_DOWNLOAD_STATUS table, keyed by a notification
 * id the caller supplies. The insert method fills default values into null fields, then calls
 * findById to decide whether to update the existing row or insert a new one, so callers use one
 * method for both. The read methods copy each column back onto a ProductDownloadStatus. The status
 * is stored as the enum's text and turned back into an enum with Status.valueOf. The data source
 * comes from the injected DbLoader, and setDbLoader can replace it.
 */
package com.dratetro.fncservice.dao.impl;

import com.dratetro.fncservice.common.dto.ProductDownloadStatus;
import com.dratetro.fncservice.common.dto.Status;
import com.dratetro.fncservice.dao.ProductDownloadStatusDao;
import com.dratetro.fncservice.dao.utils.DbLoader;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class ProductDownloadStatusDaoImpl extends CommonDaoImpl implements ProductDownloadStatusDao {

    @Autowired
    private DbLoader dbLoader;

    /**
     * Changes the caller's object in place, giving 0 to the numbers, NOT_STARTED to the status and
     * an empty string to the md5. This means the setInt/setLong calls in insertNewItem, which
     * unbox these values, and the status toString calls in both write paths get non-null values.
     * The update file path is left as it is and may be written as NULL.
     */
    private void setNullFieldsToZero(final ProductDownloadStatus productDownloadStatus) {
        if (productDownloadStatus.getDonePercents() == null) {
            productDownloadStatus.setDonePercents(0);
        }

        if (productDownloadStatus.getTotalSize() == null) {
            productDownloadStatus.setTotalSize(0L);
        }

        if (productDownloadStatus.getTransferRate() == null) {
            productDownloadStatus.setTransferRate(0);
        }
        if (productDownloadStatus.getStatus() == null) {
            productDownloadStatus.setStatus(Status.NOT_STARTED);
        }
        if (productDownloadStatus.getMd5Hex() == null) {
            productDownloadStatus.setMd5Hex("");
        }
    }

    /**
     * Asks the DbLoader for the data source on every call instead of keeping a copy, so a loader
     * set later through setDbLoader is the one used.
     */
    @Override
    public DataSource getDataSource() {
        return dbLoader.getDataSource();
    }

    @Override
    public void setDbLoader(DbLoader dbLoader) {
        this.dbLoader = dbLoader;
    }

    /**
     * When id is null, nothing is written, although the defaults have already been applied to the
     * object that was passed in.
     */
    @Override
    public void insert(ProductDownloadStatus productDownloadStatus, String id) {
        setNullFieldsToZero(productDownloadStatus);

        ProductDownloadStatus existingProductDownloadStatus = null;
        if (id != null) {
            existingProductDownloadStatus = findById(id);
            // Existence is checked with a separate select before the write, so the upsert takes
            // two statements.
            if (existingProductDownloadStatus != null) {
                updateExistingItem(productDownloadStatus, id);
            } else {
                insertNewItem(productDownloadStatus, id);
            }
        }
    }

    /**
     * The bind order must match the column list: the id comes first, then the six fields. For
     * example, id "n1" with donePercents 40 and totalSize 1000 binds ("n1", 40, 1000,
     * transferRate, status text, path, md5).
     */
    private void insertNewItem(final ProductDownloadStatus productDownloadStatus, final String id) {
        final String sql = "insert into PRODUCT_DOWNLOAD_STATUS (notification_id, done_percents, total_size, transfer_rate, status, update_file_path, md5_hex)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?)";

        PreparedStatementCreator preparedStatementCreator = new PreparedStatementCreator() {
            @Override
            public PreparedStatement createPreparedStatement(Connection connection) throws SQLException {
                // No generated keys are requested because the row's key is the notification id
                // that the caller supplies.
                final PreparedStatement ps = connection.prepareStatement(sql.toString(), Statement.NO_GENERATED_KEYS);
                ps.setString(1, id);
                ps.setInt(2, productDownloadStatus.getDonePercents());
                ps.setLong(3, productDownloadStatus.getTotalSize());
                ps.setInt(4, productDownloadStatus.getTransferRate());
                // Only the enum's toString text is stored. findById and findAll read it back with
                // Status.valueOf, so the two sides agree only while toString returns the
                // constant's name.
                ps.setString(5, productDownloadStatus.getStatus().toString());
                ps.setString(6, productDownloadStatus.getUpdateFilePath());
                ps.setString(7, productDownloadStatus.getMd5Hex());
                return ps;
            }
        };

        update(preparedStatementCreator);
    }

    /**
     * The array order follows the placeholders: the six data columns first, then the id for the
     * where clause.
     */
    private void updateExistingItem(final ProductDownloadStatus productDownloadStatus, final String id) {
        final String sql =
                "update PRODUCT_DOWNLOAD_STATUS set done_percents = ?" + ", total_size = ?" + ", transfer_rate = ?" + ", status = ?" + ", update_file_path = ?" +
                        ", md5_hex = ?" + " where notification_id = ?";

        Object[] objects =
                new Object[]{productDownloadStatus.getDonePercents(), productDownloadStatus.getTotalSize(), productDownloadStatus.getTransferRate(), productDownloadStatus.getStatus().toString(),
                        productDownloadStatus.getUpdateFilePath(), productDownloadStatus.getMd5Hex(), id};
        update(sql, objects);
    }

    /**
     * Returns null for a null id without running the query. The mapper does not copy
     * notification_id onto the result.
     */
    @Override
    public ProductDownloadStatus findById(String id) {
        String sql = "select * from PRODUCT_DOWNLOAD_STATUS where notification_id = ?";
        final Object[] objects = new Object[]{id};

        RowMapper rowMapper = new RowMapper() {
            @Override
            public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
                ProductDownloadStatus p = new ProductDownloadStatus();
                p.setDonePercents(rs.getInt("done_percents"));
                p.setTotalSize(rs.getLong("total_size"));
                p.setTransferRate(rs.getInt("transfer_rate"));
                // Status.valueOf throws IllegalArgumentException if the stored text is not the
                // name of a Status constant.
                p.setStatus(Status.valueOf(rs.getString("status")));
                p.setUpdateFilePath(rs.getString("update_file_path"));
                p.setMd5Hex(rs.getString("md5_hex"));
                return p;
            }
        };

        ProductDownloadStatus result = null;
        if (id != null) {
            result = (ProductDownloadStatus) queryForObject(sql, objects, rowMapper);
        }
        return result;
    }

    @Override
    public List<ProductDownloadStatus> findAll() {
        String sql = "select * from PRODUCT_DOWNLOAD_STATUS";

        List<ProductDownloadStatus> productDownloadStatuses = new ArrayList<ProductDownloadStatus>();
        List<Map<String, Object>> rows = queryForList(sql);

        if (rows != null) {
            for (Map row : rows) {
                ProductDownloadStatus productDownloadStatus = new ProductDownloadStatus();
                // Each numeric value goes through String.valueOf and then a parse, so this works
                // whatever Number type the driver returns. A SQL NULL becomes the text "null", and
                // the parse then throws NumberFormatException.
                productDownloadStatus.setDonePercents(Integer.parseInt(String.valueOf(row.get("done_percents"))));
                productDownloadStatus.setTotalSize(Long.parseLong(String.valueOf(row.get("total_size"))));
                productDownloadStatus.setTransferRate(Integer.parseInt(String.valueOf(row.get("transfer_rate"))));
                productDownloadStatus.setStatus(Status.valueOf((String) row.get("status")));
                productDownloadStatus.setUpdateFilePath((String) row.get("update_file_path"));
                productDownloadStatus.setMd5Hex((String) row.get("md5_hex"));
                productDownloadStatuses.add(productDownloadStatus);
            }
        }

        return productDownloadStatuses;
    }

    /**
     * A null id skips the delete. A non-null id with no matching row runs the statement and
     * changes nothing.
     */
    @Override
    public void deleteById(String id) {
        final String sql = "delete from PRODUCT_DOWNLOAD_STATUS where notification_id = ?";
        if (id != null) {
            update(sql, new Object[]{id});
        }
    }
}
