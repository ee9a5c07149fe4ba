/*
 * Read-only user data returned by the SSO login call: user name, name, last name and user id.
 */
package de.dalvero.leanapps.leanqm.app.data.rest.sso.domain;

public class LeanAppsUser {
    private String userName;
    private String lastName;
    private String name;
    private String userId;

    public String getUserName() {
        return userName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getName() {
        return name;
    }

    public String getUserId() {
        return userId;
    }

}
