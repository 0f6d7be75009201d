/*
 * Shows a popup form for creating, viewing, editing and deleting one calendar schedule. It saves
 * the schedule locally through ScheduleDAO, tags its date, syncs it to a server on a background
 * thread when Global.MAILCOOKIE is set, and arms an AlarmManager reminder broadcast to
 * AlarmReceiver. The constructor inflates and wires the views. The caller must then run setDate or
 * getScheduleDate to fill the date and time buttons; when a schedule ID is given, the stored
 * schedule is loaded and the form becomes read-only until Edit is tapped. The button texts act as
 * the form's data: Save and the pickers parse them back. The static setAlart re-arms today's
 * reminders, and the static hour/minute fields are shared by every instance.
 */
package lorvilix.esion.browser.calendar;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import lorvilix.esion.helper.ScheduleDAO;
import lorvilix.esion.receivers.AlarmReceiver;
import lorvilix.esion.utils.HttpSchedule;

import com.ixretro.esionhd.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Handles its own button clicks in onClick. isEdit switches Save between update and insert.
 * isChanged is set after a save or delete, and isDelete after a delete.
 */
public class PopupSchedule extends PopupWindow implements View.OnClickListener {
	
	private ScheduleDAO dao = null;
	private ScheduleVO scheduleVO = null;
	/**
	 * Static, so the date list from the last intent read is shared by every instance.
	 */
	private static ArrayList<String> scheduleDate = null;
	/**
	 * Grows by one tag on each setScheduleDateTag call, and the whole list is passed to
	 * saveTagDate each time, so a second save in the same popup passes the earlier tag again.
	 */
	private ArrayList<ScheduleDateTag> dateTagList = new ArrayList<ScheduleDateTag>();

	Context context;
	Button btn_back;
	Button btn_save;
	Button btn_delete;
	Button btn_startdate;
	Button btn_starttime;
	Button btn_enddate;
	Button btn_endtime;

	EditText edit_title;
	CheckBox ckb_allday;
	Spinner sp_alarm;
	Spinner sp_repeat;
	EditText edit_location;
	EditText edit_description;
	
	View contentView;
	TextView txt_top;

	/**
	 * scheduleMonth and scheduleDay are zero-padded for display; tempMonth and tempDay hold the
	 * start date that setAlarm and the tag use, and Integer.parseInt reads either form.
	 */
	private String scheduleYear = "";
	private String scheduleMonth = "";
	private String tempMonth;
	private String scheduleDay = "";
	private String tempDay;
	private String week = "";
	/**
	 * -1 means a new schedule; any other value makes setDate and getScheduleDate load that
	 * schedule.
	 */
	private int scheduleID = -1;

	/**
	 * Stay -1 until setViews stores the current hour and minute; every instance shares them as the
	 * default start, with the end one hour later.
	 */
	private static int hour = -1;
	private static int minute = -1;
	
	/**
	 * Spinner positions: sch_typeID is the repeat type saved with the schedule, and remindID
	 * indexes remindAdanced.
	 */
	private int sch_typeID = 0;
	private int remindID = 0;
	int schTypeID = 0;
	boolean isEdit = false;
	boolean isChanged = false;
	boolean isDelete = false;
	
	// Reminder lead time per spinner position: minutes below index 11, hours from index 11 on
	static int[] remindAdanced = {0,1,5,10,15,20,25,30,35,40,45,1,2,3,12};
	
	/**
	 * The DAO is built before init because the form's later steps read and write through it.
	 */
	public PopupSchedule(Context context) {
		super(context);
		dao = new ScheduleDAO(context);
		this.context = context;
		init();
	}
	
	private void init() {
		// Inflated with no parent, so the popup window is the only container for the layout.
		contentView = LayoutInflater.from(context).inflate(R.layout.pop_schedule, null);
		setContentView(contentView);
		findViews();
		setViews();
	}
	
