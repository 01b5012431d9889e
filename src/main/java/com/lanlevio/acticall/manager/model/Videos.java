package com.lanlevio.acticall.manager.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Video stored in the Videos table. The id is the YouTube video id, and it is the primary key.
 * Serializable because it is passed to YoutubeActivity in the "videos" extra.
 */
@DatabaseTable(tableName = "Videos")
public class Videos implements Serializable {

    private static final long serialVersionUID = 1L;

    @DatabaseField(columnName = "id", id = true)
    private String mId;
    @DatabaseField(columnName = "title")
    private String mTitle;
    @DatabaseField(columnName = "description")
    private String mDescription;
    @DatabaseField(columnName = "keywords")
    private String mKeywords;
    @DatabaseField(columnName = "datePublication")
    private Date mDatePublication;
    @DatabaseField(columnName = "thumbnail")
    private String mThumbnail;
    @DatabaseField(columnName = "url")
    private String mUrl;
    /**
     * New videos start unread, because a boolean field defaults to false.
     */
    @DatabaseField(columnName = "read")
    private boolean mRead;

    public String getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getKeywords() {
        return mKeywords;
    }

    /**
     * The publication date formatted with the device locale.
     */
    public String getDateWithFormat(String format) {
        SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.getDefault());
        return formatter.format(mDatePublication);
    }

    public String getThumbnail() {
        return mThumbnail;
    }

    public void setId(String id) {
        this.mId = id;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public void setDescription(String description) {
        this.mDescription = description;
    }

    public void setKeywords(String keywords) {
        this.mKeywords = keywords;
    }

    public void setDatePublication(Date datePublication) {
        this.mDatePublication = datePublication;
    }

    public void setThumbnail(String thumbnail) {
        this.mThumbnail = thumbnail;
    }

    public void setUrl(String url) {
        this.mUrl = url;
    }
}
