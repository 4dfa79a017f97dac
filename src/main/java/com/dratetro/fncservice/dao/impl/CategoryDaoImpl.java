/*
 * Keeps category names in the CATEGORY table and adds a name only when a lookup by that name finds
 * no row. It uses the retrying JDBC helpers of CommonDaoImpl but keeps its own DbLoader reference.
 * It overrides setDbLoader and getDataSource so that both references agree and the JdbcTemplate is
 * built from this class's loader. Lookups map only the name column.
 */
package com.dratetro.fncservice.dao.impl;

import com.dratetro.fncservice.common.Category;
import com.dratetro.fncservice.dao.CategoryDao;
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
public class CategoryDaoImpl extends CommonDaoImpl implements CategoryDao {
	
	/**
	 * This field hides CommonDaoImpl.dbLoader. getDataSource uses this one, while the write helpers
	 * in CommonDaoImpl call changePermissions on the inherited one; setDbLoader sets both.
	 */
	@Autowired
	private DbLoader dbLoader;
	
	/**
	 * Setting both fields keeps getDataSource and the inherited changePermissions calls on the
	 * same loader.
	 */
	@Override
	public void setDbLoader(DbLoader dbLoader) {
		super.setDbLoader(dbLoader);
		this.dbLoader = dbLoader;
	}
	
	@Override
	public DataSource getDataSource() {
		return dbLoader.getDataSource();
	}	

	@Override
	public void insert(final Category category) {
		Category existingCategory = null;
		
		// A null result means no single match, so a name already stored once is skipped. A name
		// that matches several rows also yields null and is inserted again.
		existingCategory = findByName(category.getName());
		
		if (existingCategory == null) {
			insertNewItem(category);
		}
	}
	
	private void insertNewItem(final Category category) {
		String sql = "insert into CATEGORY (name) VALUES (?)";
				
		PreparedStatementCreator preparedStatementCreator = new PreparedStatementCreator() {
		
			@Override
			public PreparedStatement createPreparedStatement(Connection connection) throws SQLException {
				// No generated keys are requested because the plain update helper never reads an
				// id.
				PreparedStatement ps = connection.prepareStatement(sql.toString(), Statement.NO_GENERATED_KEYS);
				
				ps.setString(1, category.getName());
				
				return ps;
			}		        
		};
				
		update(preparedStatementCreator);		
	}
	
	@Override
	public Category findByName(String name) {
		String sql = "select * from CATEGORY where name = ?";
		
		RowMapper rowMapper = new RowMapper() {
			@Override
			public Object mapRow(ResultSet rs, int rowNum) throws SQLException {

				Category c = new Category();
				
				c.setName(rs.getString("name"));

				return c;
			}
		};
		
		// Spring's queryForObject throws unless exactly one row matches, and the helper turns that
		// non-lock failure into null. So null means zero or several matches.
		return (Category)queryForObject(sql, new Object[] { name }, rowMapper);
	}
	
	@Override
	public List<Category> findAll() {
		String sql = "select * from CATEGORY";
		
		List<Category> categories = new ArrayList<>();
		
		List<Map<String, Object>> rows = queryForList(sql);
		
		Category category;
		
		if (rows != null) {			
			// Rows are null after a non-lock failure, which leaves the returned list empty.
			for (Map row : rows) {
				category = new Category();
				category.setName((String)row.get("name")); 
				
				categories.add(category);
			}
		}
				
		return categories;
	}
	
	public void insertBatchSQL(String sql) {
		// The whole string goes to batchUpdate as a single statement. It is retried on locks and
		// followed by changePermissions.
		batchUpdate(sql);
	}

	
	@Override
	public void insertBatch(final List<Category> categories) {
		// Each category is checked and inserted on its own. A name repeated in the list is stored
		// once, because the second lookup sees the row the first one added.
		for (Category category : categories) {
			insert(category);
		}
	}
}
