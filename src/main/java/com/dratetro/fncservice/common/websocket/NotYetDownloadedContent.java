/*
 * Wraps a NotYetDownloadedListWrapper so JAXB marshals it under a NotYetDownloaded element, mapped
 * through the getter.
 */
package com.dratetro.fncservice.common.websocket;

import com.dratetro.fncservice.common.dto.responses.NotYetDownloadedListWrapper;

import javax.xml.bind.annotation.XmlElement;

public class NotYetDownloadedContent {
	private NotYetDownloadedListWrapper data;

	@XmlElement(name="NotYetDownloaded")
	public NotYetDownloadedListWrapper getData() {
		return data;
	}

	public void setData(NotYetDownloadedListWrapper data) {
		this.data = data;
	}

}
