/*
 * Keeps one process-wide handle to a prebuilt SQLite area database. init copies the bundled raw
 * resource into the app's files directory the first time, then opens the file. getInstance returns
 * the holder, getDatabase reopens the handle if it was closed, and release closes it and clears
 * the holder. init must run before getInstance, getDatabase or release, because they read the
 * static field without a check.
 */
package com.ld.order.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.ld.order.R;
import com.ld.order.log.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AreaDatabase {
    private static final Logger LOG = Logger.forClass(AreaDatabase.class);

    /**
     * Null until init runs and again after release, so getInstance returns null outside that
     * window.
     */
    private static AreaDatabase instance;

    private final int BUFFER_SIZE = 8192;

    private Context context;
    private File dbFile;
    private SQLiteDatabase database;

    private AreaDatabase(Context context) {
        this.context = context;
        // The file name is fixed, so the copy happens once and later runs reuse the file already
        // in the files directory.
        dbFile = new File(this.context.getFilesDir(), "diqu.db");
    }

    public static void init(Context context) {
        instance = new AreaDatabase(context);
        // Copying must come before opening, because openOrCreateDatabase would create an empty
        // file and the exists() check would then skip the copy.
        instance.copyDatabaseIfNeeded();
        instance.openDatabase();
    }

    public static void release() {
        instance.closeDatabase();
        instance = null;
    }

    public static AreaDatabase getInstance() {
        return instance;
    }

    public SQLiteDatabase getDatabase() {
        // Needs openDatabase to have run once already, since database is null before init.
        if (!database.isOpen()) {
            openDatabase();
        }
        return database;
    }

    private void openDatabase() {
        database = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
    }

    private void closeDatabase() {
        if (database.isOpen()) {
            database.close();
        }
    }

    private void copyDatabaseIfNeeded() {
        try {
            // The copy runs only when the file is absent, and an existing file is left as it is.
            if (!dbFile.exists()) {
                InputStream is = this.context.getResources().openRawResource(R.raw.diqu);
                FileOutputStream fos = new FileOutputStream(dbFile);
                byte[] buffer = new byte[BUFFER_SIZE];
                int count = 0;
                // The data is copied in 8192-byte chunks until read reports no more bytes (-1 at
                // end of stream).
                while ((count = is.read(buffer)) > 0) {
                    fos.write(buffer, 0, count);
                    fos.flush();
                }
                fos.close();
                is.close();
            }
        } catch (FileNotFoundException e) {
            // Errors are logged and not rethrown, so init still goes on to open whatever file is
            // there.
            LOG.error(e);
        } catch (IOException e) {
            LOG.error(e);
        }
    }
}
