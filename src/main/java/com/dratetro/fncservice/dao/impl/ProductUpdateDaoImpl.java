/*
 * Stores product update records in PRODUCT_UPDATE and their links to FNC products in
 * PRODUCT_UPDATE_FNC_PRODUCT, using query helpers inherited from CommonDaoImpl against the data
 * source that DbLoader supplies. insert is the main write path: it writes the category and
 * products through their own DAOs, loads any stored row with findById, and then either updates
 * that row or inserts a new one. The stored viewed and UI flags are kept only when the content is
 * unchanged. Reads rebuild each row, resolving its Category by name and its linked products one by
 * one through ProductDao. insertBatchWithClean runs inserts and then deletes rows for one product
 * whose time stamp is older than the database time probed before the batch.
 */
package com.dratetro.fncservice.dao.impl;

import com.dratetro.fncservice.common.Category;
import com.dratetro.fncservice.common.Product;
import com.dratetro.fncservice.common.ProductUpdate;
import com.dratetro.fncservice.common.Products;
import com.dratetro.fncservice.dao.CategoryDao;
import com.dratetro.fncservice.dao.ProductDao;
import com.dratetro.fncservice.dao.ProductUpdateDao;
import com.dratetro.fncservice.dao.utils.DbLoader;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class ProductUpdateDaoImpl extends CommonDaoImpl implements ProductUpdateDao {

	/**
	 * Used to load each linked product by id when reading links, and to write an update's products
	 * before they are linked.
	 */
	@Autowired
	private ProductDao productDao;

	/**
	 * Writes an update's category on insert and resolves the category_name column back to a
	 * Category on every read.
	 */
	@Autowired
	private CategoryDao categoryDao;

	@Autowired
	private DbLoader dbLoader;

	/**
	 * Inserts PRODUCT_UPDATE_FNC_PRODUCT item in DB
	 * @param productUpdate
	 * @param product
	 */
	public void insertProductUpdateFncProduct(ProductUpdate productUpdate, Product product) {
		// No duplicate check is made here. updateExistingItem counts existing links before calling
		// this, while insertNewItem calls it for every product because the update row is new.
		String sql = "insert into PRODUCT_UPDATE_FNC_PRODUCT (product_update_id, fnc_product_id) values (?, ?)";
		update(sql, new Object[] {productUpdate.getId(), product.getId()});
	}

	/**
	 * Finds list of all FNC Products which are related to Product Update by links PRODUCT_UPDATE_FNC_PRODUCT
	 * @param productUpdate
	 * @return
	 */
	private Products getFncProductsByProductUpdate(final ProductUpdate productUpdate) {
		// Each link row triggers its own productDao.findById call, so an update with three linked
		// products costs one link query plus three product lookups.
		String sql = "select fnc_product_id from PRODUCT_UPDATE_FNC_PRODUCT where product_update_id = ?";

		RowMapper rowMapperForProductGroupProduct = new RowMapper() {

			public Object mapRow(ResultSet rs, int line) throws SQLException {

				Product product = productDao.findById(rs.getInt("fnc_product_id"));

				return product;
			}
		};
		
		Object[] objects = {productUpdate.getId()};
		
		List<Product> productsList = query(sql, objects, rowMapperForProductGroupProduct);

		Products products = new Products();
		// The mapped products are wrapped in a Products collection, the type that
		// ProductUpdate.setProducts receives in findById and findAll.
		products.addAll(productsList);

		return products;

	}
	
	@Override
	public List<Product> getFncProductsByProductUpdate(final String productUpdateId) {
		// Same lookup as the private variant, but it takes the id string directly and returns the
		// plain list without wrapping it in Products.
		String sql = "select fnc_product_id from PRODUCT_UPDATE_FNC_PRODUCT where product_update_id = ?";

		RowMapper rowMapperForProductGroupProduct = new RowMapper() {

			public Object mapRow(ResultSet rs, int line) throws SQLException {

				Product product = productDao.findById(rs.getInt("fnc_product_id"));

				return product;
			}
		};
		
		Object[] objects = {productUpdateId};
		
		List<Product> productsList = query(sql, objects, rowMapperForProductGroupProduct);

		return productsList;

	}

	public void setCategoryDao(CategoryDao categoryDao) {
		this.categoryDao = categoryDao;
	}

	public void setProductDao(ProductDao productDao) {
		this.productDao = productDao;
	}

	@Override
	public void setDbLoader(DbLoader dbLoader) {
		this.dbLoader = dbLoader;
	}

	@Override
	public DataSource getDataSource() {
		// All inherited query and update helpers in this class run against the data source
		// returned here.
		return dbLoader.getDataSource();
	}

	/* (non-Javadoc)
	 * @see com.dratetro.fncservice.dao.ProductUpdateDao#insert(com.dratetro.fncservice.common.ProductUpdate)
	 */
	@Override
	public void insert(ProductUpdate productUpdate) {

		// An update without an id is ignored entirely: no category, products or rows are written.
		if (productUpdate.getId() != null) {
			// insert category if exists
			if (productUpdate.getCategory() != null) {
				// The category is written before the update row that refers to it by name, so a
				// later findByName on category_name can resolve it.
				categoryDao.insert(productUpdate.getCategory());
			}

			// link fnc products
			if (productUpdate.getProducts() != null) {
				// The products themselves are written before any link rows that point at their
				// ids.
				productDao.insertBatch(productUpdate.getProducts());
			}

			// insert treats a null result as "no stored row" and takes the insert branch;
			// otherwise the stored row, with its category and products, is compared with the
			// incoming one.
			ProductUpdate pu = findById(productUpdate.getId());

			if (pu != null) {
				// When the content differs, both flags are reset so the change appears unseen. For
				// example, a stored row with viewedByUser true whose title has changed is saved
				// with viewedByUser false. When nothing compared differs, the stored flag values
				// replace the incoming ones.
				if (!isProductUpdatesEquals(pu, productUpdate)) {
					productUpdate.setViewedByUser(false);
					productUpdate.setUiUpdated(false);
				} else {
					productUpdate.setViewedByUser(pu.isViewedByUser());
					productUpdate.setUiUpdated(pu.isUiUpdated());
				}
				updateExistingItem(productUpdate);
			} else {
				insertNewItem(productUpdate);
			}
		}

	}

	private void insertNewItem(final ProductUpdate productUpdate) {
		String sql = "insert into PRODUCT_UPDATE (id, is_addition, title, download_url, additional_info_url, description, category_name, "
				+ "installation_instructions, start_date, expire_date, status_on_client, viewed_by_user, ui_updated, downloaded, sku, pid, mid, " 
				+ "end_date, redemption_code, product_update_version, metadata) "
				+ "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

		PreparedStatementCreator preparedStatementCreator = new PreparedStatementCreator() {

			@Override
			public PreparedStatement createPreparedStatement(Connection connection) throws SQLException {
				String sql = "insert into PRODUCT_UPDATE (id, is_addition, title, download_url, additional_info_url, description, category_name, "
						+ "installation_instructions, start_date, expire_date, status_on_client, viewed_by_user, ui_updated, downloaded, sku, pid, mid, "
						+ "end_date, redemption_code, product_update_version, metadata) "
						+ "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
				
				// The id is supplied by the caller, so no generated keys are requested.
				PreparedStatement ps = connection.prepareStatement(sql.toString(), Statement.NO_GENERATED_KEYS);

				// Parameter indexes follow the column order of the insert statement. Booleans are
				// stored as integers through booleanToInt, and the category is stored only by its
				// name.
				ps.setString(1, productUpdate.getId());
				ps.setInt(2, booleanToInt(productUpdate.isAddition()));
				ps.setString(3, productUpdate.getTitle());
				ps.setString(4, productUpdate.getDownloadUrl());
				ps.setString(5, productUpdate.getAdditionalInfoUrl());
				ps.setString(6, productUpdate.getDescription());
				// A missing category is stored as a null category_name.
				String categoryName = null;
				if (productUpdate.getCategory() != null) {
					categoryName = productUpdate.getCategory().getName();
				}
				ps.setString(7, categoryName);
				ps.setString(8, productUpdate.getInstallationInstructions());
				ps.setString(9, productUpdate.getStartDate());
				ps.setString(10, productUpdate.getExpireDate());
				ps.setInt(11, productUpdate.getStatusOnClient());
				ps.setInt(12, booleanToInt(productUpdate.isViewedByUser()));
				ps.setInt(13, booleanToInt(productUpdate.isUiUpdated()));
				ps.setInt(14, booleanToInt(productUpdate.isDownloaded()));
				ps.setString(15, productUpdate.getSku());
				ps.setString(16, productUpdate.getPid());
				ps.setString(17, productUpdate.getMid());
				ps.setString(18, productUpdate.getEndDate());
				ps.setString(19, productUpdate.getRedemptionCode());
				ps.setString(20, productUpdate.getProductUpdateVersion());
				ps.setString(21, productUpdate.getMetadata());
				return ps;
			}
		};


		update(preparedStatementCreator);
		
		// Every product gets a link row without a count check, because the PRODUCT_UPDATE row was
		// only just inserted.
		if (productUpdate.getProducts() != null) {
			if (productUpdate.getId() != null) {
				for (Product product : productUpdate.getProducts()) {
					insertProductUpdateFncProduct(productUpdate, product);
				}
			}
		}
	}

	

	private void updateExistingItem(final ProductUpdate productUpdate) {
		// time_stamp is set by the database to current_timestamp on every update.
		// insertBatchWithClean uses this value to tell which rows were rewritten during a batch.
		String sql = "update PRODUCT_UPDATE set "
				+ "is_addition = ?, title = ?, download_url = ?, additional_info_url = ?, description = ?, category_name = ?, "
				+ "installation_instructions = ?, start_date = ?, expire_date = ?, status_on_client = ?, viewed_by_user = ?, "
				+ "ui_updated = ?, downloaded = ?, sku = ?, pid = ?, mid = ?, end_date = ?, redemption_code = ?, time_stamp = current_timestamp, "
				+ "product_update_version = ?, metadata = ? where id = ?";

		// Links are added for each given product that is not linked yet. Existing links are not removed
		// here.
		if (productUpdate.getProducts() != null) {
			// One count query runs per product, so running insert again with the same products
			// adds no duplicate links. Products dropped from the list keep their old links.
			for (Product product : productUpdate.getProducts()) {
				if (queryForInt("select count (*) from PRODUCT_UPDATE_FNC_PRODUCT where product_update_id = ? and fnc_product_id = ?",
						new Object[] {productUpdate.getId(), product.getId()}) == 0) {
					insertProductUpdateFncProduct(productUpdate, product);
				}
			}
		}

		String categoryName = null;
		if (productUpdate.getCategory() != null) {
			categoryName = productUpdate.getCategory().getName();
		}
		
		// The values must stay in the same order as the placeholders in the update statement, with
		// the id last for the WHERE clause. Adding a column means adding it in both places at the
		// same position.
		Object[] objects = {booleanToInt(productUpdate.isAddition()),
				productUpdate.getTitle(),
				productUpdate.getDownloadUrl(),
				productUpdate.getAdditionalInfoUrl(),
				productUpdate.getDescription(), 
				categoryName,
				productUpdate.getInstallationInstructions(),
				productUpdate.getStartDate(),
				productUpdate.getExpireDate(),
				productUpdate.getStatusOnClient(),
				booleanToInt(productUpdate.isViewedByUser()),
				booleanToInt(productUpdate.isUiUpdated()),
				booleanToInt(productUpdate.isDownloaded()),
				productUpdate.getSku(),
				productUpdate.getPid(),
				productUpdate.getMid(),
				productUpdate.getEndDate(),
				productUpdate.getRedemptionCode(),
				productUpdate.getProductUpdateVersion(),
				productUpdate.getMetadata(),
				productUpdate.getId()};
		
		update(sql, objects);
	}



	/* (non-Javadoc)
	 * @see com.dratetro.fncservice.dao.ProductUpdateDao#updateDownloadUrlById(java.lang.String, java.lang.String)
	 */
	@Override
	public void updateDownloadUrlById(String id, String downloadUrl) {

		// Only download_url changes. time_stamp is not touched, so this call does not affect the
		// stale-row check in insertBatchWithClean.
		String sql = "update PRODUCT_UPDATE set download_url = ? where id = ?";
		
		Object[] objects = {downloadUrl, id};
		
		update(sql, objects);
	}

	/* (non-Javadoc)
	 * @see com.dratetro.fncservice.dao.ProductUpdateDao#findById(java.lang.String)
	 */
	@Override
	public ProductUpdate findById(String id) {
		String sql = "select * from PRODUCT_UPDATE where id = ?";
		
		ProductUpdate productUpdate = null;

		RowMapper rowMapper = new RowMapper() {

			public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
				ProductUpdate result = new ProductUpdate();
				result.setId(rs.getString("id"));
				result.setAddition(intToBoolean(rs.getInt("is_addition")));
				result.setTitle(rs.getString("title"));
				result.setDownloadUrl(rs.getString("download_url"));
				result.setAdditionalInfoUrl(rs.getString("additional_info_url"));
				result.setDescription(rs.getString("description"));
				// The category is rebuilt through a lookup by the stored name, one call per row
				// read.
				Category category = categoryDao.findByName(rs.getString("category_name"));
				result.setCategory(category);
				result.setInstallationInstructions(rs.getString("installation_instructions"));
				result.setStartDate(rs.getString("start_date"));
				result.setExpireDate(rs.getString("expire_date"));
				// The time_stamp column is read as a raw object and converted by objectToDate,
				// because its JDBC type is not fixed here.
				result.setTimeStamp(objectToDate(rs.getObject("time_stamp")));
				result.setStatusOnClient(rs.getInt("status_on_client"));
				result.setViewedByUser(intToBoolean(rs.getInt("viewed_by_user")));
				result.setUiUpdated(intToBoolean(rs.getInt("ui_updated")));
				result.setDownloaded(intToBoolean(rs.getInt("downloaded")));
				result.setSku(rs.getString("sku"));
				result.setPid(rs.getString("pid"));
				result.setMid(rs.getString("mid"));
				result.setEndDate(rs.getString("end_date"));
				result.setRedemptionCode(rs.getString("redemption_code"));
				result.setProductUpdateVersion(rs.getString("product_update_version"));
				result.setMetadata(rs.getString("metadata"));
				// Linked products are loaded last, after the id is set, because the link query is
				// keyed on result's id.
				result.setProducts(getFncProductsByProductUpdate(result));

				return result;
			}
		};
		
		productUpdate = (ProductUpdate) queryForObject(sql, new Object[] {id}, rowMapper); 

		return productUpdate;
	}

	/* (non-Javadoc)
	 * @see com.dratetro.fncservice.dao.ProductUpdateDao#findByFncProductId(int)
	 */
	@Override
	public List<ProductUpdate> findByFncProductId(int fncProductId) {
		// Only the link table is read here. Each matching row is then loaded in full through
		// findById, which in turn loads its category and linked products.
		String sql = "select * from PRODUCT_UPDATE_FNC_PRODUCT where fnc_product_id = ?";
		
		List<ProductUpdate> productUpdates = new ArrayList<ProductUpdate>();

		List<Map<String, Object>> rows = queryForList(sql, new Object[] {fncProductId});
		ProductUpdate productUpdate = null;
		if (rows != null) {
			for (Map row : rows) {
				// The product_update_id value from the row map is cast to String, matching the
				// string id used throughout this class.
				productUpdate = findById((String) row.get("product_update_id"));
				productUpdates.add(productUpdate);
			}
		}
		
		return productUpdates;
	}

	/* (non-Javadoc)
	 * @see com.dratetro.fncservice.dao.ProductUpdateDao#getNumberOfUpdatesForProductId(int)
	 */
	@Override
	public int getNumberOfUpdatesForProductId(int fncProductId) {
		// This counts link rows for the product, which is one per linked update as long as no
		// duplicate links exist.
		String sql = "select count (*) from PRODUCT_UPDATE_FNC_PRODUCT where fnc_product_id = ?";
		
		
		int rowCount = this.queryForInt(sql, new Object[] {fncProductId});
		
		
		return rowCount;
	}

	/* (non-Javadoc)
	 * @see com.dratetro.fncservice.dao.ProductUpdateDao#findAll()
	 */
	@Override
	public List<ProductUpdate> findAll() {
		String sql = "select * from PRODUCT_UPDATE";
		
		List<ProductUpdate> productUpdates = new ArrayList<ProductUpdate>();

		List<Map<String, Object>> rows = queryForList(sql);
		ProductUpdate productUpdate;
		if (rows != null) {
			for (Map row : rows) {
				productUpdate = new ProductUpdate();

				// Row map values arrive as driver-specific objects. Numeric flags go through
				// String.valueOf and then Integer.parseInt, so any number type whose text form is
				// a plain integer can be read, and the result is then turned into a boolean.
				productUpdate.setAddition(intToBoolean(Integer.parseInt(String.valueOf(row.get("is_addition")))));
				productUpdate.setViewedByUser(intToBoolean(Integer.parseInt(String.valueOf(row.get("viewed_by_user")))));
				productUpdate.setUiUpdated(intToBoolean(Integer.parseInt(String.valueOf(row.get("ui_updated")))));
				productUpdate.setDownloaded(intToBoolean(Integer.parseInt(String.valueOf(row.get("downloaded")))));
				productUpdate.setSku((String) row.get("sku"));
				productUpdate.setPid((String) row.get("pid"));
				productUpdate.setMid((String) row.get("mid"));
				productUpdate.setEndDate((String) row.get("end_date"));
				productUpdate.setRedemptionCode((String) row.get("redemption_code"));

				productUpdate.setId((String) row.get("id"));
				productUpdate.setTitle((String) row.get("title"));
				productUpdate.setDownloadUrl((String) row.get("download_url"));
				productUpdate.setAdditionalInfoUrl((String) row.get("additional_info_url"));
				productUpdate.setDescription((String) row.get("description"));
				// One category lookup runs per row, as in findById.
				Category category = categoryDao.findByName((String) row.get("category_name"));
				productUpdate.setCategory(category);
				productUpdate.setInstallationInstructions((String) row.get("installation_instructions"));
				productUpdate.setStartDate((String) row.get("start_date"));
				productUpdate.setExpireDate((String) row.get("expire_date"));
				productUpdate.setTimeStamp(objectToDate(row.get("time_stamp")));
				productUpdate.setStatusOnClient(Integer.parseInt(String.valueOf(row.get("status_on_client"))));
				productUpdate.setProductUpdateVersion((String) row.get("product_update_version"));
				productUpdate.setMetadata((String) row.get("metadata"));
				// The id must already be set before this call, because the link query reads it
				// from productUpdate.
				productUpdate.setProducts(getFncProductsByProductUpdate(productUpdate));
				productUpdates.add(productUpdate);
			}
		}
		return productUpdates;
	}

	/* (non-Javadoc)
	 * @see com.dratetro.fncservice.dao.ProductUpdateDao#delete(com.dratetro.fncservice.common.ProductUpdate)
	 */
	@Override
	public void delete(ProductUpdate productUpdate) {
		// Only the PRODUCT_UPDATE row is deleted. This method issues no statement against
		// PRODUCT_UPDATE_FNC_PRODUCT.
		if (productUpdate != null) {
			if (productUpdate.getId() != null) {
				String sql = "delete from PRODUCT_UPDATE where id = ?";
				
				update(sql, new Object[] {productUpdate.getId()});
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.dratetro.fncservice.dao.ProductUpdateDao#deleteAll()
	 */
	@Override
	public void deleteAll() {
		// Removes every update row and, like delete, issues no statement against the link table.
		String sql = "delete from PRODUCT_UPDATE";
		
		update(sql);
	}

	/* (non-Javadoc)
	 * @see com.dratetro.fncservice.dao.ProductUpdateDao#deleteByFncProductId(int)
	 */
	@Override
	public void deleteByFncProductId(int fncProductId) {
		// Each linked update is loaded in full and then deleted one at a time through delete.
		List<ProductUpdate> productUpdates = findByFncProductId(fncProductId);

		if (productUpdates != null) {
			if (productUpdates.size() != 0) {
				for (ProductUpdate productUpdate : productUpdates) {
					delete(productUpdate);
				}
			}
		}
	}

	public void insertBatchSQL(String sql) {
		// The given SQL text is passed unchanged to the inherited batchUpdate.
		batchUpdate(sql);
	}

	/* (non-Javadoc)
	 * @see com.dratetro.fncservice.dao.ProductUpdateDao#insertWithClean(com.dratetro.fncservice.common.ProductUpdate, int)
	 */
	@Override
	public void insertWithClean(ProductUpdate productUpdate, int fncProductId) {
		List<ProductUpdate> productUpdates = new ArrayList<ProductUpdate>();
		// A single update is wrapped in a list, so it goes through the same insert-then-clean path
		// as a batch.
		productUpdates.add(productUpdate);

		insertBatchWithClean(productUpdates, fncProductId);
	}

	/* (non-Javadoc)
	 * @see com.dratetro.fncservice.dao.ProductUpdateDao#insertBatchWithClean(java.util.List, int)
	 */
	@Override
	public void insertBatchWithClean(List<ProductUpdate> productUpdates, int fncProductId) {
		// A null list returns before anything else runs. An empty list still runs the cleanup,
		// which can delete every update for the product whose stamp is older than the probe time.
		if (productUpdates == null) {
			return;
		}
		// remember DB time before inserting, to detect stale updates afterwards
		Date timeStamp = probeCurrentDbTimestamp();
		if (timeStamp == null) {
			// If the database time cannot be probed, the epoch is used, so only rows stamped
			// before 1970 would count as stale and cleanup effectively keeps everything.
			timeStamp = new Date(0);
		}

		// insert new updates
		for (ProductUpdate productUpdate : productUpdates) {
			insert(productUpdate);
		}

		// delete old updates
		List<ProductUpdate> updatesByFncProductId = findByFncProductId(fncProductId);
		for (ProductUpdate productUpdate : updatesByFncProductId) {
			if (productUpdate.getTimeStamp().before(timeStamp)) {
				delete(productUpdate);
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.dratetro.fncservice.dao.ProductUpdateDao#insertBatch(java.util.List)
	 */
	@Override
	public void insertBatch(List<ProductUpdate> productUpdates) {
		// Unlike insertBatchWithClean, this performs no cleanup, so updates that are missing from
		// the list stay stored.
		for (ProductUpdate productUpdate : productUpdates) {
			insert(productUpdate);
		}
	}

	
	/**
	 * Fields are compared in a fixed order and the first difference decides the result. sku, pid,
	 * mid, endDate, redemptionCode, the linked products and the two user flags are not compared,
	 * so a change to only those keeps the stored viewed and UI flags in insert. Two nulls or a
	 * null argument return false.
	 */
	private boolean isProductUpdatesEquals(final ProductUpdate productUpdateFromDb, final ProductUpdate productUpdate) {
		if (productUpdateFromDb == null || productUpdate == null) {
			return false;
		}

		boolean result = true;

		if (!isFieldsEqual(productUpdateFromDb.getId(), productUpdate.getId())) {
			result = false;
		} else if (productUpdateFromDb.isAddition() != productUpdate.isAddition()) {
			result = false;
		} else if (!isFieldsEqual(productUpdateFromDb.getTitle(), productUpdate.getTitle())) {
			result = false;
		} else if (!isFieldsEqual(productUpdateFromDb.getDownloadUrl(), productUpdate.getDownloadUrl())) {
			result = false;
		} else if (!isFieldsEqual(productUpdateFromDb.getAdditionalInfoUrl(), productUpdate.getAdditionalInfoUrl())) {
			result = false;
		} else if (!isFieldsEqual(productUpdateFromDb.getDescription(), productUpdate.getDescription())) {
			result = false;
		} else if (!isFieldsEqual(productUpdateFromDb.getCategory(), productUpdate.getCategory())) {
			// Categories are compared through isFieldsEqual on the Category objects themselves,
			// not on their names.
			result = false;
		} else if (!isFieldsEqual(productUpdateFromDb.getInstallationInstructions(), productUpdate.getInstallationInstructions())) {
			result = false;
		} else if (!isFieldsEqual(productUpdateFromDb.getStartDate(), productUpdate.getStartDate())) {
			result = false;
		} else if (!isFieldsEqual(productUpdateFromDb.getExpireDate(), productUpdate.getExpireDate())) {
			result = false;
		} else if (!isFieldsEqual(productUpdateFromDb.getProductUpdateVersion(), productUpdate.getProductUpdateVersion())) {
			result = false;
		} else if (!isFieldsEqual(productUpdateFromDb.getMetadata(), productUpdate.getMetadata())) {
			result = false;
		} else if (productUpdateFromDb.getStatusOnClient() != productUpdate.getStatusOnClient()) {
			result = false;
		} else if (productUpdateFromDb.isDownloaded() != productUpdate.isDownloaded()) {
			result = false;
		}
		return result;
	}
}
