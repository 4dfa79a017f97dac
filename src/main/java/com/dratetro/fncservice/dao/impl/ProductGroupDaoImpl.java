/*
 * Stores product groups in PRODUCT_GROUP and their membership in the link table
 * PRODUCT_GROUP_PRODUCT, and hands product rows to the injected ProductDao. The insert method
 * looks for an existing group by name among either addition or regular groups. It updates that
 * group or inserts a new one and takes the generated id, then saves each product through
 * ProductDao and adds link rows. The read methods build groups from PRODUCT_GROUP and fill in
 * their products by reading the link rows and loading each product by id through ProductDao. The
 * addition flag is stored as an integer through booleanToInt and intToBoolean.
 */
package com.dratetro.fncservice.dao.impl;

import com.dratetro.fncservice.common.Product;
import com.dratetro.fncservice.common.ProductGroup;
import com.dratetro.fncservice.dao.ProductDao;
import com.dratetro.fncservice.dao.ProductGroupDao;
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
public class ProductGroupDaoImpl extends CommonDaoImpl implements ProductGroupDao {

    @Autowired
    private ProductDao productDao;
    @Autowired
    private DbLoader dbLoader;

    @Override
    public DataSource getDataSource() {
        return dbLoader.getDataSource();
    }

    @Override
    public void setDbLoader(DbLoader dbLoader) {
        this.dbLoader = dbLoader;
    }

    public void setProductDao(ProductDao productDao) {
        this.productDao = productDao;
    }

    /**
     * Uses the group's id, so the group must already have one. insert sets it before calling this.
     */
    public void insertProductGroupProduct(ProductGroup productGroup, Product product) {
        String sql = "insert into PRODUCT_GROUP_PRODUCT (product_group_id, fnc_product_id) values (?, ?)";
        update(sql, new Object[]{productGroup.getId(), product.getId()});
    }

    /**
     * Makes one ProductDao.findById call per link row, so loading a group with n products takes n
     * + 1 queries.
     */
    private List<Product> getProductsByProductGroup(ProductGroup productGroup) {
        String sql = "select fnc_product_id from PRODUCT_GROUP_PRODUCT where product_group_id = ?";
        final Object[] objects = new Object[]{productGroup.getId()};

        RowMapper rowMapperForProductGroupProduct = new RowMapper() {
            @Override
            public Object mapRow(ResultSet rs, int line) throws SQLException {
                // The link column is read as an int and passed to ProductDao.findById, which
                // builds the Product for this row.
                Product product = productDao.findById(rs.getInt("fnc_product_id"));
                return product;
            }
        };

        List<Product> products = query(sql, objects, rowMapperForProductGroupProduct);
        return products;
    }

    /**
     * The isNew flag records whether the group row was created by this call; the product-linking
     * rules below depend on it.
     */
    @Override
    public void insert(ProductGroup productGroup) {
        boolean isNew = false;
        ProductGroup existingProductGroup = null;
        // A group with a null name skips the lookup and is always inserted as a new row.
        if (productGroup.getName() != null) {
            // The addition flag decides which name lookup runs, so the same name can exist once as
            // an addition group and once as a regular group.
            if (productGroup.isAddition()) {
                existingProductGroup = findAdditionGroupByName(productGroup.getName());
            } else {
                existingProductGroup = findProductGroupByName(productGroup.getName());
            }
        }
        if (existingProductGroup != null) {
            // Takes the stored row's id so that updateExistingItem and the link inserts below
            // point at that row.
            productGroup.setId(existingProductGroup.getId());
            updateExistingItem(productGroup);
        } else {
            isNew = true;
            int newId = insertNewItem(productGroup);
            productGroup.setId(newId);
        }

        if (productGroup.getProducts() != null) {
            for (Product product : productGroup.getProducts()) {
                // Products missing a product code or an fnc version are skipped completely: they
                // are neither saved nor linked.
                if (product.getProductCode() != null && product.getFncVersion() != null) {
                    // The existence check runs before productDao.insert, so it reflects what was
                    // stored before this call.
                    Product existingProduct = productDao.findByProductCodeAndFncVersion(product.getProductCode(), product.getFncVersion());
                    productDao.insert(product);
                    // A new group links every product. An existing group links only products that
                    // did not exist before. For example, for an existing group, if product A was
                    // already stored and B was not, only B gets a link row.
                    if (!isNew && existingProduct == null) {
                        insertProductGroupProduct(productGroup, product);
                    } else if (isNew) {
                        insertProductGroupProduct(productGroup, product);
                    }
                }
            }
        }
    }

