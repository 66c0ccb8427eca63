package android.database;

/**
 * Helper class for querying.
 * <p>
 * Do following with this class.<br>
 * 1. Make a new instance. (non-UI thread) <br>
 * 2. Call query method. (e.g. query(String SQL);) <br>
 * 3. You should override onFound method.<br>
 * 4. Do to default processing, override onNotFound method. <br>
 * 
 * 
 */
public abstract class QueryManager {
    public interface OnEmptyListener {
        public void onEmpty(String query);
    }

    private Cursor mCur;
    private DBHelper mDB;

    protected void onNotFound() {
    }

    protected QueryManager(DBHelper db) {
        mDB = db;
    }

    /**
     * Query SQL to database. onFound/onNotFound event will fired after this
     * method executed.
     * 
     * @param sQuery
     *            SQL syntax to execute.
     */
    public void query(String sQuery) {
        // mCur stays set after query returns, but the cursor is closed then. Call getInt and
        // getString only from within onFound.
        mCur = mDB.rawQuery(sQuery);
        try {
            // onFound runs once per row, with the cursor positioned on that row.
            if (mCur.moveToFirst()) {
                do {
                    onFound(mCur);
                } while (mCur.moveToNext());
            } else {
                // Runs only when the query returns no rows.
                onNotFound();
            }
        } finally {
            mCur.close();
        }
    }

    public int getInt(String column) {
        return mCur.getInt(mCur.getColumnIndex(column));
    }

    public String getString(String column) {
        String result = mCur.getString(mCur.getColumnIndex(column));
        if ("".equals(result))
            result = null;
        return result;
    }

    public String getStringTE(String name) throws SQLException {
        String result = mCur.getString(mCur.getColumnIndex(name));
        // Unlike getString, a null or empty value is an error here.
        if (result == null || result.equals(""))
            throw new SQLException();
        return result;
    }

    protected abstract void onFound(Cursor cursor);
}
