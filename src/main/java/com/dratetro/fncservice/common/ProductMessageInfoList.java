/*
 * JAXB wrapper around a list of ProductMessageInfo entries under the root element
 * productMessageInfoList, with equality and hashing delegated to the list.
 */
package com.dratetro.fncservice.common;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * PROPERTY access binds through the getMessageInfo/setMessageInfo pair, so each entry is written
 * as a repeated messageInfo element.
 */
@XmlRootElement(name = "productMessageInfoList")
@XmlAccessorType(XmlAccessType.PROPERTY)
public class ProductMessageInfoList {
	
	public static final String ROOT_ELEMENT_NAME = "productMessageInfoList";
	
	/**
	 * Starts as an empty ArrayList; setMessageInfo can replace it with any list, including null.
	 */
	private List<ProductMessageInfo> messageInfo;
	
	public ProductMessageInfoList(){
		messageInfo = new ArrayList<ProductMessageInfo>();
	}
	
	/**
	 * Returns the live list, so changes a caller makes to it show up in this object.
	 */
	public List<ProductMessageInfo> getMessageInfo() {
		return messageInfo;
	}
	public void setMessageInfo(List<ProductMessageInfo> updateInfoList) {
		this.messageInfo = updateInfoList;
	}
	
	/**
	 * Appends to whatever list is current; after setMessageInfo(null), this call throws
	 * NullPointerException.
	 */
	public void addMessageInfo(ProductMessageInfo productUpdateInfo){
		messageInfo.add(productUpdateInfo);
	}
	
	@Override
	public boolean equals(Object o) {
		if(this == o) return true;
		if(o == null || getClass() != o.getClass()) return false;

		ProductMessageInfoList that = (ProductMessageInfoList)o;

		// List.equals compares entries pairwise in order, relying on ProductMessageInfo.equals for
		// each pair.
		if(messageInfo != null ? !messageInfo.equals(that.messageInfo) : that.messageInfo != null) return false;

		return true;
	}
	
	@Override
	public int hashCode() {
		return messageInfo != null ? messageInfo.hashCode() : 0;
	}
	
	@Override
	  public String toString() {
	    return "ProductMessageInfoList{" +
	    		"messageInfo=" + messageInfo +
	    		'}';
	  }

}
