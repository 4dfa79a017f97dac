/*
 * Stores product messages and links each one to its products, using the JDBC helpers inherited
 * from CommonDaoImpl. Every write goes through insert. It stores the message's category through
 * categoryDao, then updates the PRODUCT_MESSAGE row if its id exists or inserts it if not, then
 * adds any link rows that are missing. The batch and clean variants loop over insert. Every read
 * goes through findById, which rebuilds the category from category_name and the products from the
 * link rows. So findAll and findByFncProductId run one full findById per id. insertBatchWithClean
 * depends on updated rows getting time_stamp = current_timestamp.
 */
package com.dratetro.fncservice.dao.impl;

import com.dratetro.fncservice.common.Category;
import com.dratetro.fncservice.common.Product;
import com.dratetro.fncservice.common.ProductMessage;
import com.dratetro.fncservice.common.Products;
import com.dratetro.fncservice.dao.CategoryDao;
import com.dratetro.fncservice.dao.ProductDao;
import com.dratetro.fncservice.dao.ProductMessageDao;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

/**
 * Messages live in PRODUCT_MESSAGE and are linked to their products through
 * PRODUCT_MESSAGE_FNC_PRODUCT, the same way updates are.
 */
@Repository
public class ProductMessageDaoImpl extends CommonDaoImpl implements ProductMessageDao {

	/**
	 * Used by the link row mapper to turn each fnc_product_id into a Product.
	 */
	@Autowired
	private ProductDao productDao;

	/**
	 * Writes the message's category before the message row, and turns category_name back into a
	 * Category on read.
	 */
	@Autowired
	private CategoryDao categoryDao;

	/**
	 * Both ids must be set; a link that already exists is not added again.
	 */
	private void insertProductMessageFncProduct(ProductMessage productMessage, Product product) {
		// The count check lets insert run again for the same message without writing the same
		// message/product pair a second time.
		if (queryForInt("select count (*) from PRODUCT_MESSAGE_FNC_PRODUCT where product_message_id = ? and fnc_product_id = ?",
				new Object[] {productMessage.getId(), product.getId()}) > 0) {
			return;
		}
		String sql = "insert into PRODUCT_MESSAGE_FNC_PRODUCT (product_message_id, fnc_product_id) values (?, ?)";
		update(sql, new Object[] {productMessage.getId(), product.getId()});
	}

	/**
	 * Rebuilds the product set of a message from its link rows. With no links it returns an empty
	 * Products, not null.
	 */
	private Products getFncProductsByProductMessage(final ProductMessage productMessage) {
		String sql = "select fnc_product_id from PRODUCT_MESSAGE_FNC_PRODUCT where product_message_id = ?";

		RowMapper rowMapper = new RowMapper() {
			public Object mapRow(ResultSet rs, int line) throws SQLException {
				// Each link row costs a separate product lookup.
				return productDao.findById(rs.getInt("fnc_product_id"));
			}
		};

		List<Product> productsList = query(sql, new Object[] {productMessage.getId()}, rowMapper);

		Products products = new Products();
		if (productsList != null) {
			products.addAll(productsList);
		}
		return products;
	}

	/**
	 * A message without an id is dropped. The stored viewed flag is kept while the content is
	 * unchanged; any change marks the message as not viewed.
	 */
	@Override
	public void insert(ProductMessage productMessage) {
		// The id is the key that decides between updating and inserting the row.
		if (productMessage.getId() != null) {
			if (productMessage.getCategory() != null) {
				// The category is stored first so that the name written to category_name can be
				// resolved later by categoryDao.findByName in findById.
				categoryDao.insert(productMessage.getCategory());
			}

			// A null result means no row has this id, and the message takes the insert branch.
			ProductMessage existingMessage = findById(productMessage.getId());

			if (existingMessage != null) {
				// The incoming viewed flag is ignored here. Example: if the stored message is
				// viewed and the incoming one has the same content, the flag stays true; if the
				// title differs, it becomes false. If the stored message is not viewed, the flag
				// stays false whatever the content.
				productMessage.setViewedByUser(isProductMessagesEquals(existingMessage, productMessage) && existingMessage.isViewedByUser());
				updateExistingItem(productMessage);
			} else {
				// A new row takes the viewed flag exactly as the caller set it.
				insertNewItem(productMessage);
			}

			// Links are only added here, never removed. A product dropped from the message keeps
			// its old link row.
			if (productMessage.getProducts() != null) {
				for (Product product : productMessage.getProducts()) {
					insertProductMessageFncProduct(productMessage, product);
				}
			}
		}
	}

