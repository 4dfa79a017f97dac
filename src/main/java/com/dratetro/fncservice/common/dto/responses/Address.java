/*
 * Turns the account service's JSON answer into an Address and writes it out as XML through JAXB.
 * getAddressFromJsonString fills an Address from JSON: it reads the string fields through
 * JSONHandler, turns the three flags into Booleans, and hands the nested billing and shipping
 * objects to PostalAddress.readJson. The id and accountId fields are not read from JSON and stay
 * null until a caller sets them. Each *_FIELD constant serves both as the JSON key that is read
 * and as the XML element name that is written, so changing one constant changes both formats.
 */
package com.dratetro.fncservice.common.dto.responses;

import com.dratetro.fncservice.common.json.JSONHandler;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * The user's details from the cloud account service (principals/{identity id}), with one billing
 * and one shipping address; stored in ACCOUNT.ADDRESS. The email is the one the account is kept
 * under.
 */
@XmlRootElement(name = "Address")
public class Address {
    /**
     * Only this key is looked up at the top level; every other key below is looked up inside the
     * object it holds.
     */
    public static final String RESPONSE_FIELD = "response";
    public static final String FIRST_NAME_FIELD = "FirstName";
    public static final String LAST_NAME_FIELD = "LastName";
    public static final String PHONE_FIELD = "Phone";
    public static final String TITLE_FIELD = "Title";
    public static final String COMPANY_FIELD = "Company";
    public static final String EMAIL_FIELD = "Email";
    public static final String IS_FEDERATED_ACCOUNT_FIELD = "IsFederatedAccount";
    public static final String IS_PERSON_ACCOUNT_FIELD = "IsPersonAccount";
    public static final String IS_PRO_TOOLS_FIRST_USER_FIELD = "IsProToolsFirstUser";
    public static final String BILLING_ADDRESS_FIELD = "BillingAddress";
    public static final String SHIPPING_ADDRESS_FIELD = "ShippingAddress";

    private Long id;
    private String firstName;
    private String lastName;
    private String phone;
    private String title;
    private String company;
    private String userEmail;
    private Boolean federatedAccount;
    private Boolean personAccount;
    private Boolean proToolsFirstUser;
    private Long accountId;
    private BillingAddress billingAddress;
    private ShippingAddress shippingAddress;

    /**
     * Reads {"response":{"FirstName", "LastName", "Phone", "Title", "Company", "Email",
     * "IsFederatedAccount", "IsPersonAccount", "IsProToolsFirstUser", "BillingAddress":{"Address",
     * "City", "Country", "State", "ZipCode"}, "ShippingAddress":{the same}}}. The three flags are
     * true only for true or "true". The billing and shipping addresses are always set, empty when
     * their object is missing, because storing the address stores both. Text that is not JSON
     * throws ParseException.
     */
    public static Address getAddressFromJsonString(String jsonString) throws Exception {
        JSONHandler jsonHandler = new JSONHandler();
        // The text must parse to a JSON object that holds an object under "response"; a top-level
        // array, or a string under "response", fails one of these casts with ClassCastException.
        JSONObject json = (JSONObject) new JSONParser().parse(jsonString);
        JSONObject response = (JSONObject) json.get(RESPONSE_FIELD);

        Address address = new Address();
        address.setFirstName(jsonHandler.readStringField(response, FIRST_NAME_FIELD));
        address.setLastName(jsonHandler.readStringField(response, LAST_NAME_FIELD));
        address.setPhone(jsonHandler.readStringField(response, PHONE_FIELD));
        address.setTitle(jsonHandler.readStringField(response, TITLE_FIELD));
        address.setCompany(jsonHandler.readStringField(response, COMPANY_FIELD));
        address.setUserEmail(jsonHandler.readStringField(response, EMAIL_FIELD));
        // String.valueOf turns a missing key (null) into the text "null", which Boolean.valueOf
        // reads as false, so after parsing a flag is never null: absent gives false, and "TRUE"
        // gives true because the comparison ignores case.
        address.setFederatedAccount(Boolean.valueOf(String.valueOf(response.get(IS_FEDERATED_ACCOUNT_FIELD))));
        address.setPersonAccount(Boolean.valueOf(String.valueOf(response.get(IS_PERSON_ACCOUNT_FIELD))));
        address.setProToolsFirstUser(Boolean.valueOf(String.valueOf(response.get(IS_PRO_TOOLS_FIRST_USER_FIELD))));

        BillingAddress billingAddress = new BillingAddress();
        // The cast accepts only an object or an absent key; a string or an array under
        // "BillingAddress" throws ClassCastException before readJson runs.
        billingAddress.readJson((JSONObject) response.get(BILLING_ADDRESS_FIELD));
        address.setBillingAddress(billingAddress);

        ShippingAddress shippingAddress = new ShippingAddress();
        // The same cast rule as for the billing address applies under "ShippingAddress".
        shippingAddress.readJson((JSONObject) response.get(SHIPPING_ADDRESS_FIELD));
        address.setShippingAddress(shippingAddress);

        return address;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @XmlElement(name = FIRST_NAME_FIELD)
    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    @XmlElement(name = LAST_NAME_FIELD)
    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    @XmlElement(name = PHONE_FIELD)
    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    @XmlElement(name = TITLE_FIELD)
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @XmlElement(name = COMPANY_FIELD)
    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    @XmlElement(name = EMAIL_FIELD)
    public String getUserEmail() {
        return userEmail;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }

    /**
     * The Boolean wrapper can hold null when a caller builds the Address by hand;
     * getAddressFromJsonString always stores true or false.
     */
    @XmlElement(name = IS_FEDERATED_ACCOUNT_FIELD)
    public Boolean isFederatedAccount() {
        return federatedAccount;
    }

    public void setFederatedAccount(Boolean federatedAccount) {
        this.federatedAccount = federatedAccount;
    }

    @XmlElement(name = IS_PERSON_ACCOUNT_FIELD)
    public Boolean isPersonAccount() {
        return personAccount;
    }

    public void setPersonAccount(Boolean personAccount) {
        this.personAccount = personAccount;
    }

    @XmlElement(name = IS_PRO_TOOLS_FIRST_USER_FIELD)
    public Boolean getProToolsFirstUser() {
        return proToolsFirstUser;
    }

    public void setProToolsFirstUser(Boolean proToolsFirstUser) {
        this.proToolsFirstUser = proToolsFirstUser;
    }

    public Long getAccountId() {
        return accountId;
    }

    public void setAccountId(Long accountId) {
        this.accountId = accountId;
    }

    /**
     * The nested element is written with the five element names that PostalAddress defines.
     */
    @XmlElement(name = BILLING_ADDRESS_FIELD)
    public BillingAddress getBillingAddress() {
        return billingAddress;
    }

    public void setBillingAddress(BillingAddress billingAddress) {
        this.billingAddress = billingAddress;
    }

    @XmlElement(name = SHIPPING_ADDRESS_FIELD)
    public ShippingAddress getShippingAddress() {
        return shippingAddress;
    }

    public void setShippingAddress(ShippingAddress shippingAddress) {
        this.shippingAddress = shippingAddress;
    }
}
