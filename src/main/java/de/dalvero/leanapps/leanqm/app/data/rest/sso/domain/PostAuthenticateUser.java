/*
 * The private constructor leaves with as the only way to build one. The final fields have no
 * getters, so nothing in this class reads them back after construction.
 */
package de.dalvero.leanapps.leanqm.app.data.rest.sso.domain;

/**
 * Body of the SSO login request.
 */
@SuppressWarnings("unused")
public class PostAuthenticateUser {
    private final String username;
    private final String password;

    private PostAuthenticateUser(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public static PostAuthenticateUser with(String username, String password) {
        return new PostAuthenticateUser(username, password);
    }
}
