/*
 * Holds the five address fields that BillingAddress and ShippingAddress share. readJson fills them
 * from JSON, and the annotated getters write them to XML. Because readJson is package-private,
 * only code in this package, such as Address.getAddressFromJsonString, can fill an instance from
 * JSON. The id and addressId fields are neither read by readJson nor annotated as XML elements;
 * callers that store the address set them.
 */
package com.dratetro.fncservice.common.dto.responses;

import com.dratetro.fncservice.common.json.JSONHandler;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import org.json.simple.JSONObject;

/**
 * The fields a billing and a shipping address share; each is stored in its own table, where
 * ADDRESS_ID points to the address it belongs to.
 */
@XmlType
public abstract class PostalAddress {
    /**
     * Each key is used both by readJson to read the JSON and as the XML element name on its
     * getter.
     */
    public static final String ADDRESS_FIELD = "Address";
    public static final String CITY_FIELD = "City";
    public static final String COUNTRY_FIELD = "Country";
    public static final String STATE_FIELD = "State";
    public static final String ZIP_CODE_FIELD = "ZipCode";

    private Long id;
    private String address;
    private String city;
    private String country;
    private String state;
    private String zipCode;
    private Long addressId;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @XmlElement(name = ADDRESS_FIELD)
    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    @XmlElement(name = CITY_FIELD)
    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    @XmlElement(name = COUNTRY_FIELD)
    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    @XmlElement(name = STATE_FIELD)
    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    @XmlElement(name = ZIP_CODE_FIELD)
    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    /**
     * Reads {"Address", "City", "Country", "State", "ZipCode"}; a missing object leaves the fields
     * empty.
     */
    void readJson(JSONObject json) {
        // A null object, as when the key was absent in the parent, skips all five reads. Each
        // field then keeps its earlier value, which is null on a fresh instance.
        if (json != null) {
            JSONHandler jsonHandler = new JSONHandler();
            setAddress(jsonHandler.readStringField(json, ADDRESS_FIELD));
            setCity(jsonHandler.readStringField(json, CITY_FIELD));
            setCountry(jsonHandler.readStringField(json, COUNTRY_FIELD));
            setState(jsonHandler.readStringField(json, STATE_FIELD));
            setZipCode(jsonHandler.readStringField(json, ZIP_CODE_FIELD));
        }
    }

    public Long getAddressId() {
        return addressId;
    }

    public void setAddressId(Long addressId) {
        this.addressId = addressId;
    }
}
