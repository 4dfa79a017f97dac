/*
 * Builds the notification object that describes the current products and the servers and versions
 * that go with them.
 */
package com.dratetro.fncservice.common.json;

import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class JsonProductListTool {
    /**
     * Makes one ProductForFncNotification for each element of allProductList, in iteration order,
     * and then takes the four server and version values from cachedJsonObject. The products come
     * from the list argument and not from cachedJsonObject.getProducts(), so the caller decides
     * which products appear. A null argument throws NullPointerException. An empty list gives an
     * empty Products collection that still carries the server and version values.
     */
    public FncNotification createFncNotification(List<JsonProduct> allProductList, Fnc cachedJsonObject) {
        FncNotification fncNotification = new FncNotification();
        FncNotificationCollection fncNotificationCollection = new FncNotificationCollection();

        Iterator<JsonProduct> jsonProductIterator = allProductList.iterator();

        while (jsonProductIterator.hasNext()) {
            JsonProduct jsonProduct = jsonProductIterator.next();
            ProductForFncNotification productForFncNotification = new ProductForFncNotification();

            // Copies ten fields one by one. A field added to JsonProduct reaches the notification
            // only if it is also added here and to ProductForFncNotification.
            productForFncNotification.setProductCode(jsonProduct.getProductCode());
            productForFncNotification.setFncVersion(jsonProduct.getFncVersion());
            productForFncNotification.setFncVersionDisplayName(jsonProduct.getFncVersionDisplayName());
            productForFncNotification.setAlwaysRefreshable(jsonProduct.isAlwaysRefreshable());
            productForFncNotification.setCategory(jsonProduct.getCategory());
            productForFncNotification.setEntitlementId(jsonProduct.getEntitlementID());
            productForFncNotification.setAutoInstall(jsonProduct.isAutoInstall());
            productForFncNotification.setAutoUpdate(jsonProduct.isAutoUpdate());
            productForFncNotification.setProductName(jsonProduct.getProductName());
            productForFncNotification.setDependedProductLine(jsonProduct.getDependedProductLine());

            fncNotificationCollection.addProductForFncNotificationToCollection(productForFncNotification);
        }

        // The interval, the fail interval and jsonUpdateServer of the cached Fnc are not copied
        // into the notification.
        fncNotification.setFncNotificationCollection(fncNotificationCollection);
        fncNotification.setAvidEntitlementsServer(cachedJsonObject.getAvidEntitlementsServer());
        fncNotification.setFncServer(cachedJsonObject.getFncServer());
        fncNotification.setVersion(cachedJsonObject.getVersion());
        fncNotification.setDbVersion(cachedJsonObject.getDbVersion());

        return fncNotification;
    }
}
