/*
 * Binds a list of UpstreamLinks to XML under the root element ArrayOfUpstreamLinks, with one
 * UpstreamLinks element per item. JAXB reads and writes the list through the overridden
 * getCollection.
 */
package com.dratetro.fncservice.common.websocket;

import com.dratetro.fncservice.common.AbstractElementCollection;

import java.util.ArrayList;
import java.util.Collection;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ArrayOfUpstreamLinks")  
public class UpstreamLinksCollection extends AbstractElementCollection<UpstreamLinks>{
	
	/**
	 * Starts as an empty ArrayList, so the getter returns an empty list rather than null until the
	 * setter puts in a null.
	 */
	Collection<UpstreamLinks> collection = new ArrayList<UpstreamLinks>();
	
	/**
	 * JAXB needs a no-arg constructor to build the object while unmarshalling.
	 */
	public UpstreamLinksCollection(){
	}
	
	/**
	 * Stores the given reference itself, so later changes made through it are visible here.
	 */
	public void setUpstreamLinksCollection(Collection<UpstreamLinks> result) {
		this.collection = result;
	}
	
	@Override
	@XmlElement(name = "UpstreamLinks")  
	public Collection<UpstreamLinks> getCollection() {
		return collection;
	}

}
