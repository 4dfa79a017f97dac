package com.dratetro.fncservice.dao.entitie;

/**
 * One row of ACCOUNT.USER_AGENT: the versions the cloud supports for one client application. NAME
 * is the application name, VALUE the stored form such as "Name/1:0,2:*".
 */
public class UserAgentEntity {

    private Long id;

    private String name;

    private String value;

    public UserAgentEntity() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
