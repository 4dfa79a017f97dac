/*
 * Holds a subscription's product license, which is the only stored property. No annotation here
 * fixes its element name.
 */
package com.dratetro.fncservice.common.dto.responses;

public class MyAvidSubscription {
    public static final String DOWNLOADS_FIELD = "Downloads";
    public static final String PRODUCT_LICENSE_FIELD = "ProductLicense";

    private MyAvidProductLicense productLicense;


    public MyAvidProductLicense getProductLicense() {
        return productLicense;
    }

    public void setProductLicense(MyAvidProductLicense productLicense) {
        this.productLicense = productLicense;
    }
}
