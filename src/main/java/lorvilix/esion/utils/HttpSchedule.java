/*
 * Client for a mail server's calendar endpoint. Each public operation builds a URL-encoded UTF-8
 * form body from a format string, posts it through post with the session cookie, and parses the
 * reply as JSON. Results come back as a boolean or an array. Side data lands in fields read later
 * through getters: the new event id, the last error message and the list of calendar objects.
 * Failures are reported through the return value and msg, not thrown: post returns an empty
 * string, and parsing that string throws a JSONException that each caller catches.
 */
package lorvilix.esion.utils;

import lorvilix.esion.browser.calendar.ScheduleVO;
import lorvilix.esion.core.Global;
import lorvilix.esion.helper.JSONHelper;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 日程http请求
 */
public class HttpSchedule {

	/**
	 * Each action URL is this prefix plus a method name; the parameters go in the request body,
	 * not the URL.
	 */
	private String url = Global.FDMAILHOST + "/webmail/calendar/calendar.do?method=";
	// 新增日程 请求参数
	private String addMethod = "quickAddPersonalCal";
	private String addParams = "&CalendarTitle=%s&CalendarStartTime=%s&CalendarEndTime=%s&IsAllDayEvent=%s";

	// 修改日程 请求参数
	private String saveMethod = "SaveCalendar";
	private String saveParams = "&subject=%s&colorvalue=%s&stpartdate=%s&stparttime=%s&etpartdate=%s&etparttime=%s&IsAllDayEvent=%s&masterId=%s&location=%s&remindMode=%s&attendees=%s&description=%s&timezone=%s&id=%s";
	
	private final String charsetName = "UTF-8";
	private String mCookie;
	/**
	 * Lookup tables indexed by the value object's masterId and remindMode, so those must lie
	 * within 0-1 and 0-2; the chosen label text, not the index, is sent.
	 */
	private String[] masterId = {"重要记事","一般记事"};
	private String[] remindMode = {"邮件提醒","短信提醒","即时通讯提醒"};

	// 删除日程 请求参数
	private String deleteMethod = "quickDeletePersonalCal";
	private String deleteParams = "&calendarId=%s&type=0";

	// 获取日程日历 请求参数
	private String getMethod = "GetCalendarData";
	private String getParams = "&showdate=%s&viewtype=%s";

	// 获取日程日历 请求参数
	private String getDataMethod = "GetPersonalCalViewData";

	private String msg;
	/**
	 * Set only by a successful quickAddPersonalCal; failed calls leave the previous value.
	 */
	private int id = -1;// 据服务器返回，初始为-1
	/**
	 * Replaced by getCalendarDate on success and kept as is on failure.
	 */
	private List<JSONObject> jsonObjs = new ArrayList<JSONObject>();

	public HttpSchedule(String cookie) {
		mCookie = cookie;
	}

	/**
	 * 快速新增日程
	 * @return
	 */
	public boolean quickAddPersonalCal(String calendarTitle, String calendarStartTime, String calendarEndTime, String isAllDayEvent) {
		boolean flag = true;
		try {
			String actionUrl = url + addMethod;
			// Every value is URL-encoded before formatting, so a title such as a&b is sent as
			// a%26b and cannot split the field list.
			String params = String.format(addParams, // 编码
					URLEncoder.encode(calendarTitle, charsetName), 
					URLEncoder.encode(calendarStartTime, charsetName), 
					URLEncoder.encode(calendarEndTime, charsetName), 
					URLEncoder.encode(isAllDayEvent, charsetName));
			String result = this.post(actionUrl, params);
			JSONObject jsonObj = new JSONObject(result); 
			// On success the reply's data field holds the new event's id.
			if (jsonObj.getBoolean("success")) {// 成功,
				id = jsonObj.getInt("data");
			} else {
				flag = false;
				msg = jsonObj.getString("msg");
			}
		} catch (UnsupportedEncodingException e) {
			flag = false;
			e.printStackTrace();
			msg = e.getMessage();
		} catch (JSONException e) {
			flag = false;
			e.printStackTrace();
			msg = e.getMessage();
		}
		return flag;
	}

