/*
 * Forms the top-level XML result named PurchasedPlugins: a status string plus the plugin list. The
 * annotations nest the list as a PurchasePlugins wrapper holding one PurchasePlugin element per
 * entry. The list starts empty, so the wrapper is written even before any plugin is added.
 */
package com.dratetro.fncservice.common.dto.responses;

import java.util.ArrayList;
import java.util.Collection;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "PurchasedPlugins")
public class PurchasedPlugins {
    Collection<PurchasePlugin> purchasePluginCollection = new ArrayList<PurchasePlugin>();
    String status;

    @XmlElementWrapper(name = "PurchasePlugins")
    @XmlElement(name = "PurchasePlugin")
    public Collection<PurchasePlugin> getPurchasePluginCollection() {
        return purchasePluginCollection;
    }

    public void setPurchasePluginCollection(Collection<PurchasePlugin> purchasePluginCollection) {
        this.purchasePluginCollection = purchasePluginCollection;
    }

    @XmlElement(name = "Status")
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
