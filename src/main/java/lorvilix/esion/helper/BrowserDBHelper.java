/*
 * Stores a browser's bookmark folders, bookmarks, visit history and download records in one SQLite
 * database through Android's SQLiteOpenHelper. Bookmarks point at folders by numeric id, so most
 * bookmark methods first turn a folder name into that id with selectDirID, which gives -1 for an
 * unknown name. History rows carry a day string in yyyy-MM-dd form, and the history queries pick
 * days by comparing those strings. Each method opens a database handle and stores it in the shared
 * db field, which close() later shuts. Methods that return a Cursor leave closing it to the
 * caller.
 */
package lorvilix.esion.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

//创建表 dir,bookmarks 表
public class BrowserDBHelper extends SQLiteOpenHelper{
	
	public static final String DBBROWSER = "browser.db";
	
	/**
	 * Schema version passed by the two shorter constructors; raising it makes SQLiteOpenHelper
	 * call onUpgrade on an existing database file.
	 */
	private static final int VERSION = 3;
	
	private static final String TABLEDIR = "dir";
	
	private static final String TABLEBOOKMARKS = "bookmarks";
	
	private static final String TABLEHISTORY = "history";
	
	public static final String COLUMNDIRNAME = "dirname";
	
	
	public static final String COLUMNTITLE = "title";
	
	public static final String COLUMNURL = "url";
	
	public static final String COLUMNDIRID = "dirid";
	
	public static final String COLUMNDATE = "date";
	
	public static final String _ID = "_id";
	
	public static final String COLUMN_ID = "_id";
	
	/**
	 * Name of the folder row that onCreate inserts, so a fresh database starts with exactly one
	 * folder.
	 */
	public static final String DEFAULTDIR = "默认";
	
	/**
	 * Holds whichever handle the last method opened; each method overwrites it, and close() acts
	 * only on it.
	 */
	private SQLiteDatabase db;

	//下载数据库表
	private static final String DownloadTable = "downloads";
	
	public static final String DownloadDate = "date";
	
	public static final String MimeType = "mimetype";
	
	public static final String FileName = "name";
	
	public static final String DownloadUrl = "url";
	
	public static final String DownloadState = "state";
	
	public static final String CurrentBytes = "current_bytes";
	
	public static final String TotalBytes = "total_bytes";
	
