/*
 * Holds one planning task as an ORMLite row with year, week, date, start and end hours, task text
 * and duration. The setters fill a row and the getters read it back. Both getDate(String) and
 * getCalendar work from the stored date, so it must be set before either is called.
 */
package com.lanlevio.acticall.manager.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * One task of the employee's planning on a day, stored in the Planning table. The database
 * generates id.
 */
@DatabaseTable(tableName = "Planning")
public class Planning {

    /**
     * Stays zero until the row is created, when ORMLite fills it with the value the database
     * generated.
     */
    @DatabaseField(columnName = "id", generatedId = true)
    private int mId;
    @DatabaseField(columnName = "annee")
    private String mAnnee;
    @DatabaseField(columnName = "semaine")
    private String mSemaine;
    @DatabaseField(columnName = "date")
    private Date mDate;
    @DatabaseField(columnName = "heureDebut")
    private String mHeureDebut;
    @DatabaseField(columnName = "heureFin")
    private String mHeureFin;
    @DatabaseField(columnName = "tache")
    private String mTache;
    @DatabaseField(columnName = "duration")
    private int mDuration;

    public Date getDate() {
        return mDate;
    }

    /**
     * The date formatted with the device locale.
     */
    public String getDate(String format) {
        // Builds a new formatter from the caller's pattern on each call. A null date makes format
        // throw, and an invalid pattern makes the constructor throw IllegalArgumentException; a
        // pattern such as "EEEE" gives the day name in the device language.
        SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.getDefault());
        return formatter.format(mDate);
    }

    /**
     * A new Calendar set to the date.
     */
    public Calendar getCalendar() {
        // Each call returns its own Calendar in the default time zone, so a caller can move it
        // without changing the stored date.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(mDate);
        return calendar;
    }

    public String getHeureDebut() {
        return mHeureDebut;
    }

    public String getHeureFin() {
        return mHeureFin;
    }

    public String getTache() {
        return mTache;
    }

    public void setAnnee(String annee) {
        this.mAnnee = annee;
    }

    public void setSemaine(String semaine) {
        this.mSemaine = semaine;
    }

    public void setDate(Date date) {
        this.mDate = date;
    }

    public void setHeureDebut(String heureDebut) {
        this.mHeureDebut = heureDebut;
    }

    public void setHeureFin(String heureFin) {
        this.mHeureFin = heureFin;
    }

    public void setTache(String tache) {
        this.mTache = tache;
    }

    public void setDuration(int duration) {
        this.mDuration = duration;
    }
}
