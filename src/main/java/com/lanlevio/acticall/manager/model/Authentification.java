/*
 * OrmLite-mapped row that holds an authentication token and a cookie string. The database assigns
 * the integer id on insert, so new instances can be saved without setting it, and no accessor
 * exposes that id.
 */
package com.lanlevio.acticall.manager.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "Authentification")
public class Authentification {

    @DatabaseField(columnName = "id", generatedId = true)
    private int id;
    @DatabaseField(columnName = "mToken")
    private String mToken;
    @DatabaseField(columnName = "cookie")
    private String cookie;

    public String getToken() {
        return mToken;
    }

    public void setToken(String mToken) {
        this.mToken = mToken;
    }

    public String getCookie() {
        return cookie;
    }

    public void setCookie(String cookie) {
        this.cookie = cookie;
    }
}
