/*
 * Wraps SQLiteOpenHelper with one-call helpers for statements, inserts and queries, each opening
 * the database through getWritableDatabase. It also copies an asset into the app's databases
 * directory. The stored context and name locate that file, and subclasses still supply onCreate
 * and onUpgrade.
 */
package android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.weldanex.WriteStream;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Abstract helper class for managing db. You must override 'onCreate' and
 * 'onUpgrade' method of SQLiteOpenHelper to use DBHelper.
 * 
 * 
 */
public abstract class DBHelper extends SQLiteOpenHelper {
    private Context mContext;
    private String sName;

    public DBHelper(Context context, String inName, int version) {
        super(context, inName, null, version);
        mContext = context;
        sName = inName;
    }

    /**
     * Errors from the statement propagate as SQLException, and no rows are returned.
     */
    public void execSQL(String SQL) throws SQLException {
        getWritableDatabase().execSQL(SQL);
    }

    public long insert(String table, ContentValues values) {
        final SQLiteDatabase db = getWritableDatabase();
        try {
            // Returns the new row id, or -1 when SQLiteDatabase.insert fails.
            return db.insert(table, null, values);
        } finally {
            db.close();
        }
    }

    /**
     * Copies only when databases/<name> is absent, so an existing file is never replaced. It must
     * run before the first getWritableDatabase, which would otherwise create the file and make
     * this a no-op.
     */
    public void makeFromAsset(String path) throws IOException {
        final File dir = new File(mContext.getApplicationInfo().dataDir, "databases");
        final File fDB = new File(dir, sName);

        if (fDB.exists() == false) {
            // Creates the directory on first run so the copy has somewhere to write; the result is
            // ignored.
            dir.mkdir();
            final InputStream input = mContext.getAssets().open(path);
            try {
                new WriteStream.FileWriteStream(fDB).fromInputStream(input);
            } finally {
                input.close();
            }
        }
    }

    public Cursor query(String table, String[] columns, String whereClause) {
        // No selection args are passed, so values must be written literally into whereClause.
        return getWritableDatabase().query(table, columns, whereClause, null, null, null, null);
    }

    public Cursor rawQuery(String query) {
        // The caller owns the returned cursor and must close it.
        return getWritableDatabase().rawQuery(query, null);
    }
}
