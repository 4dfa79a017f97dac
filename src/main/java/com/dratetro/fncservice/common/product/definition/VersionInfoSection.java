/*
 * Groups a product's Windows and Mac sections. JAXB writes them as Windows then Mac elements in
 * propOrder order and leaves out either one that is null.
 */
package com.dratetro.fncservice.common.product.definition;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(propOrder = { "windowsSection", "macSection"})
public class VersionInfoSection {

    private WindowsSection windowsSection;
    private MacSection macSection;

    public WindowsSection getWindowsSection() {
        return windowsSection;
    }

    @XmlElement(name = "Windows")
    public void setWindowsSection(WindowsSection windowsSection) {
        this.windowsSection = windowsSection;
    }

    public MacSection getMacSection() {
        return macSection;
    }

    @XmlElement(name = "Mac")
    public void setMacSection(MacSection macSection) {
        this.macSection = macSection;
    }

    @Override
    public String toString() {
        // Each nested section prints through its own toString, as WindowsOs or MacOs text.
        return "VersionInfoSection{" +
                "windowsSection=" + windowsSection +
                ", macSection=" + macSection +
                '}';
    }
}
