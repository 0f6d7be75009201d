/*
 * Stores schedules and their date tags in a local SQLite database; the open helper creates both
 * tables the first time the database is opened. Schedules are written from ScheduleVO through
 * toValues and read back in COLUMNS order through toScheduleVO. Date tags are rows of year, month,
 * day and scheduleID that link a schedule to the days it falls on. Schedule queries return rows
 * ordered by start date, start time and ID, while getScheduleByTagDate returns only IDs for the
 * caller to load. delete removes a schedule together with its tags.
 */
package lorvilix.esion.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import lorvilix.esion.browser.calendar.ScheduleDateTag;
import lorvilix.esion.browser.calendar.ScheduleVO;

import java.util.ArrayList;

/**
 * 日程数据库操作：日程表和日程日期标记表。
 * 构造时不打开数据库（CalendarActivity在attach之前就创建它），第一次读写时才打开。
 */
public class ScheduleDAO {

	private static final String DBNAME = "schedule.db";
	private static final int VERSION = 1;
	private static final String SCHEDULE = "schedule";
	/**
	 * Its scheduleID column refers to the schedule table's key without a foreign key constraint,
	 * so delete clears both tables itself.
	 */
	private static final String TAGDATE = "scheduletagdate";

	// 日程表的列，顺序与toScheduleVO一致
	private static final String[] COLUMNS = { "scheduleID", "scheduleTypeID",
			"remindID", "scheduleSubject", "scheduleStartDate",
			"scheduleStartTime", "scheduleEndDate", "scheduleEndTime",
			"upTime", "scheduleLocation", "scheduleDescription", "id",
			"account", "allDayEvent", "attendees", "masterId", "remindMode",
			"timeZone", "colorValue" };

	private final DBOpenHelper helper;

	public ScheduleDAO(Context context) {
		helper = new DBOpenHelper(context);
	}

	private static class DBOpenHelper extends SQLiteOpenHelper {

