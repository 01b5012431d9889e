/*
 * Opens the app's SQLite database through OrmLite and defines its schema. On first creation it
 * builds one table for each of six model classes. When the version rises, it empties the video and
 * news tables and leaves every schema as it is.
 */
package com.lanlevio.acticall.manager.databases;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.lanlevio.acticall.manager.model.Actualite;
import com.lanlevio.acticall.manager.model.Authentification;
import com.lanlevio.acticall.manager.model.Planning;
import com.lanlevio.acticall.manager.model.User;
import com.lanlevio.acticall.manager.model.UserRight;
import com.lanlevio.acticall.manager.model.Videos;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
    private static final String DB_NAME = "acticall.sqlite";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases, passing the
     * old and new values.
     */
    private static final int DB_VERSION = 3;

    public DatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        // Tables are created in this order. A failure on any one skips the rest, and the error is
        // rethrown unchecked because onCreate cannot declare SQLException.
        try {
            TableUtils.createTable(connectionSource, Authentification.class);
            TableUtils.createTable(connectionSource, Actualite.class);
            TableUtils.createTable(connectionSource, Planning.class);
            TableUtils.createTable(connectionSource, Videos.class);
            TableUtils.createTable(connectionSource, User.class);
            TableUtils.createTable(connectionSource, UserRight.class);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            // Only the rows of Videos and Actualite are deleted. Table structures stay unchanged
            // and the other four tables keep their data. Errors are printed and swallowed, so the
            // upgrade still finishes.
            TableUtils.clearTable(connectionSource, Videos.class);
            TableUtils.clearTable(connectionSource, Actualite.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void close() {
        super.close();
    }
}