    /**
     * Returns the id that the database generates for the new row; insert stores it on the group.
     */
    private int insertNewItem(final ProductGroup productGroup) {
        final String sql = "insert into PRODUCT_GROUP (is_addition, name) VALUES (?, ?)";

        PreparedStatementCreator preparedStatementCreator = new PreparedStatementCreator() {
            @Override
            public PreparedStatement createPreparedStatement(Connection connection) throws SQLException {
                final PreparedStatement ps = connection.prepareStatement(sql.toString(), Statement.RETURN_GENERATED_KEYS);
                ps.setInt(1, booleanToInt(productGroup.isAddition()));
                ps.setString(2, productGroup.getName());
                return ps;
            }
        };

        return updateWithKeyHolder(preparedStatementCreator);
    }

    /**
     * Rewrites both columns for the row whose id insert copied from the existing group.
     */
    private void updateExistingItem(final ProductGroup productGroup) {
        final String sql = "update PRODUCT_GROUP set is_addition = ?" + ", name = ?" + " where id = ?";

        Object[] objects = new Object[]{booleanToInt(productGroup.isAddition()), productGroup.getName(), productGroup.getId()};
        update(sql, objects);
    }

    /**
     * The mapper also loads the group's products through the link table.
     */
    @Override
    public ProductGroup findById(int id) {
        String sql = "select * from PRODUCT_GROUP where id = ?";

        RowMapper rowMapper = new RowMapper() {
            @Override
            public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
                ProductGroup pg = new ProductGroup();
                pg.setId(rs.getInt("id"));
                pg.setAddition(intToBoolean(rs.getInt("is_addition")));
                pg.setName(rs.getString("name"));

                List<Product> products = getProductsByProductGroup(pg);
                pg.setProducts(products);
                return pg;
            }
        };

        return (ProductGroup) queryForObject(sql, new Object[]{id}, rowMapper);
    }

    @Override
    public ProductGroup findProductGroupByName(String name) {
        // Regular groups are matched with is_addition = 0, while findAdditionGroupByName matches
        // is_addition > 0, so any positive value counts as an addition.
        String sql = "select * from PRODUCT_GROUP where name = ? and is_addition = 0";

        RowMapper rowMapper = new RowMapper() {
            @Override
            public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
                ProductGroup pg = new ProductGroup();
                pg.setId(rs.getInt("id"));
                pg.setAddition(intToBoolean(rs.getInt("is_addition")));
                pg.setName(rs.getString("name"));

                List<Product> products = getProductsByProductGroup(pg);
                pg.setProducts(products);
                return pg;
            }
        };
        ProductGroup productGroup = (ProductGroup) queryForObject(sql, new Object[]{name}, rowMapper);
        if (productGroup != null) {
            List<Product> products = getProductsByProductGroup(productGroup);
            productGroup.setProducts(products);
        }
        return productGroup;
    }

    @Override
    public ProductGroup findAdditionGroupByName(String name) {
        // Counterpart of findProductGroupByName for groups whose is_addition value is above zero.
        String sql = "select * from PRODUCT_GROUP where name = ? and is_addition > 0";

        RowMapper rowMapper = new RowMapper() {
            @Override
            public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
                ProductGroup pg = new ProductGroup();
                pg.setId(rs.getInt("id"));
                pg.setAddition(intToBoolean(rs.getInt("is_addition")));
                pg.setName(rs.getString("name"));

                List<Product> products = getProductsByProductGroup(pg);
                pg.setProducts(products);
                return pg;
            }
        };
        ProductGroup productGroup = (ProductGroup) queryForObject(sql, new Object[]{name}, rowMapper);
        if (productGroup != null) {
            List<Product> products = getProductsByProductGroup(productGroup);
            productGroup.setProducts(products);
        }
        return productGroup;
    }

    /**
     * Builds each group from a generic row map, parsing the numeric columns from their text form,
     * and loads each group's products as it goes. A query returning null yields an empty list.
     */
    @Override
    public List<ProductGroup> findAll() {
        String sql = "select * from PRODUCT_GROUP";

        List<ProductGroup> productGroups = new ArrayList<ProductGroup>();
        List<Map<String, Object>> rows = queryForList(sql);

        if (rows != null) {
            for (Map row : rows) {
                ProductGroup productGroup = new ProductGroup();
                productGroup.setId(Integer.parseInt(String.valueOf(row.get("id"))));
                // The stored integer is parsed from its text form and then turned into the
                // addition flag.
                productGroup.setAddition(intToBoolean(Integer.parseInt(String.valueOf(row.get("is_addition")))));
                productGroup.setName((String) row.get("name"));

                List<Product> products = getProductsByProductGroup(productGroup);
                productGroup.setProducts(products);

                productGroups.add(productGroup);
            }
        }

        return productGroups;
    }

    /**
     * Passes the given SQL text straight to batchUpdate without adding parameters.
     */
    public void insertBatchSQL(final String sql) {
        batchUpdate(sql);
    }

    /**
     * Runs each group through the full insert in list order, so each one gets its own name lookup,
     * upsert and product linking. A null list throws NullPointerException at the loop.
     */
    @Override
    public void insertBatch(final List<ProductGroup> productGroups) {
        for (ProductGroup productGroup : productGroups) {
            insert(productGroup);
        }
    }
}
