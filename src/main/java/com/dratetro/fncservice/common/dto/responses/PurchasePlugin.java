/*
 * Represents one purchased plugin by product name, SKU and account id. It also builds a collection
 * of these from JSON text whose top-level object holds a response array. The static parser walks
 * that array in order and creates one instance per element, filling only the name and the SKU.
 */
package com.dratetro.fncservice.common.dto.responses;

import com.dratetro.fncservice.common.json.JSONHandler;

import java.util.ArrayList;
import java.util.Collection;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

@XmlType
public class PurchasePlugin {
    private String productName;
    private String sku;
    /**
     * The parser never sets this, so parsed instances keep a null account id.
     */
    private Long accountId;

    @XmlElement(name = "ProductName")
    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    @XmlElement(name = "Sku")
    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public Long getAccountId() {
        return accountId;
    }

    public void setAccountId(Long accountId) {
        this.accountId = accountId;
    }


    /**
     * Parses JSON text, not XML. The root must be an object and response must be an array, or the
     * casts throw a ClassCastException. A missing response key gives null and then a
     * NullPointerException at size(). Malformed text raises the parser's ParseException.
     */
    public static Collection<PurchasePlugin> getPurchasedPluginsFromXml(String jsonString) throws Exception {

        JSONParser parser = new JSONParser();

        JSONHandler jsonHandler = new JSONHandler();

        Collection<PurchasePlugin> purchasePluginCollection = new ArrayList<PurchasePlugin>();

        JSONObject json = (JSONObject) parser.parse(jsonString);
        JSONArray responseJson = (JSONArray) json.get("response");

        for (int i = 0; i < responseJson.size(); i++) {
            new PurchasePlugin();
            JSONObject jsonObj = (JSONObject) responseJson.get(i);
            jsonHandler.readStringField(jsonObj, "AvidProductType");
            jsonHandler.readStringField(jsonObj, "Quantity");
            JSONObject productJsonObj = (JSONObject) jsonObj.get("Product");
            jsonHandler.readStringField(productJsonObj, "AssetId");
            jsonHandler.readStringField(productJsonObj, "ProductLine");
            jsonHandler.readStringField(jsonObj, "CreatedById");
            jsonHandler.readStringField(jsonObj, "ProductName");
            String SKU = jsonHandler.readStringField(jsonObj, "SKU");

            jsonHandler.readStringField(jsonObj, "Id");
            JSONHandler.readDateFieldSimpleFormat(jsonObj, "CreatedDate");

            // The product name comes from the element's Name field. For an element with Name X and
            // SKU Y, the result holds productName X and sku Y.
            String name = jsonHandler.readStringField(jsonObj, "Name");

            JSONObject orderJsonObj = (JSONObject) jsonObj.get("Order");
            jsonHandler.readStringField(orderJsonObj, "orderStatus");
            jsonHandler.readStringField(orderJsonObj, "ContactId");
            jsonHandler.readStringField(jsonObj, "ProductType");
            jsonHandler.readStringField(jsonObj, "OrderItemStatus");

            PurchasePlugin purchasedPlugin = new PurchasePlugin();
            purchasedPlugin.setProductName(name);
            purchasedPlugin.setSku(SKU);
            purchasePluginCollection.add(purchasedPlugin);
        }

        // The result keeps the array's order, and an empty response array yields an empty
        // collection.
        return purchasePluginCollection;
    }
}
