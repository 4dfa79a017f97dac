package com.dratetro.fncservice.dao.entitie;

/**
 * One row of ACCOUNT.PURCHASED_PLUGINS. The SKU is unique in the table, and ACCOUNT_ID links the
 * plugin to its account.
 */
public class PurchasedPluginsEntity {

    private String sku;

    private String productName;

    private Long accountId;

    public PurchasedPluginsEntity() {
    }

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public Long getAccountId() {
        return accountId;
    }

    public void setAccountId(Long accountId) {
        this.accountId = accountId;
    }
}
