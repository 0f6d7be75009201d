/*
 * Keeps the home screen's shortcut entries in two SQLite tables: startimg holds the built-in
 * defaults and startpage holds the slots shown on the page. onCreate fills both from string
 * resources, so the first seven ids match in the two tables, and it adds two blank startpage rows
 * as free slots. selectPage refreshes the first two slots' urls from resources before returning
 * all of startpage, and getAddPosition finds a blank slot. Several methods close the shared db
 * handle themselves, so close() checks that it is still open.
 */
package lorvilix.esion.helper;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

import lorvilix.esion.core.Global;

import com.ixretro.esionhd.R;

//数据库帮助类
public class HomeDBHelper extends SQLiteOpenHelper{
	
	private static final String NAME = "home.db";
	
	private static final int VERSION = 1;
	
	public static final String _ID = "_id";
	
	public static final String URL = "url";
	
	public static final String PATH = "path";
	
	public static final String TITLE = "title";
	
	private SQLiteDatabase db;
	
	private final String STARTPAGE = "startpage";
	
	private final String STARTIMG = "startimg";
	
	/**
	 * Set only by the one-argument constructor; insertData and selectPage read it, so only helpers
	 * built that way can create the database or call selectPage.
	 */
	private Context mContext;
	
	public HomeDBHelper(Context context, String name, int version) {
		super(context, name, null, version);
	}
	
	public HomeDBHelper(Context context, String name, CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}

	public HomeDBHelper(Context context, String name) {
		this(context, name, null, VERSION);
	}
	
	public HomeDBHelper(Context context) {
		this(context, NAME);
		mContext = context;
	}

        //创建startimg和startpage表并插入默认数据
	@Override
	public void onCreate(SQLiteDatabase sdb) {	
		String sql = "Create Table "+STARTIMG+"("
				+_ID+" integer primary key autoincrement,"
				+URL+" text,"
				+PATH+" text,"
				+TITLE+" text)";
		sdb.execSQL(sql);
		sql = "Create Table "+STARTPAGE+"("
				+_ID+" integer primary key autoincrement,"
				+URL+" text,"
				+PATH+" text,"
				+TITLE+" text)";
		sdb.execSQL(sql);
		// SQLiteOpenHelper runs onCreate inside a transaction, so the tables and the seed rows are
		// committed together.
		insertData(sdb);
	}
	
	//初始化数据
	private void insertData(SQLiteDatabase sdb){

        Resources res = mContext.getResources();
        ContentValues cv = new ContentValues();
        cv.put(URL, res.getString(R.string.eap_url));
        cv.put(PATH, Global.DEFAULTPATH+"eap.png");
        cv.put(TITLE, res.getString(R.string.eap_title));
        // The same values go into both tables, giving this entry _id 1 in each, the next entry _id
        // 2, and so on up to 7.
        sdb.insert(STARTIMG, null, cv);
        sdb.insert(STARTPAGE, null, cv);
        
        cv.clear();
        cv.put(URL, res.getString(R.string.mail_url));
        cv.put(PATH, Global.DEFAULTPATH+"mail.png");
        cv.put(TITLE, res.getString(R.string.mail_title));
        sdb.insert(STARTIMG, null, cv);
        sdb.insert(STARTPAGE, null, cv);
        
        cv.clear();
        cv.put(URL, res.getString(R.string.mail163_url));
        cv.put(PATH, Global.DEFAULTPATH+"mail163.png");
        cv.put(TITLE, res.getString(R.string.mail163_title));
        sdb.insert(STARTIMG, null, cv);
        sdb.insert(STARTPAGE, null, cv);
        
        cv.clear();
        cv.put(URL, res.getString(R.string.qqmail_url));
        cv.put(PATH, Global.DEFAULTPATH+"qqmail.png");
        cv.put(TITLE, res.getString(R.string.qqmail_title));
        sdb.insert(STARTIMG, null, cv);
        sdb.insert(STARTPAGE, null, cv);
        
        cv.clear();
        cv.put(URL, res.getString(R.string.hotmail_url));
        cv.put(PATH, Global.DEFAULTPATH+"hotmail.png");
        cv.put(TITLE, res.getString(R.string.hotmail_title));
        sdb.insert(STARTIMG, null, cv);
        sdb.insert(STARTPAGE, null, cv);
        
        cv.clear();
        cv.put(URL, res.getString(R.string.baidu_url));
        cv.put(PATH, Global.DEFAULTPATH+"baidu.png");
        cv.put(TITLE, res.getString(R.string.baidu_title));
        sdb.insert(STARTIMG, null, cv);
        sdb.insert(STARTPAGE, null, cv);
        
        cv.clear();
        cv.put(URL, res.getString(R.string.google_url));
        cv.put(PATH, Global.DEFAULTPATH+"google.png");
        cv.put(TITLE, res.getString(R.string.google_title));
        sdb.insert(STARTIMG, null, cv);
        sdb.insert(STARTPAGE, null, cv);

        cv.clear();
        // Blank rows go only into startpage, as ids 8 and 9 on a fresh database; getAddPosition
        // finds them by their empty title.
        cv.put(URL, "");
        cv.put(PATH, "");
        cv.put(TITLE, "");
        sdb.insert(STARTPAGE, null, cv);
        cv.clear();
        cv.put(URL, "");
        cv.put(PATH, "");
        cv.put(TITLE, "");
        sdb.insert(STARTPAGE, null, cv);
        cv.clear();
	}//insertData	
        
	@Override
	public void onUpgrade(SQLiteDatabase sdb, int oldVersion, int newVersion) {

	}

        //截取startpage表中所有数据
	public Cursor selectPage(){
		//更新eap数据和mail数据的url
		Resources res = mContext.getResources();
		ContentValues cv = new ContentValues();
		cv.put(URL, res.getString(R.string.eap_url));
		// Ids 1 and 2 are the first two entries insertData added, so their urls follow the current
		// resource strings even after the database exists.
		updatePage(cv,1);
		cv.clear();
		cv.put(URL, res.getString(R.string.mail_url));
		updatePage(cv,2);
		db = getReadableDatabase();
		return db.query(STARTPAGE, null, null, null, null, null, null);
	}

        //根据url截取startimg 表中的数据
	public Cursor selectDefault(String url){
		db = getReadableDatabase();
		return db.query(STARTIMG, null, URL+"=?", new String[]{url} , null, null, null);
	}

	//更新startpage表
	public void updatePage(ContentValues cv, int id){
		db = getWritableDatabase();
		db.update(STARTPAGE, cv, _ID+"=?", new String[]{String.valueOf(id)});
		// Closes the handle right away; the next method opens a new one with getReadableDatabase
		// or getWritableDatabase.
		db.close();
	}
	
	@Override
	public void close() {
		// isOpen guards against a handle that updatePage or getAddPosition has already closed.
		if(db!=null && db.isOpen()){
			db.close();
		}
	}
	
	public int getAddPosition(){
		int position = -1;
		db = getReadableDatabase();
		// A blank title marks a free slot; position is the _id of the first such row the query
		// returns, 8 or 9 on a fresh database, or -1 when every slot is filled.
		String sql = "select * from "+STARTPAGE+" where title=?";
		String[] args = {""};
		Cursor cursor = db.rawQuery(sql, args);
		if(cursor.moveToFirst()){
			position = cursor.getInt(cursor.getColumnIndex(_ID));
			cursor.close();
			db.close();
		}else{
			cursor.close();
			db.close();
		}
		return position;
	}
}
