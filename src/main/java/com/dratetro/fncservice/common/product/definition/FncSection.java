package com.dratetro.fncservice.common.product.definition;

/**
 * Has no properties, so an instance marshals as an empty element.
 */
public class FncSection {
}
