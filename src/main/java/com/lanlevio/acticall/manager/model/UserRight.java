package com.lanlevio.acticall.manager.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One site the connected employee has rights on, stored in the UserRight table. The database
 * generates id.
 */
@DatabaseTable(tableName = "UserRight")
public class UserRight {

    @DatabaseField(columnName = "id", generatedId = true)
    private int mId;
    @DatabaseField(columnName = "site")
    private String mSite;

    public String getSite() {
        return mSite;
    }

    public void setSite(String site) {
        this.mSite = site;
    }
}
