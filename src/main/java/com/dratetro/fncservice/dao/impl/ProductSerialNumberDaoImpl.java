/*
 * Counts the serial number rows stored for a product detail, using CommonDaoImpl's queryForList,
 * and returns that many SerialNumberDescriptor objects. No column of the rows is read.
 */
package com.dratetro.fncservice.dao.impl;

import com.dratetro.fncservice.common.dto.responses.SerialNumberDescriptor;
import com.dratetro.fncservice.dao.ProductSerialNumberDao;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

/**
 * Serial number descriptors of a product detail, in ACCOUNT.PRODUCT_SERIAL_NUMBER.
 */
@Repository
public class ProductSerialNumberDaoImpl extends CommonDaoImpl implements ProductSerialNumberDao {

    /**
     * The table is qualified with the ACCOUNT schema. PRODUCT_DETAIL_ID is the only bound
     * parameter.
     */
    public static final String SELECT_BY_PRODUCT_DETAIL_ID_SQL = "SELECT * FROM ACCOUNT.PRODUCT_SERIAL_NUMBER WHERE PRODUCT_DETAIL_ID = ?";

    /**
     * One descriptor per stored row; the descriptor has no fields to fill.
     */
    @Override
    public Collection<SerialNumberDescriptor> findByProductDetailId(Long productDetailId) throws Exception {
        Object[] objects = {productDetailId};
        List<Map<String, Object>> rows = queryForList(SELECT_BY_PRODUCT_DETAIL_ID_SQL, objects);
        Collection<SerialNumberDescriptor> serialNumberDescriptors = new ArrayList<SerialNumberDescriptor>();
        // A null or empty result gives an empty collection, never null. Example: three rows give
        // three descriptors.
        if (rows != null) {
            for (int i = 0; i < rows.size(); i++) {
                serialNumberDescriptors.add(new SerialNumberDescriptor());
            }
        }
        return serialNumberDescriptors;
    }
}
