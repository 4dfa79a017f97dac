/*
 * Models a product definition XML document and writes it to a file with JAXB. The no-argument
 * constructor presets stub content. That content is one entitlement with an empty FNC section and
 * an FNO section named Dummy, empty ELF and per-OS version info sections, and fixed OnDemand,
 * LinkName and NeedRegistration values. Callers can replace any part through the setters before
 * calling marshallToXmlFile. JAXB reads the annotations on the setters, and the root propOrder
 * fixes the order of the child elements.
 */
package com.dratetro.fncservice.common.product.definition;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The propOrder entries are bean property names, not XML names. uiName is left out because it maps
 * to an attribute, and every element property must be listed here or JAXB rejects the class.
 */
@XmlRootElement(name="Product")
@XmlType(propOrder = { "entitlementSectionList", "optionalFeaturesSection", "elfSection", "versionInfoSection", "onDemand","linkName","parentLinkNameSection", "iconId","needRegistration"})
public class ProductDefinitionFile {

    //xml attributes:
    private String uiName;

    //xml elements:
    private List<EntitlementSection> entitlementSectionList;
    private ElfSection elfSection;
    private VersionInfoSection versionInfoSection;
    // The Yes/No values are plain strings, written exactly as set.
    private String onDemand;
    private String linkName;
    // iconId and uiName get no stub value, so they stay null unless set and JAXB leaves them out
    // of the output.
    private String iconId;
    private String needRegistration;

    private OptionalFeaturesSection optionalFeaturesSection;
    private ParentLinkNameSection parentLinkNameSection;

    public ProductDefinitionFile() {
        // Creating these empty sections makes OptionalFeatures and ParentLinkName appear as empty
        // elements in the written file.
        this.optionalFeaturesSection = new OptionalFeaturesSection();
        this.parentLinkNameSection = new ParentLinkNameSection();

        //stub for product def file
        final FncSection fncSection = new FncSection();

        // The FNO stub gets a ProductName attribute and three child elements; its ProductCodes
        // stays empty because that type has no fields.
        final FnoSection fnoSection = new FnoSection();
        fnoSection.setProductName("Dummy");
        fnoSection.setFeatureName("IS_DUMMY");
        fnoSection.setFeatureVersion("1.0");
        fnoSection.setNeedFloating("No");

        final ProductCodesSection productCodes = new ProductCodesSection();
        fnoSection.setProductCodes(productCodes);

        final EntitlementSection entitlementSection = new EntitlementSection();
        entitlementSection.setFncSection(fncSection);
        entitlementSection.setFnoSection(fnoSection);
        // A mutable list holding the single stub entitlement; each entry is written as one
        // Entitlement element inside the EntitlementList wrapper.
        this.entitlementSectionList = new ArrayList<>();
        entitlementSectionList.add(entitlementSection);

        // ElfSection, WindowsSection and MacSection start with all fields null, so each is written
        // as an empty element.
        this.elfSection = new ElfSection();

        final WindowsSection windowsSection = new WindowsSection();
        final MacSection macSection = new MacSection();
        this.versionInfoSection = new VersionInfoSection();
        versionInfoSection.setWindowsSection(windowsSection);
        versionInfoSection.setMacSection(macSection);

        this.onDemand = "Yes";
        this.linkName = "Dummy";
        this.needRegistration = "No";
    }

    // Returns the stored list itself, so entries added through it are written by
    // marshallToXmlFile.
    public List<EntitlementSection> getEntitlementSectionList() {
        return entitlementSectionList;
    }

    // All entries sit under one EntitlementList element; a null list leaves out the wrapper as
    // well.
    @XmlElementWrapper(name = "EntitlementList")
    @XmlElement(name = "Entitlement")
    public void setEntitlementSectionList(List<EntitlementSection> entitlementSectionList) {
        this.entitlementSectionList = entitlementSectionList;
    }

    public ElfSection getElfSection() {
        return elfSection;
    }

    @XmlElement(name = "ELF")
    public void setElfSection(ElfSection elfSection) {
        this.elfSection = elfSection;
    }

    public VersionInfoSection getVersionInfoSection() {
        return versionInfoSection;
    }

    @XmlElement(name = "VersionInfo")
    public void setVersionInfoSection(VersionInfoSection versionInfoSection) {
        this.versionInfoSection = versionInfoSection;
    }

    public String getOnDemand() {
        return onDemand;
    }

    @XmlElement(name = "OnDemand")
    public void setOnDemand(String onDemand) {
        this.onDemand = onDemand;
    }

    public String getLinkName() {
        return linkName;
    }

    @XmlElement(name = "LinkName")
    public void setLinkName(String linkName) {
        this.linkName = linkName;
    }

    public String getIconId() {
        return iconId;
    }

    @XmlElement(name = "IconID")
    public void setIconId(String iconId) {
        this.iconId = iconId;
    }

    public String getNeedRegistration() {
        return needRegistration;
    }

    @XmlElement(name = "NeedRegistration")
    public void setNeedRegistration(String needRegistration) {
        this.needRegistration = needRegistration;
    }

    public ParentLinkNameSection getParentLinkNameSection() {
        return parentLinkNameSection;
    }

    @XmlElement(name = "ParentLinkName")
    public void setParentLinkNameSection(ParentLinkNameSection parentLinkNameSection) {
        this.parentLinkNameSection = parentLinkNameSection;
    }

    public OptionalFeaturesSection getOptionalFeaturesSection() {
        return optionalFeaturesSection;
    }

    @XmlElement(name = "OptionalFeatures")
    public void setOptionalFeaturesSection(OptionalFeaturesSection optionalFeaturesSection) {
        this.optionalFeaturesSection = optionalFeaturesSection;
    }

    public String getUiName() {
        return uiName;
    }

    @XmlAttribute(name = "UIName")
    public void setUiName(String uiName) {
        this.uiName = uiName;
    }

    @Override
    public String toString() {
        return "ProductDefinitionFile{" +
                "uiName='" + uiName + '\'' +
                ", entitlementSectionList=" + entitlementSectionList +
                ", elfSection=" + elfSection +
                ", versionInfoSection=" + versionInfoSection +
                ", onDemand='" + onDemand + '\'' +
                ", linkName='" + linkName + '\'' +
                ", iconId='" + iconId + '\'' +
                ", needRegistration='" + needRegistration + '\'' +
                '}';
    }

    // Writes indented XML to fileName. A JAXBException is rethrown as an IllegalStateException, so
    // the caller can tell a failed write from a successful one.
    public void marshallToXmlFile(String fileName){
        try {
            File file = new File(fileName);
            // A new context is built on every call, from this class and the section types it
            // reaches through its annotated properties.
            JAXBContext jaxbContext = JAXBContext.newInstance(ProductDefinitionFile.class);

            Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
            jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);

            // Writes to the file at fileName, replacing any earlier content.
            jaxbMarshaller.marshal(this, file);

        } catch (JAXBException e) {
            throw new IllegalStateException("Could not write product definition file " + fileName, e);
        }
    }
}
