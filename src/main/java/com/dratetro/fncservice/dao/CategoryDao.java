/*
 * Declares storage for categories: single and batch insert, lookup by name, and fetch all.
 */
package com.dratetro.fncservice.dao;

import com.dratetro.fncservice.common.Category;

import java.util.List;

public interface CategoryDao {
	
	void insert(Category category);
	Category findByName(String name);
	List<Category> findAll();
	void insertBatch(List<Category> categoryList);
}