	private void insertNewItem(ProductMessage productMessage) {
		String sql = "insert into PRODUCT_MESSAGE (id, is_addition, title, description, category_name, start_date, expire_date, callout_url, viewed_by_user) "
				+ "values (?, ?, ?, ?, ?, ?, ?, ?, ?)";

		// Booleans are stored as ints through booleanToInt. The category is stored by name only.
		Object[] objects = {productMessage.getId(),
				booleanToInt(productMessage.isAddition()),
				productMessage.getTitle(),
				productMessage.getDescription(),
				getCategoryName(productMessage),
				productMessage.getStartDate(),
				productMessage.getExpireDate(),
				productMessage.getCalloutUrl(),
				booleanToInt(productMessage.isViewedByUser())};

		update(sql, objects);
	}

	/**
	 * time_stamp is renewed, so insertBatchWithClean keeps the message.
	 */
	private void updateExistingItem(ProductMessage productMessage) {
		String sql = "update PRODUCT_MESSAGE set is_addition = ?, title = ?, description = ?, category_name = ?, start_date = ?, "
				+ "expire_date = ?, callout_url = ?, viewed_by_user = ?, time_stamp = current_timestamp where id = ?";

		Object[] objects = {booleanToInt(productMessage.isAddition()),
				productMessage.getTitle(),
				productMessage.getDescription(),
				getCategoryName(productMessage),
				productMessage.getStartDate(),
				productMessage.getExpireDate(),
				productMessage.getCalloutUrl(),
				booleanToInt(productMessage.isViewedByUser()),
				productMessage.getId()};

		update(sql, objects);
	}

	private String getCategoryName(ProductMessage productMessage) {
		// A message without a category writes a null category_name, and findById later passes that
		// null to categoryDao.findByName.
		return productMessage.getCategory() == null ? null : productMessage.getCategory().getName();
	}

	@Override
	public void insertWithClean(ProductMessage productMessage, int fncProductId) {
		// Wrapping the message in a list makes the clean step run: every other message linked to
		// fncProductId and stamped before this call is deleted.
		List<ProductMessage> productMessages = new ArrayList<ProductMessage>();
		productMessages.add(productMessage);

		insertBatchWithClean(productMessages, fncProductId);
	}

	@Override
	public ProductMessage findById(String messageId) {
		String sql = "select * from PRODUCT_MESSAGE where id = ?";

		// Builds the full message, including its category and its products, so each row found
		// costs one category lookup plus one product lookup per link.
		RowMapper rowMapper = new RowMapper() {
			public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
				ProductMessage result = new ProductMessage();
				result.setId(rs.getString("id"));
				result.setAddition(intToBoolean(rs.getInt("is_addition")));
				result.setTitle(rs.getString("title"));
				result.setDescription(rs.getString("description"));
				Category category = categoryDao.findByName(rs.getString("category_name"));
				result.setCategory(category);
				result.setStartDate(rs.getString("start_date"));
				result.setExpireDate(rs.getString("expire_date"));
				result.setCalloutUrl(rs.getString("callout_url"));
				result.setViewedByUser(intToBoolean(rs.getInt("viewed_by_user")));
				// The products are looked up by the id set just above on result.
				result.setProducts(getFncProductsByProductMessage(result));
				return result;
			}
		};