	/**
	 * 保存日程
	 * @param scheduleVO
	 * @return
	 */
	public boolean saveCalendar(ScheduleVO scheduleVO) {
		boolean flag = true;
		boolean isAllDayEvent = false; 
		// Only the value 1 counts as an all-day event; the flag is sent as the text true or false.
		if(scheduleVO.getAllDayEvent() == 1){
			isAllDayEvent = true;
		}
		try {
			String actionUrl = url + saveMethod;
			String params = String.format(saveParams, // 编码
					URLEncoder.encode(scheduleVO.getScheduleSubject(), charsetName), 
					URLEncoder.encode(String.valueOf(scheduleVO.getColorValue()), charsetName), 
					URLEncoder.encode(scheduleVO.getScheduleStartDate(), charsetName), 
					URLEncoder.encode(scheduleVO.getScheduleStartTime(), charsetName),
					URLEncoder.encode(scheduleVO.getScheduleEndDate(), charsetName), 
					URLEncoder.encode(scheduleVO.getScheduleEndTime(), charsetName), 
					URLEncoder.encode(String.valueOf(isAllDayEvent), charsetName), 
					URLEncoder.encode(masterId[scheduleVO.getMasterId()], charsetName), 
					URLEncoder.encode(scheduleVO.getScheduleLocation(), charsetName), 
					URLEncoder.encode(remindMode[scheduleVO.getRemindMode()], charsetName), 
					URLEncoder.encode(scheduleVO.getAttendees(), charsetName), 
					URLEncoder.encode(scheduleVO.getScheduleDescription(), charsetName),
					URLEncoder.encode(String.valueOf(scheduleVO.getTimeZone()), charsetName),
					URLEncoder.encode(String.valueOf(scheduleVO.getId()), charsetName));
			String result = this.post(actionUrl, params);
			JSONObject jsonObj = new JSONObject(result);
			if (!jsonObj.getBoolean("success")) {// 不成功,反馈消息
				flag = false;
				msg = jsonObj.getString("msg");
			}
		} catch (UnsupportedEncodingException e) {
			flag = false;
			e.printStackTrace();
			msg = e.getMessage();
		} catch (JSONException e) {
			flag = false;
			e.printStackTrace();
			msg = e.getMessage();
		}
		return flag;
	}

	/**
	 * 删除日程
	 * @param id
	 * @return
	 */
	public boolean quickDeletePersonalCal(int id) {
		boolean flag = true;
		try {
			String actionUrl = url + deleteMethod;
			String params = String.format(deleteParams,// 编码
					URLEncoder.encode(String.valueOf(id), charsetName));
			// The id goes out as the calendarId field, with a fixed type of 0.
			String result = this.post(actionUrl, params);
			JSONObject jsonObj = new JSONObject(result);
			if (!jsonObj.getBoolean("success")) {// 不成功,反馈消息
				flag = false;
				msg = jsonObj.getString("msg");
			}
		} catch (UnsupportedEncodingException e) {
			flag = false;
			e.printStackTrace();
			msg = e.getMessage();
		} catch (JSONException e) {
			flag = false;
			e.printStackTrace();
			msg = e.getMessage();
		}
		return flag;
	}

	/**
	 * 获取日历数据
	 * 
	 * @param showdate
	 * @param viewtype
	 * @return
	 */
	public boolean getCalendarDate(String showdate, String viewtype) {

		boolean flag = true;
		try {
			String actionUrl = url + getMethod;
			String params = String.format(getParams,
					URLEncoder.encode(showdate, charsetName), 
					URLEncoder.encode(viewtype, charsetName));
			String result = this.post(actionUrl, params);
			JSONObject jsonObj = new JSONObject(result);

			if (jsonObj.getBoolean("success")) {
				JSONArray array = jsonObj.getJSONArray("result");
				// The list is cleared only once the reply reports success, so a failed request
				// keeps the earlier objects.
				jsonObjs.clear();
				for (int i = 0; i < array.length(); i++) {
					jsonObjs.add(array.getJSONObject(i));
				}
			} else {
				flag = false;
				msg = jsonObj.getString("msg");
			}
		} catch (UnsupportedEncodingException e) {
			flag = false;
			e.printStackTrace();
			msg = e.getMessage();
		} catch (JSONException e) {
			flag = false;
			e.printStackTrace();
			msg = e.getMessage();
		}

		return flag;
	}

