package com.dratetro.fncservice.dao;

import com.dratetro.fncservice.common.dto.responses.SerialNumberDescriptor;

import java.util.Collection;

public interface ProductSerialNumberDao {

    /**
     * The serial numbers of one product detail, as AccountDaoImpl attaches them when it loads the
     * product details of an entitlement.
     */
    Collection<SerialNumberDescriptor> findByProductDetailId(Long productDetailId) throws Exception;
}