	private void findViews() {
		txt_top = (TextView) contentView.findViewById(R.id.txt_top);
		edit_title = (EditText) contentView.findViewById(R.id.edit_title);
		btn_startdate = (Button) contentView.findViewById(R.id.btn_startdate);
		btn_starttime = (Button) contentView.findViewById(R.id.btn_starttime);
		btn_enddate = (Button) contentView.findViewById(R.id.btn_enddate);
		btn_endtime = (Button) contentView.findViewById(R.id.btn_endtime);
		
		btn_back = (Button) contentView.findViewById(R.id.btn_back);
		btn_save = (Button) contentView.findViewById(R.id.btn_save);
		btn_delete = (Button) contentView.findViewById(R.id.btn_delete);
		ckb_allday = (CheckBox) contentView.findViewById(R.id.ckb_allday);
		sp_alarm = (Spinner) contentView.findViewById(R.id.spinner_alarm);
		sp_repeat = (Spinner) contentView.findViewById(R.id.spinner_repeat);
		edit_location = (EditText) contentView.findViewById(R.id.edit_location);
		edit_description = (EditText) contentView.findViewById(R.id.edit_description);
	}
	
	private void setViews() {
		btn_startdate.setOnClickListener(this);
		btn_starttime.setOnClickListener(this);
		btn_enddate.setOnClickListener(this);
		btn_endtime.setOnClickListener(this);
		btn_back.setOnClickListener(this);
		btn_save.setOnClickListener(this);
		btn_delete.setOnClickListener(this);
	
		// Checking the box fixes the times to 00:00 and 23:59 and hides them; unchecking restores
		// the shared hour/minute and one hour later, clamped by getTime, so at 23:40 both buttons
		// show 23:40.
		ckb_allday.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					btn_starttime.setText("00:00");
					btn_endtime.setText("23:59");			
					btn_starttime.setVisibility(View.GONE);
					btn_endtime.setVisibility(View.GONE);
				} else {
					String time = getTime(hour, minute);
					btn_starttime.setText(time);
					time = getTime(hour+1, minute);
					btn_endtime.setText(time);									
					btn_starttime.setVisibility(View.VISIBLE);
					btn_endtime.setVisibility(View.VISIBLE);
				}
			}
		});
		
		// Only records the position; setAlarm and Save read remindID later.
		sp_alarm.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
				remindID = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
		});
		// Position 3 gives a 10 minute lead time in remindAdanced.
		sp_alarm.setSelection(3);
		
		sp_repeat.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
				sch_typeID = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
		});

		// Seeds the shared hour and minute from the device's local time, so a new form defaults to
		// now and now plus one hour.
		Date date = new Date();
		hour = date.getHours();
		minute = date.getMinutes();
	}

	/**
	 * Builds a tag from string parts with Integer.parseInt, so "05" and "5" give the same month.
	 * The account is set only when a mail cookie exists. The whole list goes to saveTagDate with
	 * the flag true for a new schedule and false for an edit.
	 */
	public void setScheduleDateTag(int typeID,String year,String month,String day,int scheduleID) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-M-d", Locale.getDefault());
		String date = year+"-"+month+"-"+day;
		Calendar cal = Calendar.getInstance();
		try {
			cal.setTime(format.parse(date));
		} catch (ParseException e) {
			// A bad date string is only printed; the tag is still built from the integer parts
			// below.
			e.printStackTrace();
		}
		
		ScheduleDateTag dateTag = new ScheduleDateTag();
		dateTag.setYear(Integer.parseInt(year));
		dateTag.setMonth(Integer.parseInt(month));
		dateTag.setDay(Integer.parseInt(day));
		dateTag.setScheduleID(scheduleID);
		dateTag.setScheduleTypeID(typeID);
		if(lorvilix.esion.core.Global.MAILCOOKIE != null)
		dateTag.setAccount(lorvilix.esion.core.Global.strUserID);
		
		dateTagList.add(dateTag);
		
		dao.saveTagDate(dateTagList,!isEdit);
	}
	
	/**
	 * Calendar.MONTH is zero-based, hence the +1; this only appends, and the tag reaches the DAO
	 * when setScheduleDateTag next saves the list.
	 */
	public void handleDate(Calendar cal,int scheduleID) {
		ScheduleDateTag dateTag = new ScheduleDateTag();
		dateTag.setYear(cal.get(Calendar.YEAR));
		dateTag.setMonth(cal.get(Calendar.MONTH)+1);
		dateTag.setDay(cal.get(Calendar.DAY_OF_MONTH));
		dateTag.setScheduleID(scheduleID);
		if(lorvilix.esion.core.Global.MAILCOOKIE != null)
		dateTag.setAccount(lorvilix.esion.core.Global.strUserID);
		dateTagList.add(dateTag);
	}	
	
	/**
	 * The context must be an Activity, because the date list and schedule ID are read from its
	 * launching intent; the list is year, month, day and an optional weekday.
	 */
	public void getScheduleDate() {
		Intent intent = ((Activity)context).getIntent();
		if(intent.getStringArrayListExtra("scheduleDate") != null) {
			scheduleDate = intent.getStringArrayListExtra("scheduleDate");
			scheduleYear = scheduleDate.get(0);
			scheduleMonth = scheduleDate.get(1);
			tempMonth = scheduleMonth;
			// Adding the int 0 to the string pads it, so month "5" becomes "05" while tempMonth
			// keeps "5".
			if(Integer.parseInt(scheduleMonth) < 10) 
				scheduleMonth = 0+scheduleMonth;
			scheduleDay = scheduleDate.get(2);
			tempDay = scheduleDay;
			if(Integer.parseInt(scheduleDay) < 10)
				scheduleDay =0+scheduleDay;
			// With only three items, get(3) throws IndexOutOfBoundsException and the weekday is
			// computed instead.
			try {
				this.week = scheduleDate.get(3);
			} catch (Exception e) {
				week = getWeek(Integer.parseInt(scheduleYear), Integer.parseInt(scheduleMonth), Integer.parseInt(scheduleDay));
			}
			StringBuffer scheduleDateStr = new StringBuffer();
			scheduleDateStr.append(scheduleYear).append("-").append(scheduleMonth).append("-").append(scheduleDay).append(" ").append(week);
			String dateStr = scheduleDateStr.toString();
			btn_startdate.setText(dateStr);
			btn_enddate.setText(dateStr);
			
			String time = getTime(hour, minute);
			btn_starttime.setText(time);
			time = getTime(hour+1, minute);
			btn_endtime.setText(time);	
		}
		
		// Read even when no date list was passed; -1, the default, leaves the form in create mode.
		scheduleID = intent.getIntExtra("scheduleID", -1);
		if(scheduleID != -1) {
			initScheduleInfo();
		}		
	}
	
	/**
	 * month is 1-based because getWeek subtracts one; month 3 and day 7 display as "03" and "07",
	 * and tempMonth and tempDay get the same padded values.
	 */
	public void setDate(int year,int month,int day,int scheduleID) {
		scheduleYear = String.valueOf(year);
		scheduleMonth = getDoubleDigit(month);
		tempMonth = scheduleMonth;
		scheduleDay = getDoubleDigit(day);
		tempDay = scheduleDay;
		week = getWeek(year, month, day);
		StringBuffer scheduleDateStr = new StringBuffer();
		scheduleDateStr.append(scheduleYear).append("-").append(scheduleMonth).append("-").append(scheduleDay).append(" ").append(week);
		String dateStr = scheduleDateStr.toString();
		btn_startdate.setText(dateStr);
		btn_enddate.setText(dateStr);
		
		String time = getTime(hour, minute);
		btn_starttime.setText(time);
		time = getTime(hour+1, minute);
		btn_endtime.setText(time);	

		this.scheduleID = scheduleID;
		
		if(scheduleID != -1) {
			initScheduleInfo();
		}	
	}
	
	/**
	 * Does nothing if the DAO finds no schedule. The end date is split on "-" into year, month and
	 * day, which must be numeric.
	 */
	private void initScheduleInfo() {
		scheduleVO = dao.getScheduleByID(scheduleID);
		if(scheduleVO != null) {
			StringBuffer sb = new StringBuffer();
			int type = scheduleVO.getScheduleTypeID();
			String date;
			String[] dates = scheduleVO.getScheduleEndDate().split("-");
			int endYear = Integer.valueOf(dates[0]);
			int endMonth = Integer.valueOf(dates[1]);
			int endDay = Integer.valueOf(dates[2]);
			String endWeek = getWeek(endYear, endMonth, endDay);
			// For a repeating schedule whose stored start is before the displayed start, the end
			// date keeps the stored length: a stored start of day 1 and end of day 3, opened on
			// day 10, shows day 12 as the end.
			if(type > 0) {
				date = scheduleVO.getScheduleStartDate();
				// Drops the " weekday" suffix to leave the zero-padded yyyy-MM-dd, so compareTo
				// orders the two dates as calendar dates.
				String tmpDate = btn_startdate.getText().toString().replace(" "+week, "");
				if(date.compareTo(tmpDate) < 0) {
					int year = Integer.valueOf(scheduleYear);
					int month = Integer.valueOf(scheduleMonth);
					int day = Integer.valueOf(scheduleDay);					
					
					dates = date.split("-");
					int startYear = Integer.valueOf(dates[0]);
					int startMonth = Integer.valueOf(dates[1]);
					int startDay = Integer.valueOf(dates[2]);
					
					// The three set calls keep the time-of-day taken from getInstance, so the
					// millisecond difference is the day span between stored start and end.
					Calendar calendar = Calendar.getInstance();
					calendar.set(startYear, startMonth-1, startDay);
					long startTime = calendar.getTimeInMillis();
					
					calendar.set(endYear, endMonth-1, endDay);
					long endTime = calendar.getTimeInMillis();

					calendar.set(year, month-1, day);
					long time = calendar.getTimeInMillis();
					time += (endTime-startTime);
					calendar.setTimeInMillis(time);
					
					year = calendar.get(Calendar.YEAR);
					month = calendar.get(Calendar.MONTH) + 1;
					day = calendar.get(Calendar.DAY_OF_MONTH);
					
					endWeek = getWeek(year,month,day);
					
					btn_enddate.setText(new StringBuffer().append(year).append("-").append(getDoubleDigit(month)).append("-").append(getDoubleDigit(day)).append(" ").append(endWeek));
				} else {
					btn_enddate.setText(sb.append(scheduleVO.getScheduleEndDate()).append(" ").append(endWeek));
				} 
			} else {
				btn_enddate.setText(sb.append(scheduleVO.getScheduleEndDate()).append(" ").append(endWeek));
			}
		
			edit_title.setText(scheduleVO.getScheduleSubject());
			String startTime = scheduleVO.getScheduleStartTime();
			String[] time = startTime.split(":");
			// Loads the stored start into the shared hour/minute, so the time picker uses it.
			hour = Integer.parseInt(time[0]);
			minute = Integer.parseInt(time[1]);
			btn_starttime.setText(startTime);
			String endTime = scheduleVO.getScheduleEndTime();
			btn_endtime.setText(endTime);
			// Checking the box fires its listener, which rewrites the time buttons to 00:00 and
			// 23:59 and hides them.
			if(scheduleVO.getAllDayEvent() == 1) {
				ckb_allday.setChecked(true);
			}
			edit_location.setText(scheduleVO.getScheduleLocation());
			edit_description.setText(scheduleVO.getScheduleDescription());
			
			if(scheduleVO.getAllDayEvent()==1) {
				ckb_allday.setChecked(true);
			}
			// Switches to read-only detail mode after all fields are filled.
			setAllViewEnabledFalse();
		}
	}
	
	/**
	 * Replaces Save's listener with one that only unlocks the form and sets isEdit, so the first
	 * tap on the relabelled button edits rather than saves.
	 */
	private void setAllViewEnabledFalse() {
		edit_title.setEnabled(false);
		btn_startdate.setEnabled(false);
		btn_starttime.setEnabled(false);
		btn_enddate.setEnabled(false);
		btn_endtime.setEnabled(false);
		ckb_allday.setEnabled(false);
		sp_alarm.setEnabled(false);
		sp_repeat.setEnabled(false);
		edit_location.setEnabled(false);
		edit_description.setEnabled(false);
		
		txt_top.setText("日程详情");
		btn_delete.setVisibility(View.VISIBLE);
		btn_save.setText(R.string.edit);
		btn_save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setAllViewEnabledTrue();
				isEdit = true;
			}
		});
		
		// Selecting the stored positions fires the spinner listeners, which copy them into
		// remindID and sch_typeID.
		sp_alarm.setSelection(scheduleVO.getRemindID());
		sp_repeat.setSelection(scheduleVO.getScheduleTypeID());
	}
	
	/**
	 * Brings back this class as Save's listener, so the next tap runs the save branch of onClick
	 * with isEdit true.
	 */
	private void setAllViewEnabledTrue() {
		edit_title.setEnabled(true);
		btn_startdate.setEnabled(true);
		btn_starttime.setEnabled(true);
		btn_enddate.setEnabled(true);
		btn_endtime.setEnabled(true);
		ckb_allday.setEnabled(true);
		sp_alarm.setEnabled(true);
		sp_repeat.setEnabled(true);
		edit_location.setEnabled(true);
		edit_description.setEnabled(true);
		
		txt_top.setText("编辑日程");
		btn_delete.setVisibility(View.GONE);
		btn_save.setText(R.string.ok);
		btn_save.setOnClickListener(this);
	}
	
	/**
	 * Subtracts the lead from the start hour or minute without borrowing. A 09:05 start with a 10
	 * minute lead gives "9:-5", and the default lenient SimpleDateFormat rolls that to 8:55.
	 */
	private void setAlarm() {
		AlarmManager mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-d H:m:s",Locale.getDefault());
		int m = 0;
		int h = 0;
		// The reminder counts back from the saved start time, which is 00:00 for an all-day schedule.
		String[] startTimes = scheduleVO.getScheduleStartTime().split(":");
		int adanced = remindAdanced[remindID];
		if(remindID<11) {
			m = adanced;
		} else if(remindID<15) {
			h = adanced;
		}
		// Uses the start date last picked or passed in, held in scheduleYear, tempMonth and
		// tempDay, not the date stored in scheduleVO.
		String start = new StringBuilder().append(Integer.parseInt(scheduleYear)).append("-")
				.append(Integer.parseInt(tempMonth)).append("-").append(Integer.parseInt(tempDay)).append(" ")
				.append(Integer.parseInt(startTimes[0])-h).append(":").append(Integer.parseInt(startTimes[1])-m).append(":").append("0").toString();
		// If parsing fails this stays 0, and the alarm is set for that time.
		long timeStart = 0;
		try {
			timeStart = sdf.parse(start).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		Intent intent = new Intent();
		intent.putExtra("content", edit_title.getText().toString());
		intent.putExtra("time", new StringBuilder().append(scheduleVO.getScheduleStartTime()).append("~").append(scheduleVO.getScheduleEndTime()).toString());
		intent.setClass(context, AlarmReceiver.class);
		// The schedule ID is the request code and FLAG_UPDATE_CURRENT reuses the matching
		// PendingIntent, so saving again replaces that schedule's earlier alarm instead of adding
		// one.
		PendingIntent pi = PendingIntent.getBroadcast(context, scheduleID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		mAlarmManager.set(AlarmManager.RTC_WAKEUP, timeStart, pi);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			this.dismiss();
			break;
		case R.id.btn_delete:
			// Deletes locally first. The server copy is deleted on a background thread only when a
			// mail cookie exists and the schedule has an account, which syncServer sets after a
			// successful upload.
			new AlertDialog.Builder(context).setTitle("删除日程").setMessage("确认删除").setPositiveButton("确认", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,	int which) {
					dao.delete(scheduleID);
					if(lorvilix.esion.core.Global.MAILCOOKIE != null && !(scheduleVO.getAccount() == null)){
						new Thread(new Runnable() {
							public void run() {
								HttpSchedule httpSchedule = new HttpSchedule(lorvilix.esion.core.Global.MAILCOOKIE);
								httpSchedule.quickDeletePersonalCal(scheduleVO.getId());
							}
						}).start();
					}
					isChanged = true;
					isDelete = true;
					dismiss();
				}
			}).setNegativeButton("取消", null).show();
			break;	
		case R.id.btn_save:
			// An empty title shows a dialog and keeps the popup open.
			if (!TextUtils.isEmpty(edit_title.getText().toString())) {
				// An edit reuses the loaded object, so the server ID and account it carries are
				// kept.
				if(!isEdit) {
					scheduleVO = new ScheduleVO();
				}
				scheduleVO.setScheduleSubject(edit_title.getText().toString());
				// split(" ")[0] removes the weekday that follows the date on the button.
				scheduleVO.setScheduleStartDate(btn_startdate.getText().toString().split(" ")[0]);
				scheduleVO.setScheduleStartTime(btn_starttime.getText().toString());
				scheduleVO.setScheduleEndDate(btn_enddate.getText().toString().split(" ")[0]);
				scheduleVO.setScheduleEndTime(btn_endtime.getText().toString());
				scheduleVO.setRemindID(remindID);
				scheduleVO.setScheduleTypeID(sch_typeID);
				scheduleVO.setAllDayEvent(ckb_allday.isChecked()?1:0);
				scheduleVO.setScheduleLocation(edit_location.getText().toString());
				scheduleVO.setScheduleDescription(edit_description.getText().toString());
				
				if(isEdit) {
					scheduleVO.setScheduleID(scheduleID);
					dao.update(scheduleVO);
					setScheduleDateTag(sch_typeID,scheduleYear,tempMonth,tempDay,scheduleID);
					syncServer(scheduleVO);										
				} else {
					// dao.save returns the new ID. On -1 the tag and sync are skipped, but
					// isChanged, setAlarm and dismiss below still run.
					scheduleID = dao.save(scheduleVO);
					if(scheduleID != -1) {
						scheduleVO.setScheduleID(scheduleID);
						setScheduleDateTag(sch_typeID,scheduleYear,tempMonth,tempDay,scheduleID);
						syncServer(scheduleVO);
					}
				}

				isChanged = true;
				setAlarm();
				dismiss();
			} else {
				new AlertDialog.Builder(context).setTitle("输入日程").setMessage("日程信息不能为空").setPositiveButton("确认", null).show();
			}
			break;
		case R.id.btn_starttime:
			// Seeded with the shared hour/minute, and updates them. When both date texts match and
			// the end now sorts before the start, the end moves to one hour after the start,
			// clamped by getTime: a start of 23:30 gives an end of 23:30.
			new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
				@Override
				public void onTimeSet(TimePicker view, int hourOfDay, int min) {
					hour = hourOfDay;
					minute = min;
					String startTime = getTime(hourOfDay, min);
					btn_starttime.setText(startTime);
					String endTime = btn_endtime.getText().toString();
					String startDate = btn_startdate.getText().toString();
					String endDate = btn_enddate.getText().toString();
					if(startDate.equals(endDate)) {
						if(endTime.compareTo(startTime)<0) {
							btn_endtime.setText(getTime(hourOfDay+1, min));
						}
					}
				}
			}, hour, minute, true).show();
			break;
		case R.id.btn_startdate:
			// DatePicker months are zero-based, hence the +1 here and the -1 when seeding.
			// scheduleMonth and scheduleDay are not updated. An end date text that sorts before
			// the new start is replaced by the start.
			new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					scheduleYear = String.valueOf(year);
					tempMonth = getDoubleDigit(monthOfYear+1);
					tempDay = getDoubleDigit(dayOfMonth);
					week = getWeek(year, monthOfYear+1, dayOfMonth);
					StringBuffer scheduleDateStr = new StringBuffer();
					scheduleDateStr.append(scheduleYear).append("-").append(tempMonth).append("-").append(tempDay).append(" ").append(week);
					String dateStr = scheduleDateStr.toString();
					btn_startdate.setText(dateStr);
					String enddate = btn_enddate.getText().toString();
					if(enddate.compareTo(dateStr) < 0) {
						btn_enddate.setText(dateStr);
					}
				}
			}, Integer.parseInt(scheduleYear), Integer.parseInt(tempMonth) -1, Integer.parseInt(tempDay)).show();
				break;
		case R.id.btn_endtime:
			// The end picker starts from the end time currently shown.
			String endtime = btn_endtime.getText().toString();
			String[] times = endtime.split(":");
			int endhours = Integer.valueOf(times[0]);
			int endMinutes = Integer.valueOf(times[1]);
			new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
				@Override
				public void onTimeSet(TimePicker view, int hourOfDay, int min) {
					String startTime = btn_starttime.getText().toString();
					String endTime = getTime(hourOfDay, min);
					String startDate = btn_startdate.getText().toString();
					String endDate = btn_enddate.getText().toString();
					// A new end time is kept only if the end date is later than the start, or the
					// same date with a later time; otherwise the pick is ignored without a
					// message.
					if (endDate.compareTo(startDate)>0 || endDate.equals(startDate)&&endTime.compareTo(startTime)>0 || endDate.compareTo(startDate)>0) {
						btn_endtime.setText(endTime);
					}
				}
			}, endhours, endMinutes, true).show();
			break;
		case R.id.btn_enddate:
			// The end date picker starts from the date on the end button; a picked date earlier
			// than the start is refused with a centred toast and the button is left as it was.
			String enddate = btn_enddate.getText().toString();
			String[] dates = enddate.split(" ")[0].split("-");
			int year = Integer.valueOf(dates[0]);
			int month = Integer.valueOf(dates[1]);
			int day = Integer.valueOf(dates[2]);
			new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					String startDate = btn_startdate.getText().toString();
					String endDate = new StringBuffer().append(year).append("-").append(getDoubleDigit(monthOfYear+1)).append("-").append(getDoubleDigit(dayOfMonth)).append(" ").append(getWeek(year, monthOfYear+1, dayOfMonth)).toString();
					if(endDate.compareTo(startDate)<0) {
						Toast toast = Toast.makeText(context, "结束日期不能早于开始日期", Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
						toast.show();
					} else {
						btn_enddate.setText(endDate);
					}
				}
			}, year, month-1, day).show();
			break;
		}
	}

	/**
	 * Pads values below 10 with a leading zero: 7 gives "07", 12 stays "12".
	 */
	private String getDoubleDigit(int value) {
		String result = String.valueOf(value);
		if(value < 10) {
			result = "0" + value;
		}		
		return result;
	}
	
	/**
	 * monthOfYear is 1-based. DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), and each value
	 * maps to a Chinese weekday label.
	 */
	protected static String getWeek(int year, int monthOfYear, int dayOfMonth) {
		Calendar calendar = Calendar.getInstance();
		calendar.set(year, monthOfYear-1, dayOfMonth);
		int index = calendar.get(Calendar.DAY_OF_WEEK);
		String week = "";
		switch (index) {
		case 1:
			week = "星期日";
			break;
		case 2:
			week = "星期一";
			break;
		case 3:
			week = "星期二";
			break;
		case 4:
			week = "星期三";
			break;
		case 5:
			week = "星期四";
			break;
		case 6:
			week = "星期五";
			break;
		case 7:
			week = "星期六";
		}
		return week;
	}

	/**
	 * Runs only with a mail cookie, on a background thread. A new schedule is first added to the
	 * server, and on success it takes the server ID and account. An edit skips the add. In both
	 * cases saveCalendar runs, and the sync time is written back locally.
	 */
	private void syncServer(final ScheduleVO schedulevo) {
		if(lorvilix.esion.core.Global.MAILCOOKIE != null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					String subject = schedulevo.getScheduleSubject();
					String startDate = schedulevo.getScheduleStartDate();
					String startTime = schedulevo.getScheduleStartTime();
					String endDate = schedulevo.getScheduleEndDate();
					String endTime = schedulevo.getScheduleEndTime();
					int allDayEvent = schedulevo.getAllDayEvent();
					HttpSchedule httpSchedule = new HttpSchedule(lorvilix.esion.core.Global.MAILCOOKIE);
					boolean isSucceed = false;
					// Reads isEdit when the thread runs, not when syncServer was called.
					if(!isEdit) {
						isSucceed = httpSchedule.quickAddPersonalCal(subject, startDate + " " + startTime, endDate + " " + endTime, String.valueOf(allDayEvent));
					}
					if(isSucceed || isEdit) {
						if(isSucceed) {
							int id = httpSchedule.getId();
							schedulevo.setId(id);
							schedulevo.setAccount(lorvilix.esion.core.Global.strUserID);
						}
						httpSchedule.saveCalendar(schedulevo);
						schedulevo.setUpTime(System.currentTimeMillis()); //同步设置同步时间
						dao.update(schedulevo);
					}
				}
			}).start();
		}
	} // syncServer END
	
	/**
	 * Hours above 23 are held at 23, so adding one hour never rolls past midnight; (24, 5) gives
	 * "23:05" and (9, 5) gives "09:05".
	 */
	private String getTime(int hour,int minute) {
		if (hour>23) {
			hour = 23;
		}
		String hour_c = String.valueOf(hour);
		String minute_c = String.valueOf(minute);
		if (hour<10) {
			hour_c = "0"+hour_c;
		}
		if (minute<10) {
			minute_c = "0"+minute_c;
		}
		return new StringBuilder().append(hour_c).append(":").append(minute_c).toString();
	}
	/**
	 * 检查提醒
	 */
	public static void setAlart(Context context){
		// Collects the schedules tagged for today and arms a reminder for each one that falls on
		// today. That covers a start date of today, or a repeat type that matches today.
		ScheduleDAO dao = new ScheduleDAO(context);
		Calendar mCalendar= Calendar.getInstance();
		mCalendar.setTimeInMillis(System.currentTimeMillis());
		int year = mCalendar.get(Calendar.YEAR);
		int month = mCalendar.get(Calendar.MONTH)+1;
		int day = mCalendar.get(Calendar.DAY_OF_MONTH);
		
		String[] scheduleIDs = dao.getScheduleByTagDate(year,month,day);
		// Built without zero-padding, which the "yyyy-M-d" pattern in getAlartime accepts.
		String date = new StringBuilder().append(year).append("-").append(month).append("-").append(day).toString();
		if(scheduleIDs != null && scheduleIDs.length > 0) {
			for (int i = 0; i < scheduleIDs.length; i++) {
				ScheduleVO scheduleVO = dao.getScheduleByID(Integer.parseInt(scheduleIDs[i]));
				String startTime = scheduleVO.getScheduleStartTime();
				int m = 0;
				int h = 0;
				int remindID = scheduleVO.getRemindID();
				int adanced = remindAdanced[remindID];
				if(remindID<11) {
					m = adanced;
				} else if(remindID<15) {
					h = adanced;
				}
				String[] dates = scheduleVO.getScheduleStartDate().split("-");
				int matchYear = Integer.parseInt(dates[0]);
				int matchMonth = Integer.parseInt(dates[1]);
				int matchDay = Integer.parseInt(dates[2]);
				int typeID = scheduleVO.getScheduleTypeID();
				// A start date of today matches any repeat type.
				if(matchYear == year && matchMonth == month && matchDay == day) {
					// Compares the start time, not the earlier reminder time, with now, so a
					// reminder may be armed for a moment already past; a failed parse returns 0
					// and arms nothing.
					if(getAlartime(date, startTime)>=mCalendar.getTimeInMillis()) {
						setAlarm(context,date, startTime, scheduleVO, h, m);
					} 
				} else if((matchYear < year || (matchYear == year && matchMonth < month ) || (matchYear == year && matchMonth == month && matchDay < day )) && typeID == 1) {
					if(getAlartime(date, startTime)>=mCalendar.getTimeInMillis()) {
						setAlarm(context,date, startTime, scheduleVO,h,m);
					} 
				} else {
					String week1 = getWeek(year , month , day);
					String week2 = getWeek(matchYear  , matchMonth , matchDay );
					// Type 2 matches an earlier start on the same weekday as today.
					if((matchYear < year || (matchYear == year&&matchMonth < month) || (matchYear == year&&matchMonth == month&&matchDay < day)) && week1.equals(week2) && typeID == 2) {
						if(getAlartime(date, startTime)>=mCalendar.getTimeInMillis()) {
							setAlarm(context,date, startTime, scheduleVO,h,m);
						} 
					} else if(((matchYear < year && matchDay == day) || (matchYear == year && matchDay == day)) && typeID == 3) {
						if(getAlartime(date, startTime)>=mCalendar.getTimeInMillis()) {
							setAlarm(context,date, startTime, scheduleVO,h,m);
						} 
					} else if(matchYear < year && matchMonth == month && matchDay == day && typeID == 4) {
						if(getAlartime(date, startTime)>=mCalendar.getTimeInMillis()) {
							setAlarm(context,date, startTime, scheduleVO,h,m);
						} 
					}
				}
			} 
		}
	}
	
	/**
	 * Subtracts the lead like the instance setAlarm does. The result can be "9:-5", which the
	 * lenient parse in getAlartime rolls back to 8:55; the schedule ID as request code replaces
	 * any earlier alarm for it.
	 */
	private static void setAlarm(Context context,String date, String startTime, ScheduleVO scheduleVO, int h, int m) {
		String endTime = scheduleVO.getScheduleEndTime();
		String[] times = startTime.split(":");
		int hour = Integer.parseInt(times[0]) - h;
		int minute = Integer.parseInt(times[1]) - m;
		String remindTime = new StringBuilder().append(hour).append(":").append(minute).toString();
		long time = getAlartime(date,remindTime);
		String content = scheduleVO.getScheduleSubject();

		AlarmManager mAlarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent();
		intent.putExtra("content", content);
		intent.putExtra("time", new StringBuilder().append(remindTime).append("~").append(endTime).toString());
		intent.setClass(context, AlarmReceiver.class);
		PendingIntent pi = PendingIntent.getBroadcast(context, scheduleVO.getScheduleID(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
		mAlarmManager.set(AlarmManager.RTC_WAKEUP, time, pi);
	}
	
	/**
	 * Appends ":0" seconds to match the pattern, uses the default locale, and returns 0 when
	 * parsing fails because the exception is swallowed.
	 */
	private static long getAlartime(String date,String time) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-d H:m:s");
		String start = new StringBuilder().append(date).append(" ").append(time).append(":").append("0").toString();
		long timeStart = 0;
		try {
			timeStart = sdf.parse(start).getTime();
		} catch (Exception e) {
		}		
		return timeStart;
	}

}