	/**
	 * 获取日程事件列表
	 * 
	 * @param showdate
	 * @param viewtype
	 * @return
	 */
	public JSONArray getSchedule(String showdate, String viewtype) {

		// Stays null when encoding, posting or parsing fails. The success flag is not checked, so
		// any reply holding an events array is returned.
		JSONArray array = null;
		try {
			String actionUrl = url + getDataMethod;
			String params = String.format(getParams,
					URLEncoder.encode(showdate, charsetName), 
					URLEncoder.encode(viewtype, charsetName));
			String result = this.post(actionUrl, params);
			JSONObject jsonObj = new JSONObject(result);
			array = jsonObj.getJSONArray("events");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			msg = e.getMessage();
		} catch (JSONException e) {
			e.printStackTrace();
			msg = e.getMessage();
		}

		return array;
	}

	/**
	 * 获取个人日程视图数据
	 * @param showdate
	 * @param viewtype
	 * @return
	 */
	public boolean getPersonalCalViewData(String showdate, String viewtype) {

		boolean flag = true;
		try {
			// Uses the same method and parameters as getSchedule but reports only whether the
			// server said success, discarding the data.
			String actionUrl = url + getDataMethod;
			String params = String.format(getParams,
					URLEncoder.encode(showdate, charsetName), 
					URLEncoder.encode(viewtype, charsetName));
			String result = this.post(actionUrl, params);
			JSONObject jsonObj = new JSONObject(result);

			if (!jsonObj.getBoolean("success")) {// 不成功
				flag = false;
				msg = jsonObj.getString("msg");
			}
		} catch (UnsupportedEncodingException e) {
			flag = false;
			e.printStackTrace();
			msg = e.getMessage();
		} catch (JSONException e) {
			flag = false;
			e.printStackTrace();
			msg = e.getMessage();
		}
		return flag;
	}

	/**
	 * 发送POST请求
	 * @param actionUrl
	 * @param params
	 * @return
	 */
	private String post(String actionUrl, String params) {
		String result = "";
		HttpURLConnection conn = null;
		try {
			URL url = new URL(actionUrl);
			conn = (HttpURLConnection) url.openConnection();
			// The fixed blackbird value is sent ahead of the session cookie in the same header.
			conn.setRequestProperty("Cookie", "blackbird={pos:1,size:0,load:null};"+mCookie);
			conn.setDoOutput(true);
			// Only the connect is bounded, at 6000 ms; no read timeout is set here.
			conn.setConnectTimeout(6000);

			DataOutputStream outStream = new DataOutputStream(conn.getOutputStream());
			outStream.write(params.getBytes(charsetName));
			outStream.flush();
			outStream.close();
			// Any status other than 200 is thrown and then caught below, so the method returns the
			// empty string, as it does for network errors.
			if (conn.getResponseCode() == 200) {
				InputStream is = conn.getInputStream();
				result = JSONHelper.convertStreamToString(is);
			} else {
				throw new RuntimeException("请求url失败");
			}
		} catch (Exception e) {
			
		} finally {
			// The connection is released whether the post succeeded or not.
			if (conn != null) {
				conn.disconnect();
			}
		}
		return result;
	}

	public int getId() {
		return id;
	}

	public String getMsg() {
		return msg;
	}

	public List<JSONObject> getJsonObjs() {
		return jsonObjs;
	}

	public void setJsonObjs(List<JSONObject> jsonObjs) {
		this.jsonObjs = jsonObjs;
	}

}
