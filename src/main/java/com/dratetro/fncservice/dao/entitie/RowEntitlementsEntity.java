package com.dratetro.fncservice.dao.entitie;

/**
 * One row of ACCOUNT.ROW_ENTITLEMENTS: a raw upstream response kept as text. The key is stored in
 * the NAME column (for example "MARKETPLACE_SUBSCRIPTIONS"), the response in VALUE.
 */
public class RowEntitlementsEntity {

    private Long id;

    private String key;

    private String value;

    private Long accountId;

    public RowEntitlementsEntity() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Long getAccountId() {
        return accountId;
    }

    public void setAccountId(Long accountId) {
        this.accountId = accountId;
    }
}