		DBOpenHelper(Context context) {
			super(context, DBNAME, null, VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// scheduleID autoincrements, which is why toValues leaves it out: insert assigns it
			// and update keeps it.
			db.execSQL("create table if not exists " + SCHEDULE
					+ "(scheduleID integer primary key autoincrement,"
					+ "scheduleTypeID integer,remindID integer,scheduleSubject text,"
					+ "scheduleStartDate text,scheduleStartTime text,"
					+ "scheduleEndDate text,scheduleEndTime text,upTime integer,"
					+ "scheduleLocation text,scheduleDescription text,id integer,"
					+ "account text,allDayEvent integer,attendees text,masterId integer,"
					+ "remindMode integer,timeZone integer,colorValue integer)");
			db.execSQL("create table if not exists " + TAGDATE
					+ "(tagID integer primary key autoincrement,year integer,"
					+ "month integer,day integer,scheduleID integer,"
					+ "scheduleTypeID integer,account text)");
		}

		/**
		 * Does nothing, so raising VERSION leaves existing tables as they are.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	private ContentValues toValues(ScheduleVO vo) {
		ContentValues values = new ContentValues();
		values.put("scheduleTypeID", vo.getScheduleTypeID());
		values.put("remindID", vo.getRemindID());
		values.put("scheduleSubject", vo.getScheduleSubject());
		values.put("scheduleStartDate", vo.getScheduleStartDate());
		values.put("scheduleStartTime", vo.getScheduleStartTime());
		values.put("scheduleEndDate", vo.getScheduleEndDate());
		values.put("scheduleEndTime", vo.getScheduleEndTime());
		values.put("upTime", vo.getUpTime());
		values.put("scheduleLocation", vo.getScheduleLocation());
		values.put("scheduleDescription", vo.getScheduleDescription());
		values.put("id", vo.getId());
		values.put("account", vo.getAccount());
		values.put("allDayEvent", vo.getAllDayEvent());
		values.put("attendees", vo.getAttendees());
		values.put("masterId", vo.getMasterId());
		values.put("remindMode", vo.getRemindMode());
		values.put("timeZone", vo.getTimeZone());
		values.put("colorValue", vo.getColorValue());
		return values;
	}

	private ScheduleVO toScheduleVO(Cursor c) {
		// Reads by position in COLUMNS, while the constructor takes its arguments in a different
		// order; for example, allDayEvent at column 13 is the eighth argument and scheduleTypeID
		// at column 1 is the ninth.
		return new ScheduleVO(c.getInt(0), c.getString(3), c.getString(4),
				c.getString(5), c.getString(6), c.getString(7), c.getLong(8),
				c.getInt(13), c.getInt(1), c.getInt(2), c.getString(9),
				c.getString(10), c.getInt(11), c.getString(12),
				c.getString(14), c.getInt(15), c.getInt(16), c.getInt(17),
				c.getInt(18));
	}

	private ArrayList<ScheduleVO> query(String selection, String[] args) {
		ArrayList<ScheduleVO> list = new ArrayList<ScheduleVO>();
		Cursor c = helper.getReadableDatabase().query(SCHEDULE, COLUMNS,
				selection, args, null, null,
				"scheduleStartDate,scheduleStartTime,scheduleID");
		while (c.moveToNext()) {
			list.add(toScheduleVO(c));
		}
		// Closes only the cursor; the database stays open for later calls.
		c.close();
		return list;
	}

	/**
	 * 保存日程，返回新的scheduleID，失败时返回-1
	 */
	public int save(ScheduleVO vo) {
		// insert returns the new row ID as a long, or -1 on error, and the cast to int keeps the
		// low 32 bits.
		return (int) helper.getWritableDatabase().insert(SCHEDULE, null,
				toValues(vo));
	}

	public void update(ScheduleVO vo) {
		helper.getWritableDatabase().update(SCHEDULE, toValues(vo),
				"scheduleID=?", new String[] { "" + vo.getScheduleID() });
	}

	/**
	 * 删除日程及其日期标记
	 */
	public void delete(int scheduleID) {
		SQLiteDatabase db = helper.getWritableDatabase();
		String[] args = { "" + scheduleID };
		db.delete(SCHEDULE, "scheduleID=?", args);
		// Removes every tag carrying this ID, however many days it was tagged on.
		db.delete(TAGDATE, "scheduleID=?", args);
	}

	public ScheduleVO getScheduleByID(int scheduleID) {
		ArrayList<ScheduleVO> list = query("scheduleID=?",
				new String[] { "" + scheduleID });
		// Returns null when no row has this ID.
		return list.isEmpty() ? null : list.get(0);
	}

	public ArrayList<ScheduleVO> getAllSchedule() {
		return query(null, null);
	}

	/**
	 * 该日标记的日程ID，加上所有重复日程（类型1至4）的ID，由调用者按重复规则匹配
	 */
	public String[] getScheduleByTagDate(int year, int month, int day) {
		// The union combines the IDs tagged on this day with those of every schedule whose type is
		// 1 to 4, and drops duplicates, so a repeating schedule tagged on the day appears once.
		// IDs come back as strings.
		Cursor c = helper.getReadableDatabase().rawQuery(
				"select scheduleID from " + TAGDATE
						+ " where year=? and month=? and day=? union select scheduleID from "
						+ SCHEDULE + " where scheduleTypeID between 1 and 4",
				new String[] { "" + year, "" + month, "" + day });
		// getCount sizes the array before reading, so every slot is filled.
		String[] scheduleIDs = new String[c.getCount()];
		for (int i = 0; c.moveToNext(); i++) {
			scheduleIDs[i] = c.getString(0);
		}
		c.close();
		return scheduleIDs;
	}

	/**
	 * 账号在date（yyyy-MM-dd）所在月份的日程
	 */
	public ArrayList<ScheduleVO> getMonthByAccount(String date, String account) {
		// The first 8 characters of 2024-03-15 are 2024-03-, so the pattern 2024-03-% matches
		// every start date in March 2024.
		return query("scheduleStartDate like ? and account=?", new String[] {
				date.substring(0, 8) + "%", account });
	}

	/**
	 * 账号在date（yyyy-MM-dd）当天的日程
	 */
	public ArrayList<ScheduleVO> getCurrentDayByAccout(String date, String account) {
		return query("scheduleStartDate=? and account=?", new String[] { date,
				account });
	}

	/**
	 * 该月可见的日程：本地日程（无账号）和该账号的日程（账号为 null 时只有本地日程）
	 */
	public ArrayList<ScheduleVO> getCurrentMonthSchedule(int year, int month,
			String account) {
		// Builds the month prefix from numbers: year 2024 and month 3 give 2024-03-%, and month 12
		// gives 2024-12-%.
		String prefix = year + "-" + (month < 10 ? "0" : "") + month + "-%";
		// A null argument cannot be bound for account=?, so a null account gets a query of its
		// own.
		if (account == null)
			return query("scheduleStartDate like ? and account is null", new String[] { prefix });
		return query("scheduleStartDate like ? and (account is null or account=?)",
				new String[] { prefix, account });
	}

	/**
	 * 保存日期标记。isNew为true时是新日程的标记，直接插入；
	 * 为false时是编辑过的日程，先删除该日程原有的标记再插入。
	 */
	public void saveTagDate(ArrayList<ScheduleDateTag> dateTagList, boolean isNew) {
		SQLiteDatabase db = helper.getWritableDatabase();
		if (!isNew) {
			// Deletes by scheduleID once per tag, and repeated IDs delete nothing more; an edit
			// thus replaces the schedule's old tags with the new list.
			for (ScheduleDateTag tag : dateTagList) {
				db.delete(TAGDATE, "scheduleID=?",
						new String[] { "" + tag.getScheduleID() });
			}
		}
		for (ScheduleDateTag tag : dateTagList) {
			// Each tag becomes a new row, with tagID assigned by autoincrement.
			db.insert(TAGDATE, null, toValues(tag));
		}
	}

	/**
	 * 按scheduleID更新日程的日期标记
	 */
	public void updateTagDate(ScheduleDateTag tag) {
		// Every tag row with this scheduleID is set to this tag's values.
		helper.getWritableDatabase().update(TAGDATE, toValues(tag),
				"scheduleID=?", new String[] { "" + tag.getScheduleID() });
	}

	public void close() {
		// Closes the database opened by the helper; a later read or write opens it again.
		helper.close();
	}

	private ContentValues toValues(ScheduleDateTag tag) {
		ContentValues values = new ContentValues();
		values.put("year", tag.getYear());
		values.put("month", tag.getMonth());
		values.put("day", tag.getDay());
		values.put("scheduleID", tag.getScheduleID());
		values.put("scheduleTypeID", tag.getScheduleTypeID());
		values.put("account", tag.getAccount());
		return values;
	}
}
