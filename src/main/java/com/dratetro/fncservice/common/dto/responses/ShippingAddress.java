package com.dratetro.fncservice.common.dto.responses;

import javax.xml.bind.annotation.XmlType;

/**
 * The shipping address of an account's address; stored in ACCOUNT.SHIPPING_ADDRESS, where
 * ADDRESS_ID points to the address it belongs to.
 */
@XmlType
public class ShippingAddress extends PostalAddress {
}
