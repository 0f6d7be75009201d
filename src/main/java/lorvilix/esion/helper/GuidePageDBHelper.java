/*
 * Keeps guide-page entries, each with a type, a name list, a stats value and a url, in a single
 * SQLite table. Callers check for a row with has and then insert or update it. update matches on
 * type, so type works as the row's key. The read methods look rows up by type or url and turn them
 * into strings or arrays, closing their cursors before returning.
 */
package lorvilix.esion.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

public class GuidePageDBHelper extends SQLiteOpenHelper{
	
	private static final String DBNAME = "guidePage.db";
	
	private static final int VERSION = 1;
	
	private  final String TABLENAME = "guidepage";
	
	public static final String COLUMNTYPE = "type";
	
	public static final String COLUMNNAME = "name";
	
	public static final String COLUMNSTATS = "stats";
	
	public static final String COLUMNURL = "url";
	
	public static final String COLUMN_ID = "_id";
	
	/**
	 * Handle from the most recent call; each method replaces it and none of them closes it.
	 */
	private SQLiteDatabase sdb;

	public GuidePageDBHelper(Context context, String name,
			CursorFactory factory, int version) {
		super(context, name, factory, version);
	}
	
	public GuidePageDBHelper(Context context) {
		this(context, DBNAME, null, VERSION);
	}
	
	/**
	 * Instance field, set before any onCreate call because onCreate runs only when a handle is
	 * first requested after construction.
	 */
	private final String sql = "Create Table if not exists "+TABLENAME+"("
			+COLUMN_ID+" integer primary key autoincrement,"
			+COLUMNTYPE+" text,"
			+COLUMNNAME+" text,"
			+COLUMNSTATS+" text,"
			+COLUMNURL+" text);";
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(sql);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}
	
	//获取所有的状态与类型
	public String getTypeAndStats(){
		String stats="";
		sdb = getReadableDatabase();
		Cursor cursor = sdb.query(TABLENAME, null, null, null, null, null, null);
		if(cursor.moveToFirst()){
			StringBuffer sb = new StringBuffer();
			do{
				int columnIndex = cursor.getColumnIndex(COLUMNTYPE);
				String type = cursor.getString(columnIndex);
				columnIndex = cursor.getColumnIndex(COLUMNSTATS);
				String status = cursor.getString(columnIndex);
				// Each row adds "type.stats/", so rows (a, 1) and (b, 2) give "a.1/b.2/" with a
				// trailing slash; a null value appears as the text "null", and an empty table
				// returns "".
				sb.append(type).append(".").append(status).append("/");
			}while(cursor.moveToNext());
			stats = sb.toString();
		}
		cursor.close();
		return stats;
	}
	
	//插入引导页数据
	public void insert(String type, String name, String stats, String url){
		ContentValues cv = new ContentValues();
		cv.put(COLUMNTYPE, type);
		cv.put(COLUMNNAME, name);
		cv.put(COLUMNSTATS, stats);
		cv.put(COLUMNURL, url);
		sdb = getWritableDatabase();
		sdb.insert(TABLENAME, null, cv);
	}
	
	//查询是否已经存在
	public boolean has(String column, String value){
		sdb = getReadableDatabase();
		// column is concatenated into the selection and must be a real column name; only value is
		// bound as a parameter.
		String selection = column +" = ?"; 
		String[] selectionArgs = {value};
		Cursor cursor = sdb.query(TABLENAME, null, selection, selectionArgs, null, null, null);
		int count = cursor.getCount();
		cursor.close();
		return count>0;
	}
	
	//更新
	public void update(String type, String name, String stats, String url){
		ContentValues cv = new ContentValues();
		cv.put(COLUMNTYPE, type);
		cv.put(COLUMNNAME, name);
		cv.put(COLUMNSTATS, stats);
		cv.put(COLUMNURL, url);
		sdb = getWritableDatabase();
		// Rows are matched by type, and if none exists nothing changes, which is why callers check
		// has first.
		sdb.update(TABLENAME, cv, COLUMNTYPE + " = ?", new String[]{type});
	}
	
	//根据url查询数据
	public String[] getTypeByUrl(String url){
		sdb = getReadableDatabase();
		String selection = COLUMNURL +" = ?"; 
		String[] selectionArgs = {url};
		Cursor cursor = sdb.query(TABLENAME, null, selection, selectionArgs, null, null, null);
		int count = cursor.getCount();
		// The array is sized from the cursor count, so it fits every row and is empty rather than
		// null when the url has no rows.
		String[] type = new String[count];
		int i = 0;
		if(cursor.moveToFirst()){
			do{
				int columnIndex = cursor.getColumnIndex(COLUMNTYPE);
				type[i] = cursor.getString(columnIndex);
				i++;
			}while(cursor.moveToNext());
		}
		cursor.close();
		return type;
	}
	
	//根据类型获取路径
	public String getUrlByType(String type){
		sdb = getReadableDatabase();
		String selection = COLUMNTYPE +" = ?"; 
		String[] selectionArgs = {type};
		Cursor cursor = sdb.query(TABLENAME, null, selection, selectionArgs, null, null, null);
		// Only the first matching row is read; null is returned when the type has no row.
		String url = null;
		if(cursor.moveToFirst()){
			int columnIndex = cursor.getColumnIndex(COLUMNURL);
			url= cursor.getString(columnIndex);
		}
		cursor.close();
		return url;
	}
	
	//根据类型获取文件名
	public String[] getFileNames(String type){
		sdb = getReadableDatabase();
		String selection = COLUMNTYPE +" = ?"; 
		String[] selectionArgs = {type};
		String[] name = null;
		
		Cursor cursor = sdb.query(TABLENAME, null, selection, selectionArgs, null, null, null);
		if(cursor.moveToFirst()){
			int columnIndex = cursor.getColumnIndex(COLUMNNAME);
			// The name column holds several file names joined by "/", so "a.png/b.png" gives two
			// entries; null is returned when the type has no row.
			name = cursor.getString(columnIndex).split("/");
		}
		cursor.close();
		return name;
	}
}
