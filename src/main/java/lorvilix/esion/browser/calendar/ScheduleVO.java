package lorvilix.esion.browser.calendar;

import java.io.Serializable;
import java.util.TimeZone;

/**
 * Serializable calendar entry. Dates and times are kept as strings, and their format is not
 * checked here.
 */
public class ScheduleVO implements Serializable{
	/**
	 * Fixed at 1 so stored or passed instances still deserialize after edits to this class.
	 * Changing a field's type breaks old streams.
	 */
	private static final long serialVersionUID = 1L;
	
	private int scheduleID;         // schedule  id
	/**
	 * The no-argument default is -1, while scheduleID starts at 0.
	 */
	private int id = -1;
	private int scheduleTypeID = 0;        // schedule type id
	private int scheduleRemindID = 0;      // schedule remind id
	private String scheduleSubject = null;
	private String scheduleStartDate = null;
	private String scheduleStartTime = null;
	private String scheduleEndDate = null;
	private String scheduleEndTime = null;
	/**
	 * Has no initializer, so it is 0 on a no-argument instance.
	 */
	private long upTime ;
	private String scheduleLocation = null;
	private String scheduleDescription = null;
	private String account = null;  // the owner account
	private int scheduleAllDayEvent = 0;
	/**
	 * Starts empty rather than null, but the full constructor can still store null.
	 */
	private String attendees = "";
	private int masterId = 0;
	private int remindMode = 0;
	/**
	 * The offset in hours: getRawOffset is in milliseconds, so UTC+8 gives 28 800 000 / 3 600 000
	 * = 8. It ignores daylight saving and is read once per new instance.
	 */
	private int timeZone = TimeZone.getDefault().getRawOffset() / (60 * 60 * 1000);
	private int colorValue = -1;
	
	public ScheduleVO() {
	}
	
	/**
	 * Every field is copied as given, with no null or range checks. The field defaults above apply
	 * only to the no-argument constructor.
	 */
	public ScheduleVO(int schID, String subject, String startDate,
			String startTime, String endDate, String endTime, long upTime, int allDayEvent,
			int typeID, int remindID, String location, String description,
			int id, String account, String attendees, int masterId, int remindMode,
			int timeZone, int colorValue) {
		this.scheduleID = schID;
		this.scheduleSubject = subject;
		this.scheduleStartDate = startDate;
		this.scheduleStartTime = startTime;
		this.scheduleEndDate = endDate;
		this.scheduleEndTime = endTime;
		this.upTime = upTime;
		this.scheduleAllDayEvent = allDayEvent;
		this.scheduleTypeID = typeID;
		this.scheduleRemindID = remindID;
		this.scheduleLocation = location;
		this.scheduleDescription = description;
		this.id = id;
		this.account = account;
		this.attendees = attendees;
		this.masterId = masterId;
		this.remindMode = remindMode;
		this.timeZone = timeZone;
		this.colorValue = colorValue;
	}


	/**
	 * @return the scheduleID
	 */
	public int getScheduleID() {
		return scheduleID;
	}
	
	/**
	 * @param scheduleID the scheduleID to set
	 */
	public void setScheduleID(int scheduleID) {
		this.scheduleID = scheduleID;
	}
	
	
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	/**
	 * @return the scheduleTypeID
	 */
	public int getScheduleTypeID() {
		return scheduleTypeID;
	}
	
	/**
	 * @param scheduleTypeID the scheduleTypeID to set
	 */
	public void setScheduleTypeID(int scheduleTypeID) {
		this.scheduleTypeID = scheduleTypeID;
	}
	
	/**
	 * @return the scheduleRemindID
	 */
	public int getRemindID() {
		return scheduleRemindID;
	}
	
	/**
	 * @param remindID the scheduleRemindID to set
	 */
	public void setRemindID(int remindID) {
		this.scheduleRemindID = remindID;
	}
	
	/**
	 * @return the scheduleSubject
	 */
	public String getScheduleSubject() {
		return scheduleSubject;
	}
	
	/**
	 * @param scheduleSubject the scheduleSubject to set
	 */
	public void setScheduleSubject(String scheduleSubject) {
		this.scheduleSubject = scheduleSubject;
	}
	
	/**
	 * @return the scheduleStartDate
	 */
	public String getScheduleStartDate() {
		return scheduleStartDate;
	}
	
	/**
	 * @param scheduleStartDate
	 *            the scheduleStartDate to set
	 */
	public void setScheduleStartDate(String scheduleStartDate) {
		this.scheduleStartDate = scheduleStartDate;
	}
	
	/**
	 * @return the scheduleStartTime
	 */
	public String getScheduleStartTime() {
		return scheduleStartTime;
	}
	
	/**
	 * @param scheduleStartTime
	 *            the scheduleStartTime to set
	 */
	public void setScheduleStartTime(String scheduleStartTime) {
		this.scheduleStartTime = scheduleStartTime;
	}
	
	/**
	 * @return the scheduleEndDate
	 */
	public String getScheduleEndDate() {
		return scheduleEndDate;
	}
	
	/**
	 * @param scheduleEndDate
	 *            the scheduleEndDate to set
	 */
	public void setScheduleEndDate(String scheduleEndDate) {
		this.scheduleEndDate = scheduleEndDate;
	}
	
	/**
	 * @return the scheduleEndTime
	 */
	public String getScheduleEndTime() {
		return scheduleEndTime;
	}
	
	/**
	 * @param scheduleEndTime
	 *            the scheduleEndTime to set
	 */
	public void setScheduleEndTime(String scheduleEndTime) {
		this.scheduleEndTime = scheduleEndTime;
	}
	
	
	public long getUpTime() {
		return upTime;
	}

	public void setUpTime(long upTime) {
		this.upTime = upTime;
	}

	/**
	 * @return the scheduleLocation
	 */
	public String getScheduleLocation() {
		return scheduleLocation;
	}
	
	/**
	 * @param scheduleLocation
	 *            the scheduleLocation to set
	 */
	public void setScheduleLocation(String scheduleLocation) {
		this.scheduleLocation = scheduleLocation;
	}
	
	/**
	 * @return the scheduleDescription
	 */
	public String getScheduleDescription() {
		return scheduleDescription;
	}
	
	/**
	 * @param scheduleDescription
	 *            the scheduleDescription to set
	 */
	public void setScheduleDescription(String scheduleDescription) {
		this.scheduleDescription = scheduleDescription;
	}
	
	public String getAccount() {
		return account;
	}
	
	public void setAccount(String account) {
		this.account = account;
	}
	
	/**
	 * The all-day flag is an int that defaults to 0, not a boolean.
	 */
	public int getAllDayEvent() {
		return scheduleAllDayEvent;
	}
	
	public void setAllDayEvent(int allDayEvent) {
		this.scheduleAllDayEvent = allDayEvent;
	}

	public String getAttendees() {
		return attendees;
	}

	public void setAttendees(String attendees) {
		this.attendees = attendees;
	}

	public int getMasterId() {
		return masterId;
	}

	public void setMasterId(int masterId) {
		this.masterId = masterId;
	}

	public int getRemindMode() {
		return remindMode;
	}

	public void setRemindMode(int remindMode) {
		this.remindMode = remindMode;
	}

	public int getTimeZone() {
		return timeZone;
	}

	public void setTimeZone(int timeZone) {
		this.timeZone = timeZone;
	}

	public int getColorValue() {
		return colorValue;
	}

	public void setColorValue(int colorValue) {
		this.colorValue = colorValue;
	}
}
