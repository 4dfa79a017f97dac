/*
 * Wraps a ProductDetailCollection so JAXB marshals it as a ProductDetails element, mapped through
 * the getter.
 */
package com.dratetro.fncservice.common.websocket;

import com.dratetro.fncservice.common.dto.responses.ProductDetailCollection;

import javax.xml.bind.annotation.XmlElement;

public class ProductDetailsContent {
	
	private ProductDetailCollection data;
	
	@XmlElement(name="ProductDetails")
	public ProductDetailCollection getData() {
		return data;
	}

	public void setData(ProductDetailCollection data) {
		this.data = data;
	}

}