		// The cast is needed because the RowMapper is raw.
		return (ProductMessage) queryForObject(sql, new Object[] {messageId}, rowMapper);
	}

	@Override
	public List<ProductMessage> findByFncProductId(int fncProductId) {
		String sql = "select product_message_id from PRODUCT_MESSAGE_FNC_PRODUCT where fnc_product_id = ?";

		List<ProductMessage> productMessages = new ArrayList<ProductMessage>();

		List<Map<String, Object>> rows = queryForList(sql, new Object[] {fncProductId});
		if (rows != null) {
			// Runs one findById per linked id and skips ids whose lookup returns null.
			for (Map row : rows) {
				ProductMessage productMessage = findById((String) row.get("product_message_id"));
				if (productMessage != null) {
					productMessages.add(productMessage);
				}
			}
		}

		return productMessages;
	}

	@Override
	public List<ProductMessage> findAll() {
		String sql = "select id from PRODUCT_MESSAGE";

		List<ProductMessage> productMessages = new ArrayList<ProductMessage>();

		List<Map<String, Object>> rows = queryForList(sql);
		if (rows != null) {
			for (Map row : rows) {
				// Same pattern as findByFncProductId, applied to every id in the table.
				ProductMessage productMessage = findById((String) row.get("id"));
				if (productMessage != null) {
					productMessages.add(productMessage);
				}
			}
		}

		return productMessages;
	}

	/**
	 * The links of the message go with it (ON DELETE CASCADE).
	 */
	@Override
	public void delete(ProductMessage productMessage) {
		// A null message, or a message without an id, is ignored.
		if (productMessage != null && productMessage.getId() != null) {
			String sql = "delete from PRODUCT_MESSAGE where id = ?";

			update(sql, new Object[] {productMessage.getId()});
		}
	}

	@Override
	public void deleteByFncProductId(int fncProductId) {
		// Deleting removes the message outright. A message also linked to other products
		// disappears for them too.
		for (ProductMessage productMessage : findByFncProductId(fncProductId)) {
			delete(productMessage);
		}
	}

	@Override
	public void insertBatch(List<ProductMessage> productMessages) {
		// Each message goes through insert, and nothing stale is removed here.
		for (ProductMessage productMessage : productMessages) {
			insert(productMessage);
		}
	}

	/**
	 * Stores the given messages, then deletes the messages of fncProductId that this call did not
	 * write (stamped before it started). A null list does nothing.
	 */
	@Override
	public void insertBatchWithClean(List<ProductMessage> productMessages, int fncProductId) {
		if (productMessages == null) {
			return;
		}
		// The time is taken from the database clock, before any write, so it is compared with
		// time_stamp values from the same clock. If the probe returns null, the cutoff becomes the
		// epoch and almost nothing is older than that. Example: if the probe gives 10:00:00, an
		// updated message gets 10:00:01 and survives, while a linked message left at 09:00 is
		// deleted.
		Date timeStamp = probeCurrentDbTimestamp();
		if (timeStamp == null) {
			timeStamp = new Date(0);
		}

		for (ProductMessage productMessage : productMessages) {
			insert(productMessage);
		}

		// The comparison is strict, and only messages linked to fncProductId are candidates for
		// deletion.
		String sql = "delete from PRODUCT_MESSAGE where time_stamp < ? and id in "
				+ "(select product_message_id from PRODUCT_MESSAGE_FNC_PRODUCT where fnc_product_id = ?)";

		update(sql, new Object[] {timeStamp, fncProductId});
	}

	@Override
	public void updateAllMessagesAsViewedByUser() {
		// There is no where clause, so every message is marked as viewed.
		String sql = "update PRODUCT_MESSAGE set viewed_by_user = ?";

		update(sql, new Object[] {booleanToInt(true)});
	}

	/**
	 * Compares the content fields; viewed flag, time stamp and products are left out.
	 */
	private boolean isProductMessagesEquals(ProductMessage productMessageFromDb, ProductMessage productMessage) {
		// Only the content fields are compared, so a change in the products alone does not reset
		// the viewed flag. Category equality is left to isFieldsEqual from CommonDaoImpl.
		return productMessageFromDb.isAddition() == productMessage.isAddition()
				&& isFieldsEqual(productMessageFromDb.getTitle(), productMessage.getTitle())
				&& isFieldsEqual(productMessageFromDb.getDescription(), productMessage.getDescription())
				&& isFieldsEqual(productMessageFromDb.getCategory(), productMessage.getCategory())
				&& isFieldsEqual(productMessageFromDb.getStartDate(), productMessage.getStartDate())
				&& isFieldsEqual(productMessageFromDb.getExpireDate(), productMessage.getExpireDate())
				&& isFieldsEqual(productMessageFromDb.getCalloutUrl(), productMessage.getCalloutUrl());
	}
}
