/*
 * One marker tying a schedule to a single day: the year, month and day, the schedule's ID, its
 * type ID and the owning account, held as plain get/set pairs. ScheduleDAO writes each field to
 * one column of the date tag table, one row per marker.
 */
package lorvilix.esion.browser.calendar;

/**
 * 日程的日期标记：日程所在的年月日、日程ID、重复类型和所属账号
 */
public class ScheduleDateTag {
	private int year;
	private int month;
	private int day;
	private int scheduleID;
	private int scheduleTypeID;
	/**
	 * Starts as null; ScheduleDAO stores it as given, so an unset account is written as a null
	 * column value.
	 */
	private String account = null;

	public int getYear() {
		return year;
	}

	public void setYear(int year) {
		this.year = year;
	}

	public int getMonth() {
		return month;
	}

	public void setMonth(int month) {
		this.month = month;
	}

	public int getDay() {
		return day;
	}

	public void setDay(int day) {
		this.day = day;
	}

	public int getScheduleID() {
		return scheduleID;
	}

	public void setScheduleID(int scheduleID) {
		this.scheduleID = scheduleID;
	}

	public int getScheduleTypeID() {
		return scheduleTypeID;
	}

	public void setScheduleTypeID(int scheduleTypeID) {
		this.scheduleTypeID = scheduleTypeID;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}
}
