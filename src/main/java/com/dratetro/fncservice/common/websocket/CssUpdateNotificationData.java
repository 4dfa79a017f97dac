/*
 * Holds seven string properties of one product update; JAXB binds each through its annotated
 * public getter and matching setter, not through the private fields. None of the values is parsed
 * or checked here. A property left null is left out of the marshalled XML, because the elements
 * are not marked nillable.
 */
package com.dratetro.fncservice.common.websocket;

import javax.xml.bind.annotation.XmlElement;

/**
 * JAXB payload of the autodownload and autoinstall notifications for one product update. The
 * element names are capitalised and differ from the Java property names.
 */
public class CssUpdateNotificationData {
	private String productId;
	private String updateId;
	private String description;
	private String productUpdateVersion;
	private String metadata;
	private String productCode;
	private String fncVersion;

	/**
	 * The element name sits on the getter. Putting a second annotation on the private field would
	 * give JAXB two bindings for one property.
	 */
	@XmlElement(name="ProductId")
	public String getProductId() {
		return productId;
	}
	public void setProductId(String productId) {
		this.productId = productId;
	}
	@XmlElement(name="UpdateId")
	public String getUpdateId() {
		return updateId;
	}
	public void setUpdateId(String updateId) {
		this.updateId = updateId;
	}
	@XmlElement(name="Description")
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	@XmlElement(name="ProductUpdateVersion")
	public String getProductUpdateVersion() {
		return productUpdateVersion;
	}
	public void setProductUpdateVersion(String productUpdateVersion) {
		this.productUpdateVersion = productUpdateVersion;
	}
	@XmlElement(name="Metadata")
	public String getMetadata() {
		return metadata;
	}
	public void setMetadata(String metadata) {
		this.metadata = metadata;
	}
	@XmlElement(name="ProductCode")
	public String getProductCode() {
		return productCode;
	}
	public void setProductCode(String productCode) {
		this.productCode = productCode;
	}
	@XmlElement(name="FncVersion")
	public String getFncVersion() {
		return fncVersion;
	}
	public void setFncVersion(String fncVersion) {
		this.fncVersion = fncVersion;
	}
}
