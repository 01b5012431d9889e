/*
 * Holds the connected employee as an ORMLite row with civility, surname, first name and function,
 * all filled through the setters. Only the id, surname and first name can be read back.
 */
package com.lanlevio.acticall.manager.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The connected employee, stored in the User table. The id is the employee's id from the server.
 */
@DatabaseTable(tableName = "User")
public class User {

    /**
     * Declared as id rather than generatedId, so the database assigns nothing: setId must be
     * called before the row is saved, and two users with the same id are the same row.
     */
    @DatabaseField(columnName = "id", id = true)
    private int mId;
    @DatabaseField(columnName = "civilite")
    private String mCivilite;
    @DatabaseField(columnName = "nom")
    private String mNom;
    @DatabaseField(columnName = "prenom")
    private String mPrenom;
    @DatabaseField(columnName = "fonction")
    private String mFonction;

    public int getId() {
        return mId;
    }

    public String getNom() {
        return mNom;
    }

    public String getPrenom() {
        return mPrenom;
    }

    public void setId(int id) {
        this.mId = id;
    }

    public void setCivilite(String civilite) {
        this.mCivilite = civilite;
    }

    public void setNom(String nom) {
        this.mNom = nom;
    }

    public void setPrenom(String prenom) {
        this.mPrenom = prenom;
    }

    public void setFonction(String fonction) {
        this.mFonction = fonction;
    }
}
