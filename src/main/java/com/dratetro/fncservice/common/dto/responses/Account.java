/*
 * Account record with identity, login and profile fields, plus collections of entitlements,
 * tokens, addresses, purchased plugins and B2B entitlements, bound to XML under a Notification
 * root. Most collection setters and adders copy the account's current id into each child as its
 * account id, so setId should run before children are attached. Changing the id later does not
 * update children already held. Token lookup by name falls back to a placeholder token instead of
 * null.
 */
package com.dratetro.fncservice.common.dto.responses;

import com.dratetro.fncservice.common.dto.responses.b2b.B2BEntitlement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "Notification")
public class Account {

    /* Fields names in database table */
    public static final String ID_DB_FIELD = "ID";
    public static final String EMAIL_DB_FIELD = "EMAIL";
    public static final String PASSWORD_DB_FIELD = "PASSWORD";
    public static final String AUTHENTICATED_DB_FIELD = "AUTHENTICATED";
    public static final String CLOUDINFO_DB_FIELD = "cloud_info";
    public static final String AVATAR_FIELD = "avatar_info";

    /**
     * Copied into entitlements, addresses and plugins when they are attached; tokens and B2B
     * entitlements are never stamped with it.
     */
    private Long id;
    private String email;
    private String password;
    private Boolean authenticated;
    private String cloudInfo;
    private String avatar;

    /**
     * All collections start empty rather than null.
     */
    private Collection<Entitlement> entitlementCollection = new ArrayList<Entitlement>();
    private Collection<Token> tokenCollection = new ArrayList<Token>();
    private Collection<Address> addressCollection = new ArrayList<Address>();
    private Collection<PurchasePlugin> purchasePluginCollection = new ArrayList<PurchasePlugin>();
    private Collection<B2BEntitlement> b2BEntitlementCollection = new ArrayList<B2BEntitlement>();

    public Account() {
    }

    /**
     * Leaves every collection empty; children added afterwards are stamped with this id.
     */
    public Account(Long id, String email, String password, Boolean authenticated, String cloudInfo,
                   String avatar) {
        this.id = id;
        this.email = email;
        this.password = password;
        this.authenticated = authenticated;
        this.cloudInfo = cloudInfo;
        this.avatar = avatar;
    }

    /**
     * Builds a new placeholder on each call, named avidAccessToken with value "0" and no account
     * id or times, so a caller changing it does not affect other callers.
     */
    public static Token getNullToken() {
        Token nullToken = new Token();
        nullToken.setName("avidAccessToken");
        nullToken.setValue("0");
        nullToken.setAccountId(null);
        nullToken.setCreatedTime(null);
        nullToken.setExpiredTime(null);
        return nullToken;
    }

    @XmlElement(name = "Id")
    public Long getId() {
        return id;
    }

    /**
     * Only replaces the field; children already held keep whatever account id they were stamped
     * with.
     */
    public void setId(Long id) {
        this.id = id;
    }

    @XmlElement(name = "Email")
    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @XmlElement(name = "IsAuthenticated")
    public Boolean isAuthenticated() {
        return authenticated;
    }

    public void setAuthenticated(Boolean isauthenticated) {
        this.authenticated = isauthenticated;
    }

    @XmlElement(name = "CloudInfo")
    public String getCloudInfo() {
        return cloudInfo;
    }

    public void setCloudInfo(String cloudInfo) {
        this.cloudInfo = cloudInfo;
    }

    @XmlElement(name = "Avatar")
    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public Collection<Entitlement> getEntitlementCollection() {
        return entitlementCollection;
    }

    /**
     * Stamps the given entitlements with this id, changing the caller's objects, then appends them
     * to the existing collection.
     */
    public void addEntitlementCollection(Collection<Entitlement> entitlementCollection) {
        for (Entitlement entitlement : entitlementCollection) {
            entitlement.setAccountId(id);
        }

        this.entitlementCollection.addAll(entitlementCollection);
    }

    /**
     * Unlike addEntitlementCollection, this keeps the given collection itself as the field, so
     * later changes through either reference are shared; a null argument throws
     * NullPointerException in the loop.
     */
    public void setEntitlementCollection(Collection<Entitlement> entitlementCollection) {
        for (Entitlement entitlement : entitlementCollection) {
            entitlement.setAccountId(id);
        }

        this.entitlementCollection = entitlementCollection;
    }

    public Collection<Address> getAddressCollection() {
        return addressCollection;
    }

    public void setAddressCollection(Collection<Address> addressCollection) {
        for (Address address : addressCollection) {
            address.setAccountId(id);
        }

        this.addressCollection = addressCollection;
    }

    public void addAddressToAddressCollection(Address address) {
        address.setAccountId(id);
        if (addressCollection == null) {
            addressCollection = new ArrayList<Address>();
        }
        addressCollection.add(address);
    }

    public Collection<Token> getTokenCollection() {
        return tokenCollection;
    }

    /**
     * Stores the collection as given, with no stamping and null allowed; a null collection makes
     * addToken and getTokenByName throw NullPointerException.
     */
    public void setTokenCollection(Collection<Token> tokenCollection) {
        this.tokenCollection = tokenCollection;
    }

    public void addToken(Token token) {
        tokenCollection.add(token);
    }

    /**
     * Linear search that returns the first token whose name equals the argument. With no match it
     * returns getNullToken, so asking for "refresh" with none held yields a token named
     * avidAccessToken with value "0", never null.
     */
    public Token getTokenByName(String name) {
        Iterator<Token> tokenIterator = tokenCollection.iterator();
        while (tokenIterator.hasNext()) {
            Token token = tokenIterator.next();
            if (token.getName().equals(name)) return token;
        }

        return (getNullToken());
    }

    public Collection<PurchasePlugin> getPurchasePluginCollection() {
        return purchasePluginCollection;
    }

    public void setPurchasePluginCollection(Collection<PurchasePlugin> purchasePluginCollection) {
        for (PurchasePlugin purchasePlugin : purchasePluginCollection) {
            purchasePlugin.setAccountId(id);
        }

        this.purchasePluginCollection = purchasePluginCollection;
    }

    public Collection<B2BEntitlement> getB2BEntitlementCollection() {
        return b2BEntitlementCollection;
    }

    public void setB2BEntitlementCollection(Collection<B2BEntitlement> b2BEntitlementCollection) {
        this.b2BEntitlementCollection = b2BEntitlementCollection;
    }

}
