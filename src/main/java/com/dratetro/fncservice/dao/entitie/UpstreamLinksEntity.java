package com.dratetro.fncservice.dao.entitie;

/**
 * One row of ACCOUNT.UPSTREAM_LINKS: a service link from the cloud's endpoints list, stored under
 * its service name (for example "avid:services"). The address may be a URI template.
 */
public class UpstreamLinksEntity {

    private Long id;

    private String serviceName;

    private String address;

    public UpstreamLinksEntity() {
    }

    /**
     * Leaves the id null; the row gets it when stored.
     */
    public UpstreamLinksEntity(String serviceName, String address) {
        this.serviceName = serviceName;
        this.address = address;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
