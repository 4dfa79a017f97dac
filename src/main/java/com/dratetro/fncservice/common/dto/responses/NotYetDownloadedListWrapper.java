/*
 * Serializes not-yet-downloaded entries under the root ArrayOfNotYetDownloadedViewModel. The
 * overriding getCollection writes each entry as a NotYetDownloadedViewModel element.
 */
package com.dratetro.fncservice.common.dto.responses;

import com.dratetro.fncservice.common.AbstractElementCollection;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ArrayOfNotYetDownloadedViewModel")
public class NotYetDownloadedListWrapper extends AbstractElementCollection<NotYetDownloaded> {
    List<NotYetDownloaded> collection;

    /**
     * Starts with an empty list, so getCollection returns no null before the setter runs.
     */
    public NotYetDownloadedListWrapper() {
        collection = new ArrayList<NotYetDownloaded>();
    }

    /**
     * Replaces the list outright and keeps the caller's instance. Passing null makes getCollection
     * return null.
     */
    public void setNotYetDownloadedList(List<NotYetDownloaded> notYetDownloadedList) {
        this.collection = notYetDownloadedList;
    }

    @Override
    @XmlElement(name = "NotYetDownloadedViewModel")
    public List<NotYetDownloaded> getCollection() {
        return collection;
    }
}
