/*
 * JAXB-bound value holding a login mail, an authentication mail and an authenticated flag,
 * serialized under the root element my_avid_accounts. Because the access type is NONE, only the
 * three annotated fields are bound, and the getters and setters play no part in XML. equals,
 * hashCode and toString all cover those same three fields.
 */
package com.dratetro.fncservice.common;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "my_avid_accounts")
@XmlAccessorType(XmlAccessType.NONE)
public class MyAvidAccount {
    public static final String ROOT_ELEMENT_NAME = "my_avid_accounts";

    @XmlElement(name = "loginMail")
    private String loginMail;

    @XmlElement(name = "authenticationMail")
    private String authenticationMail;

    /**
     * If the isAuthenticated element is missing during unmarshalling, the field keeps its default
     * of false.
     */
    @XmlElement(name = "isAuthenticated")
    private boolean isAuthenticated;

    /**
     * JAXB needs this no-arg constructor to create instances when unmarshalling; both mails then
     * start null and the flag false.
     */
    public MyAvidAccount() {
    }

    public MyAvidAccount(String loginMail, String authenticationMail, boolean isAuthenticated) {
        this.loginMail = loginMail;
        this.authenticationMail = authenticationMail;
        this.isAuthenticated = isAuthenticated;
    }

    public String getLoginMail() {
        return loginMail;
    }

    public void setLoginMail(String loginMail) {
        this.loginMail = loginMail;
    }

    public String getAuthenticationMail() {
        return authenticationMail;
    }

    public void setAuthenticationMail(String authenticationMail) {
        this.authenticationMail = authenticationMail;
    }

    public boolean isAuthenticated() {
        return isAuthenticated;
    }

    public void setAuthenticated(boolean isAuthenticated) {
        this.isAuthenticated = isAuthenticated;
    }

    @Override
    public boolean equals(Object o) {
        if(this == o) return true;
        if(o == null || getClass() != o.getClass()) return false;

        MyAvidAccount myAvidAccount = (MyAvidAccount)o;

        // Two null mails count as equal, while a null on only one side makes the objects differ;
        // authenticationMail below follows the same rule.
        if(loginMail != null ? !loginMail.equals(myAvidAccount.loginMail) : myAvidAccount.loginMail != null)
            return false;

       if(authenticationMail != null ? !authenticationMail.equals(myAvidAccount.authenticationMail) : myAvidAccount.authenticationMail != null)
                return false;

        if(isAuthenticated != myAvidAccount.isAuthenticated)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Example: both mails null and isAuthenticated true gives 31 + 0 = 31, then 31 * 31 + 0 =
        // 961, then 961 * 31 + 1 = 29792.
        int result = 31 + (loginMail != null ? loginMail.hashCode() : 0);
        result = 31 * result + (authenticationMail != null ? authenticationMail.hashCode() : 0);
        result = 31 * result + (isAuthenticated ? 1 : 0);

        return result;
    }

    @Override
    public String toString() {
        return "MyAvidAccount{" +
                "loginMail=" + loginMail +
                ", authenticationMail=" + authenticationMail +
                ", isAuthenticated=" + isAuthenticated + '}';
    }
}
