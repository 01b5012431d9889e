/*
 * Stored and serializable record of one news item, mapped by OrmLite to the Actualite table with
 * the integer mId as primary key. Besides plain accessors, it formats its date with a pattern the
 * caller gives, upper-cases the site when it is set, and keeps a read flag in the row.
 */
package com.lanlevio.acticall.manager.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@DatabaseTable(tableName = "Actualite")
public class Actualite implements Serializable {

    /**
     * Serialized instances stay compatible with this class only while this value is unchanged.
     */
    private static final long serialVersionUID = -6554794975373152301L;

    /**
     * With id = true, the key comes from the caller and is not generated, so two items saved with
     * the same id address the same row.
     */
    @DatabaseField(columnName = "mId", index = true, id = true)
    private int mId;
    @DatabaseField(columnName = "mFiliale")
    private String mFiliale;
    @DatabaseField(columnName = "mSite")
    private String mSite;
    @DatabaseField(columnName = "mDate")
    private Date mDate;
    @DatabaseField(columnName = "mChapo")
    private String mChapo;
    @DatabaseField(columnName = "mContenu")
    private String mContenu;
    @DatabaseField(columnName = "mTitre")
    private String mTitre;
    @DatabaseField(columnName = "mImgSrc")
    private String mImgSrc;
    @DatabaseField(columnName = "mImgAlt")
    private String mImgAlt;
    /**
     * A new instance starts unread (false) until setRead changes it.
     */
    @DatabaseField(columnName = "mRead")
    private boolean mRead;

    public int getId() {
        return mId;
    }

    public String getFiliale() {
        return mFiliale;
    }

    public String getSite() {
        return mSite;
    }

    public Date getDate() {
        return mDate;
    }

    /**
     * A new formatter is built on each call, so no formatter state is shared between calls or
     * threads. The default locale decides month and day names, so a pattern such as "EEEE" gives
     * the weekday in the device language. An invalid pattern throws IllegalArgumentException.
     */
    public String getDateWithFormat(String format) {
        SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.getDefault());
        return formatter.format(mDate);
    }

    public String getChapo() {
        return mChapo;
    }

    public String getContenu() {
        return mContenu;
    }

    public String getTitre() {
        return mTitre;
    }

    public String getImgSrc() {
        return mImgSrc;
    }

    public String getImgAlt() {
        return mImgAlt;
    }

    public void setId(int mId) {
        this.mId = mId;
    }

    public void setFiliale(String mFiliale) {
        this.mFiliale = mFiliale;
    }

    public void setSite(String mSite) {
        // The value is stored upper-cased in the default locale, so "nord" becomes "NORD"; under a
        // Turkish locale, "i" becomes a dotted capital I. A null argument throws
        // NullPointerException.
        this.mSite = mSite.toUpperCase(Locale.getDefault());
    }

    public void setDate(Date mDate) {
        this.mDate = mDate;
    }

    public void setChapo(String mChapo) {
        this.mChapo = mChapo;
    }

    public void setContenu(String mContenu) {
        this.mContenu = mContenu;
    }

    public void setTitre(String mTitre) {
        this.mTitre = mTitre;
    }

    public void setImgSrc(String mImgSrc) {
        this.mImgSrc = mImgSrc;
    }

    public void setImgAlt(String mImgAlt) {
        this.mImgAlt = mImgAlt;
    }

    public boolean isRead() {
        return mRead;
    }

    public void setRead(boolean mRead) {
        this.mRead = mRead;
    }
}
