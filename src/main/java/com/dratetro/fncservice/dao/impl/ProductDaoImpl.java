/*
 * Reads and writes rows of the FNC_PRODUCT table as Product and ExternalRefreshableProduct
 * objects, using the query and update helpers inherited from CommonDaoImpl. Writes go through
 * insert. It looks up a row by product code and fnc version, then either overwrites that row or
 * inserts a new one and stores the returned id on the product, so code plus version act as the
 * row's working key. Readers either cast or parse values from queryForList row maps, or map single
 * rows with RowMapper callbacks passed to queryForObject. Several searches first run a broad LIKE
 * query and then keep only rows whose comma-separated column holds an exact token. One lookup does
 * not read the table: it matches an account's purchased plugins against the product list that
 * databaseUtils builds.
 */
package com.dratetro.fncservice.dao.impl;

import com.dratetro.fncservice.common.Product;
import com.dratetro.fncservice.common.Products;
import com.dratetro.fncservice.common.dto.ExternalRefreshableProduct;
import com.dratetro.fncservice.common.dto.responses.Entitlement;
import com.dratetro.fncservice.common.json.Fnc;
import com.dratetro.fncservice.common.json.JsonProduct;
import com.dratetro.fncservice.dao.ProductDao;
import com.dratetro.fncservice.dao.PurchasedPluginsDao;
import com.dratetro.fncservice.dao.entitie.PurchasedPluginsEntity;
import com.dratetro.fncservice.dao.service.DatabaseUtils;
import com.dratetro.fncservice.dao.utils.DbLoader;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class ProductDaoImpl extends CommonDaoImpl implements ProductDao {

	/**
	 * Only selectProductsByOrderItemsAndFreeEntitlements writes to this logger, and it logs just
	 * the exception message.
	 */
	public static final Logger logger = LoggerFactory.getLogger(ProductDaoImpl.class);
	
	/**
	 * Supplies the DataSource returned by getDataSource; setDbLoader can replace it after
	 * injection.
	 */
	@Autowired
	private DbLoader dbLoader;
	
	@Autowired
	private PurchasedPluginsDao purchasedPluginsDao;
	
	@Autowired
	private DatabaseUtils databaseUtils;


	/**
	 * dbLoader is read on every call, so a loader set through setDbLoader is used from the next
	 * call on.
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
	 * Acts as an upsert keyed on product code and fnc version. A product lacking either value is
	 * skipped without a write, and its id is left as it was. For example, if code "A" with version
	 * "1" already exists as row 7, the product's id becomes 7 and row 7 is overwritten. Otherwise
	 * a new row is inserted and the product's id is set to the int that insertNewItem returns.
	 */
	@Override
	public void insert(Product product) {
		Product existingProduct = null;

		if (null != product.getProductCode() && null != product.getFncVersion()) {
			existingProduct = findByProductCodeAndFncVersion(product.getProductCode(), product.getFncVersion());

			if (null != existingProduct) {
				// The id must be copied before updateExistingItem runs, because that method's
				// WHERE clause uses product.getId().
				product.setId(existingProduct.getId());
				updateExistingItem(product);
			} else {
				// The product passed in is changed in place, so callers such as insertBatch can
				// read the ids afterwards.
				int newId = insertNewItem(product);
				product.setId(newId);
			}
		}
	}
	
	/**
	 * Binds all 29 placeholders by position, so each setter index must match the order of the
	 * column list in the INSERT text. The statement is prepared with RETURN_GENERATED_KEYS, and
	 * the int that updateWithKeyHolder returns is taken as the new row id.
	 */
	private int insertNewItem(Product product) {
		
		String sql = "insert into FNC_PRODUCT (is_addition, product_code, product_name, fnc_version, fnc_version_display_name, os, language, registered, is_default, auto_update, auto_install, always_refreshable, category, dependency_product_code, dependency_product_version, entitlement_id, blocking_installation_process, mac_installer_executable, win_installer_executable, external_refreshable, supported_versions, depended_product_line, generate_prod_def, product_ui_name, is_64_bits, registry_path, bundle_id, package_bundle_id, auto_button_enabled) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

		PreparedStatementCreator preparedStatementCreator = new PreparedStatementCreator() {
			@Override
			public PreparedStatement createPreparedStatement(Connection connection) throws SQLException {
				PreparedStatement ps = connection.prepareStatement(
						sql.toString(),
						Statement.RETURN_GENERATED_KEYS);
				
				// Flags are stored as ints through booleanToInt, except always_refreshable at
				// index 12, which is bound with setBoolean.
				ps.setInt(1, booleanToInt(product.isAddition()));
				ps.setString(2, product.getProductCode());
				ps.setString(3, product.getProductName());
				ps.setString(4, product.getFncVersion());
				ps.setString(5, product.getFncVersionDisplayName());
				ps.setString(6, product.getOs());
				ps.setString(7, product.getLanguage());
				ps.setInt(8, booleanToInt(product.isRegistered()));
				ps.setInt(9, booleanToInt(product.isDefault()));
				ps.setInt(10, booleanToInt(product.isAutoUpdate()));
				ps.setInt(11, booleanToInt(product.isAutoInstall()));
				ps.setBoolean(12, product.isAlwaysRefreshable());
				ps.setString(13, product.getCategory());
				ps.setString(14, product.getDependencyProductCode());
				ps.setString(15, product.getDependencyProductVersion());
				ps.setString(16, product.getEntitlementId());
				ps.setString(17, product.getBlockingInstallationProcess());
				ps.setString(18, product.getMacInstallerExecutable());
				ps.setString(19, product.getWinInstallerExecutable());
				ps.setInt(20, booleanToInt(product.isExternalRefreshable()));
				ps.setString(21, product.getSupportedVersions());
				ps.setString(22, product.getDependedProductLine());
				ps.setInt(23, booleanToInt(product.isGenerateProdDef()));
				ps.setString(24, product.getProductUIName());
				ps.setInt(25, booleanToInt(product.is64Bits()));
				ps.setString(26, product.getRegistryPath());
				ps.setString(27, product.getBundleID());
				ps.setString(28, product.getPackageBundleID());
				ps.setInt(29, booleanToInt(product.isAutoButtonEnabled()));
				return ps;
			}
		};
	
		return updateWithKeyHolder(preparedStatementCreator);
	}

	
	private void updateExistingItem(Product product) {
		// The positional values below must follow this SET order exactly, with the id last for the
		// WHERE clause. external_refreshable is not in the SET list, so updating an existing row
		// keeps its stored value. Only the external-refreshable update methods change it.
		String sql = "update FNC_PRODUCT set depended_product_line = ?, is_addition = ?, product_code = ?, product_name = ?, fnc_version = ?, fnc_version_display_name = ?, os = ?, language = ?, registered = ?, is_default = ?, auto_update = ?, auto_install = ?, always_refreshable = ?, category = ?, dependency_product_code = ?, dependency_product_version = ?, entitlement_id = ?, blocking_installation_process = ?, mac_installer_executable = ?, win_installer_executable = ?, supported_versions = ?, generate_prod_def = ?, product_ui_name = ?, is_64_bits = ?, registry_path = ?, bundle_id = ?, package_bundle_id = ?, auto_button_enabled = ? where id = ?";
	
		// Most flags go through booleanToInt. always_refreshable, generate_prod_def, is_64_bits
		// and auto_button_enabled are passed as raw booleans and left to the driver to convert.
		Object[] objects = new Object[] { product.getDependedProductLine(), booleanToInt(product.isAddition()), product.getProductCode(), product.getProductName(), product.getFncVersion(), product.getFncVersionDisplayName(), product.getOs(), product.getLanguage(), booleanToInt(product.isRegistered()), booleanToInt(product.isDefault()), booleanToInt(product.isAutoUpdate()), booleanToInt(product.isAutoInstall()), product.isAlwaysRefreshable(), product.getCategory(), product.getDependencyProductCode(), product.getDependencyProductVersion(), product.getEntitlementId(), product.getBlockingInstallationProcess(), product.getMacInstallerExecutable(), product.getWinInstallerExecutable(), product.getSupportedVersions(), product.isGenerateProdDef(), product.getProductUIName(), product.is64Bits(), product.getRegistryPath(), product.getBundleID(), product.getPackageBundleID(), product.isAutoButtonEnabled(), product.getId() };
		update(sql, objects);
	}
	
	@Override
	public Collection<Product> findProductByDependedProductLine(String productLine) {
		return selectProductsByDependedProductLineUsingLike(productLine);
	}

	@Override
	public Collection<Product> findProductByEntitlementId(String entitlementId) {
		return selectProductsByEntitlementIdUsingLike(entitlementId);
	}
	
	@Override
	//We use this function to get the free entitlements for the PL account
	public Collection<Product> findProductByOrderItemsAndFreeEntitlements(Entitlement entitlement) {
		
		// Only an entitlement whose product line equals "PL", ignoring case, gets results. Any
		// other product line returns an empty list without querying anything.
		if(entitlement.getProductLine().equalsIgnoreCase("PL")){
			return selectProductsByOrderItemsAndFreeEntitlements(entitlement.getAccountId());
		} else {
			return new ArrayList<Product>();
		}
	}
	
	/**
	 * Cross-matches every purchased plugin of the account against every product in the list that
	 * databaseUtils.generateFnc builds. A product is added once for each plugin whose SKU matches,
	 * so two matching SKUs give the same product twice. The built products get no id, os,
	 * language, registered flag, dependency version, external-refreshable flag or auto-button
	 * flag, because none are copied here.
	 */
	private Collection<Product> selectProductsByOrderItemsAndFreeEntitlements(Long accountId)
	{
		List<Product> productList = new ArrayList<Product>();
		try {
			
			List<PurchasedPluginsEntity> purchasedPluginsEntityList = purchasedPluginsDao.findByAccountId(accountId);
			
			Fnc fnc = databaseUtils.generateFnc();
			List<JsonProduct> products = fnc.getProducts();
			//Go through purchased plugins and look if we have found the entitlement in the FNC
			for(PurchasedPluginsEntity purchasedPluginsEntity: purchasedPluginsEntityList)
			{
				for(JsonProduct jsonProduct: products)
				{
					//If it's found, build the Product out of the jsonProduct
					if(!jsonProduct.getEntitlementID().equals("") && !purchasedPluginsEntity.getSku().equals("") && jsonProduct.getEntitlementID().contains(purchasedPluginsEntity.getSku()))
					{
						Product product = new Product();
						
						product.setEntitlementId(jsonProduct.getEntitlementID());
						product.setAddition(jsonProduct.isAddition());
						product.setAlwaysRefreshable(jsonProduct.isAlwaysRefreshable());
						product.setAutoInstall(jsonProduct.isAutoInstall());
						product.setBlockingInstallationProcess(jsonProduct.getBlockingInstallationProcess());
						product.setGenerateProdDef(jsonProduct.isGenerateProdDef());
						product.setProductUIName(jsonProduct.getProductUIName());
						product.setIs64Bits(jsonProduct.is64Bits());
						product.setRegistryPath(jsonProduct.getRegistryPath());
						product.setBundleID(jsonProduct.getBundleID());
						product.setPackageBundleID(jsonProduct.getPackageBundleID());
						product.setAutoUpdate(jsonProduct.isAutoUpdate());
						product.setCategory(jsonProduct.getCategory());
						product.setDefault(jsonProduct.isDefault());
						product.setProductCode(jsonProduct.getProductCode());
						product.setDependedProductLine(jsonProduct.getDependedProductLine());
						product.setDependencyProductCode(jsonProduct.getDependencyProductCode());
						product.setFncVersion(jsonProduct.getFncVersion());
						product.setFncVersionDisplayName(jsonProduct.getFncVersionDisplayName());
						product.setMacInstallerExecutable(jsonProduct.getMacInstallerExecutable());
			
						product.setWinInstallerExecutable(jsonProduct.getWinInstallerExecutable());
						product.setProductName(jsonProduct.getProductName());
						product.setSupportedVersions(jsonProduct.getSupportedVersions());
					
						productList.add(product);
					}
				}
			}
			
		} catch (Exception e) {
			// Any exception, including one from the plugin lookup or from building the product
			// list, is logged by message only. The method then returns whatever products were
			// collected before the failure, possibly an empty list.
			logger.error(e.getMessage());
		}

		return productList;
	}
	
	/**
	 * The LIKE pattern "%productLine%" finds rows whose depended_product_line contains the text
	 * anywhere, and % or _ in the argument act as wildcards. Each returned row is kept, but its
	 * dependedProductLine is set to just the comma token that equals the argument, ignoring case.
	 * If no token matches, it is set to "". For example, searching "AB" against "X,ab" gives "ab",
	 * and against "ABC" gives "".
	 */
	public Collection<Product> selectProductsByDependedProductLineUsingLike(String productLine) {
		String sql = "select * from FNC_PRODUCT where depended_product_line like ?";
		
		Object[] objects = new Object[] {"%" + productLine + "%"};
		
		List<Map<String, Object>> rows = queryForList(sql, objects);
		Collection<Product> productCollection = new ArrayList<Product>();
		
		if (null != rows) {
			for (Map row : rows) {
				
				
				String dependedProductLine = (String) row.get("depended_product_line");
				
				// The column is split on commas with no trimming, so a token written as " AB" does
				// not equal "AB".
				String[] depPLs = dependedProductLine.split(",");
				
				String pl = "";
				
				// If several tokens match, the last one is kept, because the loop does not stop at
				// the first match.
				for(String depPL : depPLs ){
					if(depPL.equalsIgnoreCase(productLine)){
						pl = depPL;
					}
				}
				
				Product product = new Product();
				product.setDependedProductLine(pl);
				// Integer columns go through String.valueOf and parseInt, which accepts whatever
				// numeric type the driver puts in the row map. A null value becomes the text
				// "null", and parseInt then throws.
				product.setId(Integer.parseInt(String.valueOf(row.get("id"))));
				product.setAddition(intToBoolean(Integer.parseInt(String.valueOf(row.get("is_addition")))));
				product.setProductCode((String) row.get("product_code"));
				product.setProductName((String) row.get("product_name"));
				product.setFncVersion((String) row.get("fnc_version"));
				product.setFncVersionDisplayName((String) row.get("fnc_version_display_name"));
				product.setOs((String) row.get("os"));
				product.setLanguage((String) row.get("language"));
				product.setRegistered(intToBoolean(Integer.parseInt(String.valueOf(row.get("registered")))));
				product.setDefault(intToBoolean(Integer.parseInt(String.valueOf(row.get("is_default")))));
				product.setAutoUpdate(intToBoolean(Integer.parseInt(String.valueOf(row.get("auto_update")))));
				product.setAutoInstall(intToBoolean(Integer.parseInt(String.valueOf(row.get("auto_install")))));
				product.setSupportedVersions((String) row.get("supported_versions"));
				product.setTimeStamp(objectToDate(row.get("time_stamp")));
				// These casts need the driver to return Boolean objects for the boolean-style
				// columns, unlike the int columns that are parsed above.
				product.setAlwaysRefreshable((Boolean) row.get("always_refreshable"));
				product.setCategory((String) row.get("category"));
				product.setDependencyProductCode((String) row.get("dependency_product_code"));
				product.setDependencyProductVersion((String) row.get("dependency_product_version"));
				product.setEntitlementId((String) row.get("entitlement_id"));
				product.setBlockingInstallationProcess((String) row.get("blocking_installation_process"));
				product.setGenerateProdDef((Boolean) row.get("generate_prod_def"));
				product.setProductUIName((String) row.get("product_ui_name"));
				product.setIs64Bits((Boolean) row.get("is_64_bits"));
				product.setRegistryPath((String) row.get("registry_path"));
				product.setBundleID((String) row.get("bundle_id"));
				product.setPackageBundleID((String) row.get("package_bundle_id"));
				product.setAutoButtonEnabled(intToBoolean(Integer.parseInt(String.valueOf(row.get("auto_button_enabled")))));
				product.setMacInstallerExecutable((String) row.get("mac_installer_executable"));
				product.setWinInstallerExecutable((String) row.get("win_installer_executable"));
				product.setExternalRefreshable((Boolean) row.get("external_refreshable"));
				productCollection.add(product);
			}
		}

		return productCollection;
	}

	/**
	 * Finds rows with a LIKE pre-filter and excludes one fixed category. In SQL, a NULL category
	 * also fails the <> test. Each row's entitlement_id is then split on commas, and a Product is
	 * added for each token that equals the argument, ignoring case, either as it stands or with
	 * "P/N:" removed. For example, the row "P/N:123,456" matches a search for "123", but a search
	 * for "12" passes the LIKE and matches no token.
	 */
	public Collection<Product> selectProductsByEntitlementIdUsingLike(String entitlementId) {
		String sql = "select * from FNC_PRODUCT where entitlement_id like ? and category <> 'Artist Suite'";
		
		Object[] objects = new Object[] {"%" + entitlementId + "%"};
		
		List<Map<String, Object>> rows = queryForList(sql, objects);
		Collection<Product> productCollection = new ArrayList<Product>();
		
		if (null != rows) {
			for (Map row : rows) {
				
				String dependedProductLine = (String) row.get("depended_product_line");
				
				String entitlementIdFromJson = (String) row.get("entitlement_id");
				
				String[] entitlementIdsFromJson = entitlementIdFromJson.split(",");
				
				for(String entId : entitlementIdsFromJson ){
					
					// The whole entitlement_id column, not just the matching token, is stored on
					// the Product. A row that lists the same ID twice is added twice.
					if(entitlementId.equalsIgnoreCase(entId) || entitlementId.equalsIgnoreCase(entId.replaceAll("P/N:", ""))){
				
					Product product = new Product();
					product.setId(Integer.parseInt(String.valueOf(row.get("id"))));
					product.setAddition(intToBoolean(Integer.parseInt(String.valueOf(row.get("is_addition")))));
					product.setProductCode((String) row.get("product_code"));
					product.setProductName((String) row.get("product_name"));
					product.setFncVersion((String) row.get("fnc_version"));
					product.setFncVersionDisplayName((String) row.get("fnc_version_display_name"));
					product.setOs((String) row.get("os"));
					product.setLanguage((String) row.get("language"));
					product.setRegistered(intToBoolean(Integer.parseInt(String.valueOf(row.get("registered")))));
					product.setDefault(intToBoolean(Integer.parseInt(String.valueOf(row.get("is_default")))));
					product.setAutoUpdate(intToBoolean(Integer.parseInt(String.valueOf(row.get("auto_update")))));
					product.setAutoInstall(intToBoolean(Integer.parseInt(String.valueOf(row.get("auto_install")))));
					product.setSupportedVersions((String) row.get("supported_versions"));
					product.setTimeStamp(objectToDate(row.get("time_stamp")));
					product.setAlwaysRefreshable((Boolean) row.get("always_refreshable"));
					product.setCategory((String) row.get("category"));
					product.setDependencyProductCode((String) row.get("dependency_product_code"));
					product.setDependencyProductVersion((String) row.get("dependency_product_version"));
					product.setEntitlementId((String) row.get("entitlement_id"));
					product.setBlockingInstallationProcess((String) row.get("blocking_installation_process"));
					product.setGenerateProdDef((Boolean) row.get("generate_prod_def"));
					product.setProductUIName((String) row.get("product_ui_name"));
					product.setIs64Bits((Boolean) row.get("is_64_bits"));
					product.setRegistryPath((String) row.get("registry_path"));
					product.setBundleID((String) row.get("bundle_id"));
					product.setPackageBundleID((String) row.get("package_bundle_id"));
					product.setAutoButtonEnabled(intToBoolean(Integer.parseInt(String.valueOf(row.get("auto_button_enabled")))));
					product.setMacInstallerExecutable((String) row.get("mac_installer_executable"));
					product.setWinInstallerExecutable((String) row.get("win_installer_executable"));
					product.setExternalRefreshable((Boolean) row.get("external_refreshable"));
					productCollection.add(product);
					}
				}
			}
		}

		return productCollection;
	}

	/**
	 * Returns every version stored under one product code, each mapped from its row map. This
	 * mapping does not read depended_product_line.
	 */
	@Override
	public Products findByProductCode(String code) {
		String sql = "select * from FNC_PRODUCT where product_code = ?";
		
		Object[] objects = new Object[] {code};
		
		Products products = new Products();
		List<Map<String, Object>> rows = queryForList(sql, objects);
		if (null != rows) {
			for (Map row : rows) {
				Product product = new Product();
				product.setId(Integer.parseInt(String.valueOf(row.get("id"))));
				product.setAddition(intToBoolean(Integer.parseInt(String.valueOf(row.get("is_addition")))));
				product.setProductCode((String) row.get("product_code"));
				product.setProductName((String) row.get("product_name"));
				product.setFncVersion((String) row.get("fnc_version"));
				product.setFncVersionDisplayName((String) row.get("fnc_version_display_name"));
				product.setOs((String) row.get("os"));
				product.setLanguage((String) row.get("language"));
				product.setRegistered(intToBoolean(Integer.parseInt(String.valueOf(row.get("registered")))));
				product.setDefault(intToBoolean(Integer.parseInt(String.valueOf(row.get("is_default")))));
				product.setAutoUpdate(intToBoolean(Integer.parseInt(String.valueOf(row.get("auto_update")))));
				product.setAutoInstall(intToBoolean(Integer.parseInt(String.valueOf(row.get("auto_install")))));
				product.setSupportedVersions((String) row.get("supported_versions"));
				product.setTimeStamp(objectToDate(row.get("time_stamp")));
				product.setAlwaysRefreshable((Boolean) row.get("always_refreshable"));
				product.setCategory((String) row.get("category"));
				product.setDependencyProductCode((String) row.get("dependency_product_code"));
				product.setDependencyProductVersion((String) row.get("dependency_product_version"));
				product.setEntitlementId((String) row.get("entitlement_id"));
				product.setBlockingInstallationProcess((String) row.get("blocking_installation_process"));
				product.setGenerateProdDef((Boolean) row.get("generate_prod_def"));
				product.setProductUIName((String) row.get("product_ui_name"));
				product.setIs64Bits((Boolean) row.get("is_64_bits"));
				product.setRegistryPath((String) row.get("registry_path"));
				product.setBundleID((String) row.get("bundle_id"));
				product.setPackageBundleID((String) row.get("package_bundle_id"));
				product.setAutoButtonEnabled(intToBoolean(Integer.parseInt(String.valueOf(row.get("auto_button_enabled")))));
				product.setMacInstallerExecutable((String) row.get("mac_installer_executable"));
				product.setWinInstallerExecutable((String) row.get("win_installer_executable"));
				product.setExternalRefreshable((Boolean) row.get("external_refreshable"));
				
				products.add(product);
			}
		}
		
		return products;
	}

	/**
	 * Maps at most the one row for the code and version pair through queryForObject. insert and
	 * deleteByProductCodeAndFncVersion treat a null result here as meaning no such row exists.
	 * This mapper does not read always_refreshable, category, entitlement_id or the dependency
	 * columns.
	 */
	@Override
	public Product findByProductCodeAndFncVersion(String code, String version) {
		String sql = "select * from FNC_PRODUCT where product_code = ? and fnc_version = ?";
		
		Object[] objects = new Object[] {code, version};
		
		RowMapper rowMapper = new RowMapper() {
			@Override
			public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
				Product p = new Product();
				
				p.setId(rs.getInt("id"));
				p.setAddition(intToBoolean(rs.getInt("is_addition")));
				p.setProductCode(rs.getString("product_code"));
				p.setProductName(rs.getString("product_name"));
				p.setFncVersion(rs.getString("fnc_version"));
				p.setFncVersionDisplayName(rs.getString("fnc_version_display_name"));
				p.setOs(rs.getString("os"));
				p.setLanguage(rs.getString("language"));
				p.setRegistered(intToBoolean(rs.getInt("registered")));
				p.setDefault(intToBoolean(rs.getInt("is_default")));
				p.setAutoUpdate(intToBoolean(rs.getInt("auto_update")));
				p.setAutoInstall(intToBoolean(rs.getInt("auto_install")));
				p.setSupportedVersions(rs.getString("supported_versions"));
				// time_stamp is read as a string before objectToDate, whereas the row-map readers
				// pass the raw column object.
				p.setTimeStamp(objectToDate(rs.getString("time_stamp")));
				p.setBlockingInstallationProcess(rs.getString("blocking_installation_process"));
				p.setGenerateProdDef(rs.getBoolean("generate_prod_def"));
				p.setProductUIName(rs.getString("product_ui_name"));
				p.setIs64Bits(rs.getBoolean("is_64_bits"));
				p.setRegistryPath(rs.getString("registry_path"));
				p.setBundleID(rs.getString("bundle_id"));
				p.setPackageBundleID(rs.getString("package_bundle_id"));
				p.setAutoButtonEnabled(intToBoolean(rs.getInt("auto_button_enabled")));
				p.setMacInstallerExecutable(rs.getString("mac_installer_executable"));
				p.setWinInstallerExecutable(rs.getString("win_installer_executable"));
				p.setExternalRefreshable(rs.getBoolean("external_refreshable"));
				p.setDependedProductLine(rs.getString("depended_product_line"));
				return p;
			}
		};
		
		return (Product) queryForObject(sql, objects, rowMapper);
	}

	/**
	 * Reads only the six columns that ExternalRefreshableProduct holds, using the same code and
	 * version key as findByProductCodeAndFncVersion.
	 */
	@Override
	public ExternalRefreshableProduct findExternalRefreshableProduct(String code, String version) {
		String sql = "select id, product_code, fnc_version, entitlement_id, external_refreshable, category from FNC_PRODUCT where product_code = ? and fnc_version = ?";
		
		Object[] objects = new Object[] {code, version};
		
		
		
		RowMapper rowMapper = new RowMapper() {
			@Override
			public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
				ExternalRefreshableProduct p = new ExternalRefreshableProduct();
				p.setFncProductId(rs.getInt("id"));
				p.setProductCode(rs.getString("product_code"));
				p.setFncVersion(rs.getString("fnc_version"));
				p.setEntitlementId(rs.getString("entitlement_id"));
				p.setExternalRefreshable(rs.getBoolean("external_refreshable"));
				p.setCategory(rs.getString("category"));
				
				return p;
			}
		};
		
		return (ExternalRefreshableProduct) queryForObject(sql, objects, rowMapper);
	}

	/**
	 * The SELECT has no WHERE clause, so every product row is returned whatever its
	 * external_refreshable value, and each object carries the flag as stored.
	 */
	@Override
	public List<ExternalRefreshableProduct> findAllExternalRefreshableProducts() {
		String sql = "select id, product_code, fnc_version, entitlement_id, external_refreshable, category from FNC_PRODUCT";
		
		List<Map<String, Object>> rows = queryForList(sql);
		
		List<ExternalRefreshableProduct> externalRefreshableProducts = new ArrayList<ExternalRefreshableProduct>();
		if (null != rows) {
			for (Map row : rows) {
				ExternalRefreshableProduct externalRefreshableProduct = new ExternalRefreshableProduct();
				
				// The id is cast straight to Integer here, so this needs the driver to return an
				// Integer, unlike the parseInt route used by the Product readers.
				externalRefreshableProduct.setFncProductId((Integer)row.get("id"));
				externalRefreshableProduct.setProductCode((String)row.get("product_code"));
				externalRefreshableProduct.setFncVersion((String)row.get("fnc_version"));
				externalRefreshableProduct.setEntitlementId((String)row.get("entitlement_id"));
				externalRefreshableProduct.setExternalRefreshable((Boolean)row.get("external_refreshable"));
				externalRefreshableProduct.setCategory((String)row.get("category"));
				
				externalRefreshableProducts.add(externalRefreshableProduct);
			}
		}
		
		return externalRefreshableProducts;
	}
	
	/**
	 * Removes all whitespace from the list, splits it on commas and compares each token
	 * case-sensitively. For example, "A1, B2" becomes "A1,B2", so "B2" matches. A null or empty
	 * list gives false. Whitespace is not removed from elementToFind, so a search value with
	 * spaces never matches.
	 */
	private boolean checkExactMatch(String elementsSeparatedByComma, String elementToFind) {
		boolean exactMatch = false;
		if (elementsSeparatedByComma != null && elementsSeparatedByComma.length() > 0) {
			elementsSeparatedByComma = elementsSeparatedByComma.replaceAll("\\s","");
			String[] elements = elementsSeparatedByComma.split(",");
			
			for (String element : elements) {
				if (element.equals(elementToFind)) {
					exactMatch = true;
					break;
				}
			}
		}
		
		return exactMatch;
	}

	/**
	 * The LIKE pre-filter returns substring hits, and checkExactMatch keeps only rows listing the
	 * exact ID. So "12" against the row "123,45" is dropped. Unlike
	 * selectProductsByEntitlementIdUsingLike, matching here is case-sensitive, ignores no "P/N:"
	 * prefix, and keeps every category.
	 */
	@Override
	public List<ExternalRefreshableProduct> findExternalRefreshableProductsByEntitlementId(String entitlementId) {
		String sql = "select id, product_code, fnc_version, entitlement_id, external_refreshable, category from FNC_PRODUCT where entitlement_id like ?";
		
		Object[] objects = new Object[] {"%" + entitlementId + "%"};
		
		List<Map<String, Object>> rows = queryForList(sql, objects);
		
		List<ExternalRefreshableProduct> externalRefreshableProducts = new ArrayList<ExternalRefreshableProduct>();
		if (null != rows) {
			for (Map row : rows) {
				ExternalRefreshableProduct externalRefreshableProduct = new ExternalRefreshableProduct();
				
				externalRefreshableProduct.setFncProductId((Integer)row.get("id"));
				externalRefreshableProduct.setProductCode((String)row.get("product_code"));
				externalRefreshableProduct.setFncVersion((String)row.get("fnc_version"));
				externalRefreshableProduct.setEntitlementId((String)row.get("entitlement_id"));
				externalRefreshableProduct.setExternalRefreshable((Boolean)row.get("external_refreshable"));
				externalRefreshableProduct.setCategory((String)row.get("category"));
				
				if (checkExactMatch(externalRefreshableProduct.getEntitlementId(), entitlementId)) {
					externalRefreshableProducts.add(externalRefreshableProduct);
				}
			}
		}
		
		return externalRefreshableProducts;
	}
	
	@Override
	public void updateExternalRefreshableProductStatus(ExternalRefreshableProduct externalRefreshableProduct) {
		// Rows are matched by product code and fnc version, not by fncProductId, so every row with
		// that pair is updated.
		String sql = "update FNC_PRODUCT set external_refreshable = ? where product_code = ? and fnc_version = ?";
		Object[] objects = new Object[] {
				booleanToInt(externalRefreshableProduct.isExternalRefreshable()),
				externalRefreshableProduct.getProductCode(),
				externalRefreshableProduct.getFncVersion()
		}; 
		
		update(sql, objects);
	}
	
	@Override
	public void updateAutoButtonEnabled(Product product, boolean autoButtonEnabled) {
		String sql = "update FNC_PRODUCT set auto_button_enabled = ? where product_code = ? and fnc_version = ?";
		Object[] objects = new Object[] {
				booleanToInt(autoButtonEnabled),
				product.getProductCode(),
				product.getFncVersion()
		}; 
		
		update(sql, objects);
	}

	@Override
	public void updateExternalRefreshableProductStatus(String code, String version, boolean status) {
		String sql = "update FNC_PRODUCT set external_refreshable = ? where product_code = ? and fnc_version = ?";
		Object[] objects = new Object[] {booleanToInt(status), code, version}; 
		
		update(sql, objects);
	}
	
	@Override
	public void updateProductByGenerateProdDef(Product product, boolean generateProdDef) {
		String sql = "update FNC_PRODUCT set generate_prod_def = ? where product_code = ? and fnc_version = ?";
		Object[] objects = new Object[] {booleanToInt(generateProdDef), product.getProductCode(), product.getFncVersion()}; 
		
		update(sql, objects);
	}

	/**
	 * Unlike findByProductCodeAndFncVersion, this mapper reads always_refreshable as an int
	 * through intToBoolean and reads the category, entitlement and dependency columns. It replaces
	 * a null in the installer, bundle, registry, UI-name and blocking-process columns with "", so
	 * callers get "" instead of null. depended_product_line is not read.
	 */
	@Override
	public Product findById(int id) {
		String sql = "select * from FNC_PRODUCT where id = ?";
		
		Object[] objects = new Object[] {id};
		
		RowMapper rowMapper = new RowMapper() {
			@Override
			public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
				Product p = new Product();
				
				p.setId(rs.getInt("id"));
				p.setAddition(intToBoolean(rs.getInt("is_addition")));
				p.setProductCode(rs.getString("product_code"));
				p.setProductName(rs.getString("product_name"));
				p.setFncVersion(rs.getString("fnc_version"));
				p.setFncVersionDisplayName(rs.getString("fnc_version_display_name"));
				p.setOs(rs.getString("os"));
				p.setLanguage(rs.getString("language"));
				p.setRegistered(intToBoolean(rs.getInt("registered")));
				p.setDefault(intToBoolean(rs.getInt("is_default")));
				p.setAutoUpdate(intToBoolean(rs.getInt("auto_update")));
				p.setAutoInstall(intToBoolean(rs.getInt("auto_install")));
				p.setSupportedVersions(rs.getString("supported_versions"));
				p.setTimeStamp(objectToDate(rs.getString("time_stamp")));
				p.setAlwaysRefreshable(intToBoolean(rs.getInt("always_refreshable")));
				p.setCategory(rs.getString("category"));
				p.setDependencyProductCode(rs.getString("dependency_product_code"));
				p.setDependencyProductVersion(rs.getString("dependency_product_version"));
				p.setEntitlementId(rs.getString("entitlement_id"));
				String blockingInstallationProcess = rs.getString("blocking_installation_process");
				blockingInstallationProcess = null != blockingInstallationProcess ? blockingInstallationProcess : "";
				p.setBlockingInstallationProcess(blockingInstallationProcess);
				p.setGenerateProdDef(rs.getBoolean("generate_prod_def"));
				String productUIName = rs.getString("product_ui_name");
				productUIName = null != productUIName ? productUIName : "";
				p.setProductUIName(productUIName);
				p.setIs64Bits(rs.getBoolean("is_64_bits"));
				String registryPath = rs.getString("registry_path");
				registryPath = null != registryPath ? registryPath : "";
				p.setRegistryPath(registryPath);
				String bundleID = rs.getString("bundle_id");
				bundleID = null != bundleID ? bundleID : "";
				p.setBundleID(bundleID);
				String packageBundleID = rs.getString("package_bundle_id");
				packageBundleID = null != packageBundleID ? packageBundleID : "";
				p.setPackageBundleID(packageBundleID);
				p.setAutoButtonEnabled(intToBoolean(rs.getInt("auto_button_enabled")));
				String macInstallerExecutable = rs.getString("mac_installer_executable");
				macInstallerExecutable = null != macInstallerExecutable ? macInstallerExecutable : "";
				p.setMacInstallerExecutable(macInstallerExecutable);
				String winInstallerExecutable = rs.getString("win_installer_executable");
				winInstallerExecutable = null != winInstallerExecutable ? winInstallerExecutable : "";
				p.setWinInstallerExecutable(winInstallerExecutable);
				p.setExternalRefreshable(rs.getBoolean("external_refreshable"));
				return p;
			}
		};
		
		return (Product) queryForObject(sql, objects, rowMapper);
		
	}

	/**
	 * Maps every row, including the whole depended_product_line value, and applies the same
	 * null-to-"" defaults as findById to the same text columns.
	 */
	@Override
	public Products findAll() {
		
		String sql = "select * from FNC_PRODUCT";
		
		Products products = new Products();
		List<Map<String, Object>> rows = queryForList(sql);
		if (null != rows) {
			for (Map row : rows) {
				Product product = new Product();
				product.setId(Integer.parseInt(String.valueOf(row.get("id"))));
				product.setAddition(intToBoolean(Integer.parseInt(String.valueOf(row.get("is_addition")))));
				product.setProductCode((String) row.get("product_code"));
				product.setProductName((String) row.get("product_name"));
				product.setFncVersion((String) row.get("fnc_version"));
				product.setFncVersionDisplayName((String) row.get("fnc_version_display_name"));
				product.setOs((String) row.get("os"));
				product.setLanguage((String) row.get("language"));
				product.setDependedProductLine((String) row.get("depended_product_line"));
				product.setRegistered(intToBoolean(Integer.parseInt(String.valueOf(row.get("registered")))));
				product.setDefault(intToBoolean(Integer.parseInt(String.valueOf(row.get("is_default")))));
				product.setAutoUpdate(intToBoolean(Integer.parseInt(String.valueOf(row.get("auto_update")))));
				product.setAutoInstall(intToBoolean(Integer.parseInt(String.valueOf(row.get("auto_install")))));
				product.setSupportedVersions((String) row.get("supported_versions"));
				product.setTimeStamp(objectToDate(row.get("time_stamp")));
				product.setAlwaysRefreshable((Boolean) row.get("always_refreshable"));
				product.setCategory((String) row.get("category"));
				product.setDependencyProductCode((String) row.get("dependency_product_code"));
				product.setDependencyProductVersion((String) row.get("dependency_product_version"));
				product.setEntitlementId((String) row.get("entitlement_id"));
				String blockingInstallationProcess = (String) row.get("blocking_installation_process"); 
				blockingInstallationProcess = null != blockingInstallationProcess ? blockingInstallationProcess : "";
				product.setBlockingInstallationProcess(blockingInstallationProcess);
				product.setGenerateProdDef((Boolean) row.get("generate_prod_def"));
				String productUIName = (String) row.get("product_ui_name");
				productUIName = null != productUIName ? productUIName : "";
				product.setProductUIName(productUIName);
				product.setIs64Bits((Boolean) row.get("is_64_bits"));
				String registryPath = (String) row.get("registry_path");
				registryPath = null != registryPath ? registryPath : "";
				product.setRegistryPath(registryPath);
				String bundleID = (String) row.get("bundle_id");
				bundleID = null != bundleID ? bundleID : "";
				product.setBundleID(bundleID);
				String packageBundleID = (String) row.get("package_bundle_id");
				packageBundleID = null != packageBundleID ? packageBundleID : "";
				product.setPackageBundleID(packageBundleID);
				product.setAutoButtonEnabled(intToBoolean(Integer.parseInt(String.valueOf(row.get("auto_button_enabled")))));
				String macInstallerExecutable = (String) row.get("mac_installer_executable");
				macInstallerExecutable = null != macInstallerExecutable ? macInstallerExecutable : "";
				product.setMacInstallerExecutable(macInstallerExecutable);
				String winInstallerExecutable = (String) row.get("win_installer_executable");
				winInstallerExecutable = null != winInstallerExecutable ? winInstallerExecutable : "";
				product.setWinInstallerExecutable(winInstallerExecutable);
				product.setExternalRefreshable((Boolean) row.get("external_refreshable"));
								
				products.add(product);
			}
		}
		
		return products;
	}

	/**
	 * Turns the id into its code and version and deletes by that pair, so any other row with the
	 * same pair is deleted too. If no row is found, or its code or version is null, nothing is
	 * deleted.
	 */
	@Override
	public void deleteById(int id) {
		Product product = findById(id);
		if (null != product && null != product.getProductCode() && null != product.getFncVersion()) {
			deleteByProductCodeAndFncVersion(product.getProductCode(), product.getFncVersion());
		}
	}

	@Override
	public void deleteByProductCodeAndFncVersion(String code, String version) {
		String sql = "delete from FNC_PRODUCT where product_code = ? and fnc_version = ?";
		// The lookup decides whether the DELETE runs at all: when it returns null, the method
		// returns without issuing the statement.
		Product product = findByProductCodeAndFncVersion(code, version);
		
		if (null != product) {
			update(sql, new Object[] { code, version });
		}
		
	}

	/**
	 * Hands the given SQL text as it is to the inherited batchUpdate, with no parameters bound.
	 */
	public void insertBatchSQL(final String sql) {
		batchUpdate(sql);
	}

	/**
	 * Runs one upsert per product. Each one does its own lookup followed by an insert or update,
	 * and the generated or existing id is written back onto each product in place.
	 */
	@Override
	public void insertBatch(Products products) {
		for (Product product : products) {
			insert(product);
		}
	}
}
