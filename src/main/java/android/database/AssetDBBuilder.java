package android.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.weldanex.WriteStream;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class AssetDBBuilder extends DBHelper {
	public AssetDBBuilder(Context context, String dbFileName, int dbVersion) throws FileNotFoundException, IOException{
		super(context, dbFileName, dbVersion);
		final File dir = new File(context.getApplicationInfo().dataDir, "databases");
		final File fDB = new File(dir, dbFileName);
		
		// Copies the asset over the database file when the file is absent or its stored user
		// version is older than dbVersion. The version is read from the file itself, as
		// getWritableDatabase would first upgrade it to dbVersion.
		if(!fDB.exists() || storedVersion(fDB) < dbVersion){
			dir.mkdir();
			fDB.createNewFile();
			InputStream input = context.getAssets().open(dbFileName);
			
			try{
				new WriteStream.FileWriteStream(fDB).fromInputStream(input);
				// Stamps the copied file so getVersion reports dbVersion.
				getWritableDatabase().setVersion(dbVersion);
			}
			finally{
				input.close();
			}
		}
	}
	
	private static int storedVersion(File fDB) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(fDB.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		try{
			return db.getVersion();
		}
		finally{
			db.close();
		}
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Nothing to do.
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Nothing to do.
	}
}
