/*
 * A feedback screen that shows an optional screenshot from external storage and lets the user pick
 * a category, which prefills the title. On OK or Post it sends the feedback in two HTTP posts on
 * one background thread. The first post fetches a serial number (FNUMBER), and submitFeedBack runs
 * only when that number is non-empty. submitFeedBack fills the Global format templates and posts
 * the body. Both posts send the cookie read at creation. Every outcome is posted as a string
 * message to MyHandler, which shows it as a centered toast on the UI thread.
 */
package lorvilix.esion.browser;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import lorvilix.esion.core.Base;
import lorvilix.esion.core.Global;
import lorvilix.esion.utils.HttpPostTool;

import com.ixretro.esionhd.R;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedBackActivity extends Base implements View.OnClickListener {

	private Button btn_cancel;
	private Button btn_ok;
	private Button btn_post;
	private EditText edit_receiver;
	private EditText edit_title;
	private EditText edit_info;
	private RadioGroup group_radio;
	private RadioButton btn_radio1;
	private RadioButton btn_radio2;
	/**
	 * Path relative to the external storage root; null when the intent carries no screenshot, and
	 * then setViews loads no image.
	 */
	private String fileName;
	private ImageView img_result;
	private MyHandler mHandler;
	private String errorMsg;
	private String cookie;
	/**
	 * Written by the worker thread just before submitFeedBack reads it on that same thread.
	 */
	private String fNumber;
	private String fileInfo;
	/**
	 * Kept so postFeedBack can tell whether an earlier post chain is still running.
	 */
	private Thread postThread;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_feedback);

		Intent intent = getIntent();
		fileName = intent.getStringExtra("fileName");
		fileInfo = intent.getStringExtra("fileInfo");
		// Read once here, so a later change to Global.EAPCOOKIE does not reach an open screen.
		cookie = Global.EAPCOOKIE;

		findViews();
		setViews();
	}

	private void findViews() {
		btn_cancel = (Button) findViewById(R.id.btn_cancel);
		btn_ok = (Button) findViewById(R.id.btn_ok);
		btn_post = (Button) findViewById(R.id.btn_post);

		group_radio = (RadioGroup) findViewById(R.id.group_radio);
		btn_radio1 = (RadioButton) findViewById(R.id.btn_radio1);
		btn_radio2 = (RadioButton) findViewById(R.id.btn_radio2);

		edit_receiver = (EditText) findViewById(R.id.edit_receiver);
		edit_title = (EditText) findViewById(R.id.edit_title);
		edit_info = (EditText) findViewById(R.id.edit_info);
		img_result = (ImageView) findViewById(R.id.img_result);
		// Created on the UI thread, so the handler uses the main looper and its toasts appear on
		// the UI thread although messages come from the worker.
		mHandler = new MyHandler(this);
	}

	private void setViews() {
		btn_cancel.setOnClickListener(this);
		btn_ok.setOnClickListener(this);
		btn_post.setOnClickListener(this);

		group_radio
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// Picking a category replaces any title the user typed; a button labelled
						// X sets the title to 【X】.
						switch (checkedId) {
						case R.id.btn_radio1:
							edit_title.setText("【" + btn_radio1.getText() + "】");
							break;
						case R.id.btn_radio2:
							edit_title.setText("【" + btn_radio2.getText() + "】");
							break;
						}
					}
				});

		if (fileName != null) {
			// For example, a fileName of a/b.png resolves to the storage root, then "/", then
			// a/b.png.
			String pathName = Environment.getExternalStorageDirectory() + "/"
					+ fileName;
			Drawable drawable = BitmapDrawable.createFromPath(pathName);
			img_result.setImageDrawable(drawable);
		}
	}

	@Override
	public void onClick(View v) {
		// OK and Post behave the same; both start the same two-step post.
		switch (v.getId()) {
		case R.id.btn_cancel:
			finish();
			break;
		case R.id.btn_ok:
			postFeedBack();// 信息录入
			break;
		case R.id.btn_post:
			postFeedBack();
			break;
		}
	}

	/**
	 * The network calls run on a new thread. A click while that thread still runs starts nothing.
	 */
	private void postFeedBack(){
		// This check runs on the UI thread at each click, so at most one post chain runs at a
		// time.
		if (postThread != null && postThread.isAlive())
			return;
		postThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// 获取流水号单号
				String actionUrl = Global.POSTFNUMBER;
				Map<String, String> params = new HashMap<String, String>();
				params.put(Global._BODY, Global.BODY);
				// An empty response skips parsing and is reported through the else branch below.
				String json = HttpPostTool.postParams(actionUrl, params, cookie);
				System.out.println("json:" + json);
				if(!json.equals("")){
					try {
						JSONObject jsonObj = new JSONObject(json);
						boolean isSucceed = jsonObj.getBoolean("succeed");
						if(isSucceed){
							JSONObject data = jsonObj.getJSONObject("dataPack");
							JSONArray rows = data.getJSONArray("rows");
							// Only the first row is used; the serial number is read from its
							// FNUMBER field.
							JSONObject rowsObj = rows.getJSONObject(0);
							fNumber = rowsObj.getString("FNUMBER");
							if(fNumber!=null&&!fNumber.equals("")){
								// Runs on this worker thread, so the second network call also
								// stays off the UI thread.
								submitFeedBack();
							}else{
								errorMsg = "单号为空";
								Message msg = mHandler.obtainMessage();
								msg.obj = errorMsg;
								mHandler.sendMessage(msg);
							}
						}else{
							errorMsg = "获取单号失败";
							Message msg = mHandler.obtainMessage();
							msg.obj = errorMsg;
							mHandler.sendMessage(msg);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						errorMsg = e.toString();
						Message msg = mHandler.obtainMessage();
						msg.obj = errorMsg;
						mHandler.sendMessage(msg);
					}
				}else{
					errorMsg = "获取单号失败";
					Message msg = mHandler.obtainMessage();
					msg.obj = errorMsg;
					mHandler.sendMessage(msg);
				}				
			}
		});
		postThread.start();
	}
	
	private void submitFeedBack() {
		try {
			// A new random id for each submission, the first value passed to the submit template.
			String uuid = UUID.randomUUID().toString();
			String title = edit_title.getText().toString();
			// The timestamp uses the device's default time zone, in a 19-character year-to-second
			// form.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String time = sdf.format(new Date());
			String softVer = Global.version;
			// fileInfo is split on ';', and its second field is the image name placed in the img
			// src; without it (no screenshot) the src is empty.
			String[] fields = fileInfo == null ? new String[0] : fileInfo.split(";");
			String src = fields.length > 1 ? fields[1] : "";
			
			String info = edit_info.getText().toString();
			String content=Global.feedBackContent;
			
			// Fills the content template by position: user id, app version, image name and the
			// escaped feedback text.
			content = String.format(content, Global.strUserID, softVer, src, jsonText(info));
			System.out.println("content:"+content);
			
			String receiver = edit_receiver.getText().toString();
			String type = "";
			// With no category checked, type stays empty and is sent as an empty value.
			switch (group_radio.getCheckedRadioButtonId()) {
			case R.id.btn_radio1:
				type = btn_radio1.getText().toString();
				break;
			case R.id.btn_radio2:
				type = btn_radio2.getText().toString();
				break;
			}
			// Arguments are positional, so their order must match the template's placeholders; the
			// user id fills two of them. Title and receiver are escaped here, but content was
			// already built above and goes in as it is.
			String submitData = String.format(Global.feedbackSubmitBody, uuid,
					fNumber, Global.strUserID, jsonText(title), Global.strUserID, time,
					softVer, content, jsonText(receiver), type);
			String actionUrl = Global.FEEDBACKSUBMITURL;
			Map<String, String> params = new HashMap<String, String>();
			params.put(Global._BODY, submitData);
			System.out.println("submitData:" + submitData);
			String json = HttpPostTool.postParams(actionUrl, params, cookie);
			System.out.println("json2:" + json);
			// A response that is not JSON, or lacks succeed, lands in the catch and shows the
			// generic failure toast.
			JSONObject jsonObj = new JSONObject(json);
			boolean isSucceed = jsonObj.getBoolean("succeed");
			if (isSucceed) {
				errorMsg = "现场反馈成功";
				Message msg = mHandler.obtainMessage();
				msg.obj = errorMsg;
				mHandler.sendMessage(msg);
				finish();
			}else{
				errorMsg = "现场反馈失败";
				Message msg = mHandler.obtainMessage();
				msg.obj = errorMsg;
				mHandler.sendMessage(msg);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Message msg = mHandler.obtainMessage();
			msg.obj = "现场反馈失败";
			mHandler.sendMessage(msg);
		}
	}

	/** Typed text as the inside of a JSON string, so quotes and backslashes keep the body valid. */
	private static String jsonText(String text) {
		// quote wraps the text in double quotes and escapes it; the substring removes those
		// quotes, so a"b becomes a\"b.
		String quoted = JSONObject.quote(text);
		return quoted.substring(1, quoted.length() - 1);
	}

	/**
	 * 消息处理
	 * 
	 */
	private static class MyHandler extends Handler {

		/**
		 * A weak reference lets a queued message avoid keeping a closed activity alive.
		 */
		WeakReference<FeedBackActivity> mActivity;

		public MyHandler(FeedBackActivity activity) {
			mActivity = new WeakReference<FeedBackActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Each message built in this class carries a String in obj, so this cast holds for all
			// of them.
			String errorMsg = (String) msg.obj;
			Toast toast = Toast.makeText(mActivity.get(), errorMsg,
					Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}

	}

}
