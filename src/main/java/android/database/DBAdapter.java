package android.database;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.Closeable;

/**
 * Adapter class which loads data from database.
 * It is must to close underlying cursor after usage.
 * You can invoke DBAdapter.closeDBAdapter method after usage of ListView which has DBAdapter.<br>
 *  
 *
 */
@Deprecated
public abstract class DBAdapter extends BaseAdapter implements Closeable{
	private Cursor mCursor;
	private final DBHelper mDBH;
	private String mQuery;

	/**
	 * Create new DBAdapter.
	 * @param dbh Instance of DBHelper.
	 * @param query SQL query for this adapter.
	 */
	public DBAdapter(DBHelper dbh, String query) {
		mDBH = dbh;
		mQuery = query;
		// The query runs in the constructor, so mCursor is set before any other method is called.
		refresh();
	}

	@Override
	public void close(){
		mCursor.close();
	}

	/**
	 * If param listview use DBAdapter,it close the DBAdapater from the ListView.<br>
	 * @param listview Instance of ListView which use a DBAdapter.
	 */
	public static void closeDBAdapter(ListView listview){
		ListAdapter adapter = listview.getAdapter();
		if(adapter instanceof DBAdapter){
			DBAdapter.class.cast(adapter).close();
		}
	}

	@Override
	public int getCount() {
		return mCursor.getCount();
	}

	@Override
	public Cursor getItem(int position) {
		// Returns the one shared cursor moved to position. A later getItem or getView moves it
		// again, so read the values before that happens.
		mCursor.moveToPosition(position);
		return mCursor;
	}

	@Override
	public long getItemId(int position) {
		// Item ids are list positions, not database row ids.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		mCursor.moveToPosition(position);
		View result = null;

		if (convertView == null) {
			result = newView(mCursor, parent);
		} else {
			result = convertView;
		}
		bindView(result, mCursor);
		return result;
	}

	/**
	 * Call execSQL method of DBHelper and query again.<br>
	 * @param SQL SQL syntax to apply.
	 */
	public void exeSQL(String SQL) throws SQLException{
		// Re-runs the query so the list shows the change made by SQL.
		mDBH.execSQL(SQL);
		refresh();
	}
	
	protected int getInt(String columnName){
		return mCursor.getInt(mCursor.getColumnIndex(columnName));
	}
	
	protected String getString(String columnName){
		String result = mCursor.getString(mCursor.getColumnIndex(columnName));
		// Empty text is reported as null, the same as SQL NULL.
		if("".equals(result)) result = null;
		return result;
	}
	
	/**
	 * Query again with SQL query which be specified in constructor.
	 */
	public void refresh() {
		// Closes the previous cursor before replacing it, so each refresh leaves only one cursor
		// open.
		if (mCursor != null) {
			mCursor.close();
		}
		mCursor = mDBH.rawQuery(mQuery);
		notifyDataSetChanged();
	}

	public abstract void bindView(View view, Cursor cursor);

	public abstract View newView(Cursor cursor, ViewGroup parent);
}