	public BrowserDBHelper(Context context, String name, int version) {
		super(context, name, null, version);
	}
	public BrowserDBHelper(Context context, String name,
			CursorFactory factory, int version) {
		super(context, name, factory, version);
	}
	public BrowserDBHelper(Context context, String name) {
		this(context, name, VERSION);
	}
	public BrowserDBHelper(Context context) {
		this(context, DBBROWSER);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		
		//创建数据库表语句
		String sqlDir = "Create table dir(_id integer primary key autoincrement,dirname text);";
		String sqlBookmarks = "Create table bookmarks(_id integer primary key autoincrement,dirid integer,title text,url text);";
		String sqlHistory = "Create table history(_id integer primary key autoincrement,url text,date text);";
		// DownloadTableSql is an instance field, assigned once the superclass constructor returns,
		// and onCreate runs only when a handle is first requested after construction, so the
		// string is set by then.
		db.execSQL(DownloadTableSql);
		db.execSQL(sqlDir);
		db.execSQL(sqlBookmarks);
		db.execSQL(sqlHistory);
		
		// Seeds the default folder; on a fresh database it gets _id 1 from autoincrement.
		ContentValues cv = new ContentValues();
		cv.put(COLUMNDIRNAME, DEFAULTDIR);
		db.insert(TABLEDIR, null, cv);
	}
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	    // "if not exists" leaves an existing downloads table as it is, so the byte columns on such
	    // a table come only from the ALTER statements below, each run only when its column is
	    // missing. The same steps run whatever oldVersion is.
	    db.execSQL(DownloadTableSql);
	    // limit 0 returns no rows, but the cursor still reports the table's column names, which is
	    // all getColumnIndex needs to test for a column.
	    Cursor cursor = db.rawQuery("select * from "+DownloadTable+" limit 0", null);
	    String alterSql="ALTER TABLE downloads ADD total_bytes integer;";
	    if(cursor.getColumnIndex(TotalBytes) == -1)
	        db.execSQL(alterSql);
	    alterSql="ALTER TABLE downloads ADD current_bytes integer;";
	    if(cursor.getColumnIndex(CurrentBytes) == -1)
	        db.execSQL(alterSql);
	    cursor.close();
	}
	
	//添加书签目录
	public long insertDir(String dirName){
		// Returns 0 in every case, so callers cannot learn the new row id from it; dirname has no
		// unique constraint, so a repeated name adds a second folder row.
		db = getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put(COLUMNDIRNAME, dirName);
		db.insert(TABLEDIR, null, cv);
		return 0;
	}
	
	//插入书签
	public long insertBookmarks(String dirName,String title,String url){
		db = getWritableDatabase();
		// If dirName has no folder row, dirid is -1 and the bookmark is still stored, under dirid
		// -1.
		int dirid = selectDirID(dirName);
		ContentValues cv = new ContentValues();
		cv.put(COLUMNDIRID, dirid);
		cv.put(COLUMNTITLE, title);
		cv.put(COLUMNURL, url);
		db.insert(TABLEBOOKMARKS, null, cv);

		return 0;
	}

	//插入历史记录
	public long insertHistory(String url){
		// Same yyyy-MM-dd pattern that the history queries build, so a row inserted today matches
		// selectTodayHistory's equality test.
		SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd");
		Date curDate = new Date(System.currentTimeMillis());//获取当前时间       
		String date = formatter.format(curDate);
		db = getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put(COLUMNURL, url);
		cv.put(COLUMNDATE, date);
		db.insert(TABLEHISTORY, null, cv);
		return 0;
	}
	
	//删除目录及目录下的所有书签
	public void deleteDir(String dirname){
		db = getWritableDatabase();
		// The id must be read before the folder row is deleted below; in the other order the
		// lookup would return -1 and no bookmarks would be deleted.
		int dirid = selectDirID(dirname);
		db.delete(TABLEBOOKMARKS, "dirid=?", new String[]{String.valueOf(dirid)});
		db.delete(TABLEDIR, "dirname=?", new String[]{dirname});
	}
	
	//删除目录下所有书签
	public void deleteDirBookmarks(String dirname){
		db = getWritableDatabase();
		int dirid = selectDirID(dirname);
		db.delete(TABLEBOOKMARKS, "dirid=?", new String[]{String.valueOf(dirid)});
	}
	
	//删除目录下的书签
	public void deleteBookmarks(String dirname, String title){
		db = getWritableDatabase();
		int dirid = selectDirID(dirname);
		// Removes every bookmark in the folder with that exact title, so several bookmarks sharing
		// a title all go.
		String sql = "delete from "+TABLEBOOKMARKS+" where dirid=? and title=?";
		db.execSQL(sql, new Object[]{dirid, title});
	}

	//删除历史记录
	public void deleteHistory(){
		db = getWritableDatabase();
		// Clears all history rows; the overload below removes only the rows for one url.
		String sql = "delete from "+TABLEHISTORY;
		db.execSQL(sql);
	}
	
	//删除历史记录
	public void deleteHistory(String url){
		db = getWritableDatabase();
		db.delete(TABLEHISTORY, "url=?", new String[]{url});
	}
	
	//更新目录
	public long updateDir(String newDir, String oldDir){
		db = getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put(COLUMNDIRNAME, newDir);
		// Only the name changes; bookmarks keep their dirid, so they follow the renamed folder.
		db.update(TABLEDIR, cv, "dirname=?", new String[]{oldDir});
		return 0;
	}
	
	//更新目录下的书签--移动书签
	public void updateBookmarks(String newDir,String newTitle,String newUrl,
			String oldDir,String oldTitle,String oldUrl){
		db = getWritableDatabase();
		// An unknown new folder name yields -1, and an unknown old name matches no rows unless
		// some bookmark is already stored under dirid -1.
		int dirid = selectDirID(newDir);
		int oldDirid = selectDirID(oldDir);
		ContentValues cv = new ContentValues();
		cv.put(COLUMNDIRID, dirid);
		cv.put(COLUMNTITLE, newTitle);
		cv.put(COLUMNURL, newUrl);
		
		// A bookmark is matched on all three old values, so edits and moves to another folder are
		// both done by rewriting the matching rows in one statement.
		String sql = "update "+TABLEBOOKMARKS+ " set dirid=?,title=?,url=?"
				+" where dirid=? and title=? and url=?";
		
		db.execSQL(sql, new Object[]{dirid, newTitle, newUrl, oldDirid, oldTitle, oldUrl});
	}
	
	//查询目录
	public Cursor selectDir(){
		String sql = "select * from "+TABLEDIR;
		db = getReadableDatabase();
		return db.rawQuery(sql, null);
	}
	
	//查询目录id
	public int selectDirID(String dirName){
		db = getReadableDatabase();
		String sql = "select _id from "+TABLEDIR+" where dirname=?";
		Cursor cursor = db.rawQuery(sql, new String[]{dirName});
		int dirid = -1;
		// Only the first matching row is read, so with duplicate folder names the lookup takes
		// whichever row SQLite returns first; -1 stays when none matches.
		if(cursor.moveToFirst())
			dirid = cursor.getInt(cursor.getColumnIndex(_ID));
		cursor.close();
		return dirid;
	}
	
	//查询目录下的所有书签
	public Cursor selectBookmarks(int dirid){
		db = getReadableDatabase();
		// dirid is an int, so concatenating it into the SQL yields a plain number literal.
		String sql = "select *from "+TABLEBOOKMARKS+" where dirid="+dirid;
		return db.rawQuery(sql, null);
	}
	
	//查询当天的历史记录
	public Cursor selectTodayHistory(){
		SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd");
		Date curDate = new Date(System.currentTimeMillis());
		String today = formatter.format(curDate);
		db = getReadableDatabase();
		// Rows come newest first because _id grows with each insert.
		String sql = "select * from "+TABLEHISTORY+" where date =\""+today+"\" order by _id desc";
		return db.rawQuery(sql, null);
	}
	//查询昨天的历史记录
	public Cursor selectYesterdayHistory(){
		SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd");
		Date today = new Date();
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTime(today);
		// add rolls the day back across month and year boundaries, so the first day of a month
		// becomes the last day of the previous month.
		calendar.add(Calendar.DAY_OF_YEAR, -1);//日期往前移动一天
		Date date = calendar.getTime();
		String yesterday = formatter.format(date);
		db = getReadableDatabase();
		String sql = "select * from "+TABLEHISTORY+" where date =\""+yesterday+"\" order by _id desc";
		return db.rawQuery(sql, null);
	}
	
	//查询历史记录
	public Cursor selectHistory(){
		
		SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd");
		Date today = new Date();
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTime(today);
		calendar.add(Calendar.DAY_OF_YEAR, -1);//日期往前移动一天
		Date date = calendar.getTime();
		String yesterday = formatter.format(date);
		db = getReadableDatabase();
		// Text comparison follows date order here because the format is zero-padded and ordered
		// year, month, day, for example "-09-" sorts before "-10-"; the result holds every row
		// older than yesterday.
		String sql = "select * from "+TABLEHISTORY+" where date <\""+yesterday+"\" order by _id desc";
		return db.rawQuery(sql, null);
	}

	@Override
	public void close() {
		// Closes only the handle stored in db, which is the one the last method opened.
		if(db!=null){
		   db.close();
		}
	}
	
	public void deleteAllBookmarks(){
		db = getWritableDatabase();
		// Empties the bookmarks table but leaves the folders in place.
		String sql = "delete from "+TABLEBOOKMARKS;
		db.execSQL(sql);
	}
	
	/**
	 * Used by both onCreate and onUpgrade; "if not exists" lets it run on a database that already
	 * has the table.
	 */
	private final String DownloadTableSql="Create Table if not exists "+DownloadTable+"("
			+_ID+" integer primary key autoincrement,"
			+DownloadUrl+" text,"
			+FileName+" varchar(200),"
			+MimeType+" varchar(50),"
			+DownloadState+" integer,"
			+DownloadDate+" varchar(10),"
			+TotalBytes+" integer,"
			+CurrentBytes+" integer);";
	
	public void insertDownloadItem(ContentValues values){
		db = getWritableDatabase();
		// The keys in values are expected to be the column constants above, such as FileName and
		// DownloadState.
		db.insert(DownloadTable, null, values);
	}
	
	public void updateDownloadItemByFileName(ContentValues values, String fileName){
		db = getWritableDatabase();
		// Every row with that file name is updated, so the file name acts as the key for download
		// rows.
		db.update(DownloadTable, values, FileName+"=?", new String[]{fileName});
	}
	
	
	public void deleteDownloadItem(String fileName){
		db = getWritableDatabase();
		db.delete(DownloadTable, FileName+"=?", new String[]{fileName});
	}
	
	public Cursor selectDownloadedItem(){
		db = getReadableDatabase();
        String selection =DownloadState +"=?";
        // Rows whose state is 1; selectDownloadindItem below returns the other rows.
        String[] selectionArgs = {String.valueOf(1)};
        String orderBy = _ID + " desc";
		return db.query(DownloadTable, null, selection, selectionArgs, null, null, orderBy);
	}
	
	public Cursor selectDownloadindItem(){
		db = getReadableDatabase();
        // Rows with a null state match neither this query nor the one for state 1, since an SQL
        // comparison with NULL is not true.
        String selection =DownloadState +"!=?";
        String[] selectionArgs = {String.valueOf(1)};
        String orderBy = _ID + " desc";
		return db.query(DownloadTable, null, selection, selectionArgs , null, null, orderBy );
	}
	
	public boolean selectDownloadItemByUrl(String url){
		db = getReadableDatabase();	
		
		Cursor cursor = db.query(DownloadTable, null, DownloadUrl+"=?", new String[]{url}, null, null, null);
		// The cursor is only counted and closed here, unlike getDownloadItemByUrl, which hands the
		// open cursor to the caller.
		int count=cursor.getCount();
		cursor.close();
		
		return count>0;
	}
	
	public Cursor selectDownloadItemByDate(String date){
        // The column is text, so "<" compares strings; "01月" is swapped for "13月", which sorts
        // after any value whose first two characters are "01" through "12".
        if(date.equalsIgnoreCase("01月")){
        	date="13月";
        }
       
		db = getReadableDatabase();	
		return db.query(DownloadTable, null, DownloadDate+"<?", new String[]{date}, null, null, null);
	}
	
	/**
	 * Deletes the same rows that selectDownloadItemByDate returns for the same argument, including
	 * the same swap.
	 */
	public void deleteDownloadItemByDate(String date){
       if(date.equalsIgnoreCase("01月")){
        	date="13月";
        }
		db = getWritableDatabase();	
		db.delete(DownloadTable, DownloadDate+"<?", new String[]{date});
		
	}
	public Cursor getDownloadItemByUrl(String url){			
		db = getReadableDatabase();
		return	db.query(DownloadTable, null, DownloadUrl+"=?", new String[]{url}, null, null, null);		
		
	}
}
