/*
 * Read-only client id and user id returned by the SSO validate call.
 */
package de.dalvero.leanapps.leanqm.app.data.rest.sso.domain;

public class LeanAppsUserDetails {
    private String clientId;
    private String userId;

    public String getClientId() {
        return clientId;
    }

    public String getUserId() {
        return userId;
    }
}
