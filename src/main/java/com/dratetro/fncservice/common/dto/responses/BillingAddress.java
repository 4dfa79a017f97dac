package com.dratetro.fncservice.common.dto.responses;

import javax.xml.bind.annotation.XmlType;

/**
 * The billing address of an account's address; stored in ACCOUNT.BILLING_ADDRESS, where
 * ADDRESS_ID points to the address it belongs to.
 */
@XmlType
public class BillingAddress extends PostalAddress {
}
