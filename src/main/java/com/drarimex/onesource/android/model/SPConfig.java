/*
 * Read-only holder for a login, a password and a URL-match string; nothing here assigns the
 * fields, so they stay null unless filled by field access.
 */
package com.drarimex.onesource.android.model;

public class SPConfig {

    private String login;
    private String password;
    private String urlContains;

    public String getLogin() {
        return login;
    }

    public String getPassword() {
        return password;
    }

    public String getUrlContains() {
        return urlContains;
    }
}
