/*
 * Hosts the app's web pages in a WebView that is set up for script use, intercepts downloads, and
 * exposes two script bridges, "PageToAPad" and "esionPTA". Through these bridges a page can open
 * the audio recorder or player, the image picker, the camera, the photo viewer, and wheel-style
 * date and time pickers. Picker results are sent back by calling the page function
 * dateTimePickerCallBack. The bridge methods store the page's JSON config, the upload mode, the
 * image quality and the camera file path in fields. The host activity later reads these through
 * the getters and uploadAttachment. For the type-1 upload path, a config-taking bridge call must
 * therefore run before uploadAttachment.
 */
package lorvilix.esion.browser.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.WebSettings;
import android.webkit.WebSettings.LayoutAlgorithm;
import android.webkit.WebSettings.PluginState;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Toast;

import lorvilix.esion.browser.AudioRecordActivity;
import lorvilix.esion.browser.DownloadListActivity;
import lorvilix.esion.browser.HomeActivity;
import lorvilix.esion.browser.components.DownloadItem;
import lorvilix.esion.browser.components.SeePhotosActivity;
import lorvilix.esion.browser.components.ImagePickerActivity;
import lorvilix.esion.browser.components.WheelDatePickerDialog;
import lorvilix.esion.browser.components.WheelDateTimePickerDialog;
import lorvilix.esion.browser.components.WheelDateToDatePickerDialog;
import lorvilix.esion.browser.components.WheelTimePickerDialog;
import lorvilix.esion.core.Global;
import lorvilix.esion.utils.HttpPostTool;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomWebView extends WebView {
	
	private WebSettings settings;
	/**
	 * uploadAttachment reads this field. A value of 0 goes to uploadMailAttachment, and any other
	 * value goes to uploadEAPAttachment. It starts at 0, and only the config-taking bridge methods
	 * change it, always to 1; nothing here sets it back.
	 */
	private int type=0; // 0表示邮箱、1表示EAP
	/**
	 * Created lazily by uploadAttachment and passed to HttpPostTool.post. The dialog's cancel
	 * button sets its flag, and only a call with index 0 clears it.
	 */
	private UploadInfo uploadInfo;
	/**
	 * Built once and then reused for every file and every batch. Each uploadAttachment call
	 * refreshes only the message and the cancel button.
	 */
	private ProgressDialog uploadDialog;
	/**
	 * Raw JSON text from the page. uploadEAPAttachment reads upload_url, post_params, callFunc and
	 * callParam from it. It stays null until a config-taking bridge method runs.
	 */
	private String mConfig;
	final private int defaultImageQuality = 40;
	/**
	 * Replaced on each picker or camera call by the config's imageQuality. When that key is
	 * missing or the JSON is invalid, it falls back to 40. The host reads it through
	 * getImageQuality.
	 */
	private int imageQuality = defaultImageQuality;
	/**
	 * The file the camera app is told to write. It is set before the camera is launched, so the
	 * result handler can find the photo through getCaptureFilePath.
	 */
	protected String captureFilePath;
	private HomeActivity homeActivity;
	private Context mContext;
	private boolean isFinished;

	/**
	 * Kept in fields so that dateTimePicker can refuse to open a second dialog of the same kind
	 * while one is still showing.
	 */
	public WheelDateTimePickerDialog wheelDateTimePickerDialog;
	public WheelDatePickerDialog wheelDatePickerDialog;
	public WheelTimePickerDialog wheelTimePickerDialog;

	public  WheelDateToDatePickerDialog wheelDateDatePickerDialog;

	/**
	 * These strings are matched case-insensitively against the "type" member of the JSON passed to
	 * dateTimePicker.
	 */
	private final String TYPEDATETIME = "datetime";

	private final String TYPEDATE = "date";

	private final String TYPETIME = "time";

	private  final String TYPEDATETODATE = "datetodate";

	/**
	 * The activity serves both as the Context and as the host that receives activity results.
	 * Settings and bridges are installed before any page loads.
	 */
	public CustomWebView(HomeActivity ha) {
		super(ha);
		homeActivity = ha;
		mContext = ha;
		setWebSettings();
		addJavascriptInterface();
		this.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Focusing on touch lets page input fields take the keyboard. Returning false
				// leaves the event for the WebView to scroll, zoom and click.
				v.requestFocusFromTouch();
				// Checking for ACTION_DOWN makes goFullScreen run once per gesture, not on every
				// move event.
				if(Global.isFullScreen && event.getAction() == MotionEvent.ACTION_DOWN)
				{
					homeActivity.goFullScreen();
				}
				return false;							
			}
		});

		setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(String url, String userAgent,
										String contentDisposition, final String mimetype, long contentLength) {

				final DownloadItem downloadItem = new DownloadItem(
						mContext, url);
				// The no-argument setFileName fills in a proposed name, which is read back and
				// placed in the editable box.
				downloadItem.setFileName();

				Builder builder = new Builder(mContext);
				builder.setTitle("文件下载");
				final EditText edit_filename = new EditText(mContext);
				String fileName = downloadItem.getFileName();
				edit_filename.setText(fileName);
				edit_filename.setSingleLine(true);

				builder.setView(edit_filename);

				// The confirm label is on the negative slot and the cancel label on the positive
				// slot. Behaviour follows the attached listeners, not the slot.
				builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String realFileName = edit_filename.getText().toString().trim();
						// The typed name is resolved under Global.DLPATH and then checked. An
						// empty name resolves to the folder itself, whose canonical path lacks the
						// trailing separator, so it is rejected. A name like "../x" resolves
						// outside the folder and is rejected too.
						File realFile = new File(Global.DLPATH, realFileName);
						if (!isInDownloadFolder(realFile)) {
							Toast toast = Toast
									.makeText(mContext, "文件名无效", Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
							return;
						}
						// An existing file is not downloaded again; the user is sent to the
						// download list instead.
						if (realFile.exists()) {
							Toast toast = Toast
									.makeText(mContext, "该文件已下载", Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();

							Intent intent = new Intent(mContext, DownloadListActivity.class);
							mContext.startActivity(intent);
						} else {


							downloadItem.setFileName(realFileName);
							// lastIndexOf returns -1 when the name has no dot, so substring(0)
							// treats the whole name as the extension. For example, "report.pdf"
							// gives "pdf", but "readme" gives "readme". When no MIME type is known
							// for it, the server's mimetype is kept.
							int index = realFileName.lastIndexOf(".");
							String extension = realFileName.substring(index + 1);
							String mt = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
							if (mt == null)
								downloadItem.setMimeType(mimetype);
							else
								downloadItem.setMimeType(mt);

							// The item is recorded and started, then placed at the head of the
							// shared list. This way the list activity opened next shows it first.
							downloadItem.addDownloadItemToDB();
							downloadItem.startDownload();

							DownloadListActivity.downloadingItems.addFirst(downloadItem);

							Toast.makeText(mContext, "开始下载...", Toast.LENGTH_SHORT).show();

							Intent intent = new Intent(mContext, DownloadListActivity.class);
							mContext.startActivity(intent);
						}

					}
				});

				builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				AlertDialog alertDialog = builder.create();
				alertDialog.show();
			}
		});
	}

	/**
	 * Compares canonical paths, so ".." and symbolic links are resolved first. The separator is
	 * added so that a sibling such as "/dl2/a" does not match the base "/dl". Any IOException from
	 * canonicalizing counts as outside the folder.
	 */
	private static boolean isInDownloadFolder(File file) {
		try {
			String base = new File(Global.DLPATH, ".").getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return file.getCanonicalPath().startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Enables scripts, pop-up windows, DOM storage, wide viewport, overview mode and zoom
	 * controls. Form and password saving are turned off. LOAD_NO_CACHE makes every load go to the
	 * network instead of the cache.
	 */
	private void setWebSettings() {
		settings = this.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setLoadsImagesAutomatically(true);
		settings.setSupportMultipleWindows(true);
		settings.setSaveFormData(false);
		settings.setSavePassword(false);
		settings.setSupportZoom(true);
		settings.setUseWideViewPort(true);
		settings.setAppCacheEnabled(true);
		settings.setLayoutAlgorithm(LayoutAlgorithm.NORMAL);
		settings.setLoadWithOverviewMode(true);
		settings.setAllowFileAccess(true);
		settings.setSupportZoom(true);
		settings.setBuiltInZoomControls(true);
		settings.setPluginState(PluginState.ON_DEMAND);
		settings.setDomStorageEnabled(true);
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		settings.setNeedInitialFocus(false);
		this.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
	}
	
	/**
	 * Returns the last config string a page supplied, or null if none has been supplied yet.
	 */
	public String getConfig(){
		return mConfig;
	}
	
	/**
	 * Pages call these objects as PageToAPad.x(...) and esionPTA.x(...). Their methods run on the
	 * WebView's bridge thread, not the UI thread.
	 */
	private void addJavascriptInterface(){		
		this.addJavascriptInterface(new Object(){
			@JavascriptInterface
			public void pageToRecorder(String userID, String userName){
		    	Global.strUserID = userID;
		    	Global.userName = userName;
		    	Intent intent = new Intent(homeActivity, AudioRecordActivity.class);
		    	intent.putExtra("isOnline", false);
		    	homeActivity.startActivityForResult(intent, 2);
			}
			
			@JavascriptInterface
			public void pageToRecorder(String config){
				mConfig = config;
				type = 1;
		    	Intent intent = new Intent(homeActivity, AudioRecordActivity.class);
		    	intent.putExtra("isOnline", false);
		    	homeActivity.startActivityForResult(intent, 3);
			}
			
			@JavascriptInterface
			public void androidShowPlayer(String showName,String codec, String showNames, String codecs){
		    	Intent intent = new Intent(homeActivity, AudioRecordActivity.class);
		    	intent.putExtra("showName", showName);
		    	intent.putExtra("codec", codec);
		    	intent.putExtra("showNames", showNames);
		    	intent.putExtra("codecs", codecs);
		    	intent.putExtra("isOnline", true);
		    	homeActivity.startActivityForResult(intent,2);
			}
		}, "PageToAPad");

		this.addJavascriptInterface(new Object(){
			@JavascriptInterface
			public void showAudioPlayer(String getFilePathUrl, String showName, String codec, String showNames, String codecs, String hasOther) {
				Intent intent = new Intent(mContext, AudioRecordActivity.class);
				intent.putExtra("getFilePathUrl", getFilePathUrl);
				intent.putExtra("showName", showName);
				intent.putExtra("codec", codec);
				intent.putExtra("showNames", showNames);
				intent.putExtra("codecs", codecs);
				intent.putExtra("isOnline", true);
				// hasOther must be numeric text. Integer.valueOf throws NumberFormatException
				// otherwise, and this method does not catch it.
				intent.putExtra("index", Integer.valueOf(hasOther));
				intent.putExtra("title", "播放语音");
				((Activity) mContext).startActivityForResult(intent, 2);
			}

			@JavascriptInterface
			public void openImagePicker(String config) {
				mConfig = config;
				type = 1;
				try {
					JSONObject json = new JSONObject(config);
					// getInt throws when the key is missing or not a number, so a config of "{}"
					// leaves the quality at 40.
					imageQuality = json.getInt("imageQuality");
				} catch (JSONException e) {
					e.printStackTrace();
					imageQuality = defaultImageQuality;
				}
				Intent intent = new Intent(mContext, ImagePickerActivity.class);
				intent.putExtra("imageQuality", imageQuality);
				mContext.startActivity(intent);
			}

			@JavascriptInterface
			public void takeCameraPhoto(String config) {
				mConfig = config;
				type = 1;
				try {
					JSONObject json = new JSONObject(config);
					imageQuality = json.getInt("imageQuality");
				} catch (JSONException e) {
					e.printStackTrace();
					imageQuality = defaultImageQuality;
				}
				
				// 由APP打开相机
				Intent getImageByCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// mkdirs creates any missing parent folders; its result is not checked.
				File fileDir = new File(Global.CAMERAIMAGEPATH);
				if(!fileDir.exists()){
					fileDir.mkdirs();
				}
				File file = new File(fileDir, "IMG_" + DateFormat.format("yyyyMMdd_kkmmss", new Date())
						+ ".jpg");
				// The path is saved before the launch because the camera only writes the file. The
				// host must look it up afterwards through getCaptureFilePath.
				captureFilePath = file.getPath();
				getImageByCamera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
				((Activity) mContext).startActivityForResult(getImageByCamera, 2);
		}

			@JavascriptInterface
			public void seePhotos(String json){
				// The page must URL-encode the JSON it sends. The one-argument decode uses the
				// platform default charset and also turns "+" into a space.
				String decodedJson = URLDecoder.decode(json);
				try {
					JSONObject jsonObject = new JSONObject(decodedJson);
					JSONArray allfiles = jsonObject.getJSONArray("allfiles");

					int length = allfiles.length();
					String[] pathArray = new String[length];
					String[] nameArray = new String[length];

					for (int i = 0; i < length; i++) {
						JSONObject fileJson = allfiles.getJSONObject(i);
						// getString throws if an entry lacks path or name. The catch below then
						// shows the error toast and opens no viewer.
						String path = fileJson.getString("path");
						String name = fileJson.getString("name");
						pathArray[i] = path;
						nameArray[i] = name;
					}

					// optInt returns 0 when index is absent, so the viewer opens at the first
					// photo.
					int index = jsonObject.optInt("index");
					final Intent intent = new Intent(mContext, SeePhotosActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("index", index);
					intent.putExtra("pathArray", pathArray);
					intent.putExtra("nameArray", nameArray);
					// 网页接口在桥线程上调用，getUrl 须在主线程上
					post(new Runnable() {
						@Override
						public void run() {
							intent.putExtra("url", getUrl());
							mContext.startActivity(intent);
						}
					});
				} catch (JSONException e) {
					e.printStackTrace();
					String errorMessage = "查看图片发生错误：\n"+e.getMessage();
					showErrorToast(errorMessage);
				}
			}

		@JavascriptInterface
		public void dateTimePicker(String json){
			try {
				JSONObject jsonObj = new JSONObject(json);
				final String value = jsonObj.optString("value");
				final String type = jsonObj.optString("type");

				// An empty value seeds the dialog with the current date and time instead of
				// parsing.
				boolean isEmpty = "".equalsIgnoreCase(value);

				if (type.equalsIgnoreCase(TYPEDATETIME)) {

					if (wheelDateTimePickerDialog != null && wheelDateTimePickerDialog.isShowing()) {
						return;
					}

					int year, monthOfYear, dayOfMonth, hour, minute, second;

					if (isEmpty) {
						Calendar calendar = Calendar.getInstance();
						year = calendar.get(Calendar.YEAR);
						monthOfYear = calendar.get(Calendar.MONTH);
						dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
						hour = calendar.get(Calendar.HOUR_OF_DAY);
						minute = calendar.get(Calendar.MINUTE);
						second = calendar.get(Calendar.SECOND);

					} else {
						// Expects "Y-M-D h:m" with optional seconds, for example "08:30", which
						// gives second 0. One is subtracted from the month because Calendar months
						// start at 0, and the dialogs are seeded in that zero-based form.
						String[] datetime = value.split(" ");
						String[] date = datetime[0].split("-");
						String[] time = datetime[1].split(":");

						year = Integer.parseInt(date[0]);
						monthOfYear = Integer.parseInt(date[1]) - 1;
						dayOfMonth = Integer.parseInt(date[2]);

						hour = Integer.parseInt(time[0]);
						minute = Integer.parseInt(time[1]);
						second = time.length == 3 ? Integer.parseInt(time[2]) : 0;
					}

					wheelDateTimePickerDialog = new WheelDateTimePickerDialog(mContext, new WheelDateTimePickerDialog.OnDateTimeSetListener() {
						@Override
						public void onDateTimeSet(int year, int monthOfYear, int dayOfMonth, int hour, int minute, int second) {
							// The "00" pattern pads each part to two digits, so 7 becomes "07".
							// The year is appended without a pattern.
							String parten = "00";
							DecimalFormat decimal = new DecimalFormat(parten);//构造方法的字符格式这里如果小数不足2位,会以0补足.

							StringBuffer buffer = new StringBuffer();
							buffer.append(year).append("-")
									.append(decimal.format(monthOfYear)).append("-")
									.append(decimal.format(dayOfMonth)).append(" ")
									.append(decimal.format(hour)).append(":")
									.append(decimal.format(minute)).append(":")
									.append(decimal.format(second));

							final String back = buffer.toString();
							post(new Runnable() {
								@Override
								public void run() {
									// The result is placed inside single quotes in a javascript:
									// URL. The load is posted through the view's queue so it runs
									// on the view's thread.
									loadUrl("javascript:dateTimePickerCallBack('" + back + "')");
								}
							});
						}
					}, year, monthOfYear, dayOfMonth, hour, minute, second);
					wheelDateTimePickerDialog.setCanceledOnTouchOutside(true);
					wheelDateTimePickerDialog.show();

				}else if(type.equalsIgnoreCase(TYPEDATE))
				{
					if (wheelDatePickerDialog != null && wheelDatePickerDialog.isShowing()) {
						return;
					}

					int year, monthOfYear, dayOfMonth;

					if (isEmpty) {
						Calendar calendar = Calendar.getInstance();
						year = calendar.get(Calendar.YEAR);
						monthOfYear = calendar.get(Calendar.MONTH);
						dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);

					} else {
						// Expects "Y-M-D" with the same zero-based month adjustment. A value with
						// fewer than three parts throws, and the catch at the end of the method
						// handles it.
						String[] date = value.split("-");

						year = Integer.parseInt(date[0]);
						monthOfYear = Integer.parseInt(date[1]) - 1;
						dayOfMonth = Integer.parseInt(date[2]);
					}

					wheelDatePickerDialog = new WheelDatePickerDialog(mContext, new WheelDatePickerDialog.OnDateSetListener()
					{
						@Override
						public void onDateSet(int year, int monthOfYear, int dayOfMonth)
						{
							String parten = "00";
							DecimalFormat decimal=new DecimalFormat(parten);//构造方法的字符格式这里如果小数不足2位,会以0补足.

							StringBuffer buffer = new StringBuffer();
							buffer.append(year).append("-")
									.append(decimal.format(monthOfYear)).append("-")
									.append(decimal.format(dayOfMonth));

							final String back = buffer.toString();
							post(new Runnable() {
								@Override
								public void run() {
									loadUrl("javascript:dateTimePickerCallBack('" + back + "')");
								}
							});
						}
					},year, monthOfYear, dayOfMonth);
					wheelDatePickerDialog.setCanceledOnTouchOutside(true);
					wheelDatePickerDialog.show();
				}else if(type.equalsIgnoreCase(TYPETIME)) {
					if (wheelTimePickerDialog != null && wheelTimePickerDialog.isShowing()) {
						return;
					}

					int hour, minute, second;

					if (isEmpty) {
						Calendar calendar = Calendar.getInstance();
						hour = calendar.get(Calendar.HOUR_OF_DAY);
						minute = calendar.get(Calendar.MINUTE);
						second = calendar.get(Calendar.SECOND);
					} else {
						// Expects "h:m" or "h:m:s". When seconds are missing they default to 0.
						String[] time = value.split(":");

						hour = Integer.parseInt(time[0]);
						minute = Integer.parseInt(time[1]);
						second = time.length == 3 ? Integer.parseInt(time[2]) : 0;
					}

					wheelTimePickerDialog = new WheelTimePickerDialog(mContext, new WheelTimePickerDialog.OnTimeSetListener() {
						@Override
						public void onTimeSet(int hour, int minute, int second) {
							String parten = "00";
							DecimalFormat decimal = new DecimalFormat(parten);//构造方法的字符格式这里如果小数不足2位,会以0补足.

							StringBuffer buffer = new StringBuffer();

							buffer.append(decimal.format(hour)).append(":")
									.append(decimal.format(minute)).append(":")
									.append(decimal.format(second));

							final String back = buffer.toString();
							post(new Runnable() {
								@Override
								public void run() {
									loadUrl("javascript:dateTimePickerCallBack('" + back + "')");
								}
							});
						}
					}, hour, minute, second);
					wheelTimePickerDialog.setCanceledOnTouchOutside(true);
					wheelTimePickerDialog.show();
				}else if(type.equalsIgnoreCase(TYPEDATETODATE)){
					if (wheelDateDatePickerDialog != null && wheelDateDatePickerDialog.isShowing()) {
						return;
					}

					int startYear, startMonthOfYear, startDayOfMonth, endYear, endMonthOfYear, endDayOfMonth;

 					if (isEmpty) {
						Calendar calendar = Calendar.getInstance();
						startYear = calendar.get(Calendar.YEAR);
						startMonthOfYear = calendar.get(Calendar.MONTH);
						startDayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);

						// Calendar is lenient by default, so adding one day rolls over. On day 31
						// of a 31-day month, the end becomes day 1 of the next month, with month
						// and year adjusted.
						calendar.set(Calendar.DAY_OF_MONTH, startDayOfMonth + 1);
						endYear = calendar.get(Calendar.YEAR);
						endMonthOfYear = calendar.get(Calendar.MONTH);
						endDayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
					} else {
						// The value holds a start and an end joined by 到. A value with only the
						// start part, including a trailing 到 that split drops, gets an end of year
						// 2200, zero-based month 11, day 31.
						String[] datetodate = value.split("到");

						String[] startDate = datetodate[0].split("-");
 						startYear = Integer.parseInt(startDate[0]);
						startMonthOfYear = Integer.parseInt(startDate[1]) - 1;
						startDayOfMonth = Integer.parseInt(startDate[2]);

						if(datetodate.length == 2) {
							String[] endDate = datetodate[1].split("-");
							endYear = Integer.parseInt(endDate[0]);
							endMonthOfYear = Integer.parseInt(endDate[1]) - 1;
							endDayOfMonth = Integer.parseInt(endDate[2]);
						} else {
							endYear = 2200;
							endMonthOfYear = 11;
							endDayOfMonth = 31;
						}
					}

					wheelDateDatePickerDialog = new WheelDateToDatePickerDialog(mContext, new WheelDateToDatePickerDialog.OnDateToDateSetListener()
					{
						@Override
						public void onDateToDateSet(int startYear, int startMonthOfYear,
                                                    int startDayOfMonth, int endYear,
                                                    int endMonthOfYear, int endDayOfMonth) {
                            String parten = "00";
                            DecimalFormat decimal=new DecimalFormat(parten);//构造方法的字符格式这里如果小数不足2位,会以0补足.

                            StringBuffer buffer = new StringBuffer();
                            buffer.append(startYear).append("-")
                                    .append(decimal.format(startMonthOfYear)).append("-")
                                    .append(decimal.format(startDayOfMonth)).append("到");
                            // The end part is written only when it differs from 2200, 12, 31.
                            // Otherwise the string ends right after 到.
                            if (endYear != 2200 || endMonthOfYear != 12 || endDayOfMonth != 31) {
                                buffer.append(decimal.format(endYear)).append("-")
                                        .append(decimal.format(endMonthOfYear)).append("-")
                                        .append(decimal.format(endDayOfMonth));
                            }

                            final String back = buffer.toString();
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    loadUrl("javascript:dateTimePickerCallBack('" + back + "')");
                                }
                            });
                        }
					},startYear, startMonthOfYear, startDayOfMonth, endYear, endMonthOfYear, endDayOfMonth);
					wheelDateDatePickerDialog.setCanceledOnTouchOutside(true);
					wheelDateDatePickerDialog.show();
				}
			} catch (JSONException | RuntimeException e) {
				e.printStackTrace();
			}
		}

		}, "esionPTA");
	}

	public boolean isFinished() {
		return isFinished;
	}

	public void setFinished(boolean isFinished) {
		this.isFinished = isFinished;
	}
	
	/**
	 * Stays null until takeCameraPhoto has run.
	 */
	public String getCaptureFilePath(){
		return captureFilePath;
	}

	public int getImageQuality(){
		return imageQuality;
	}

	/**
	 * A cancel flag shared between the dialog's button on the UI thread and the upload thread,
	 * which receives it through HttpPostTool.post.
	 */
	public class UploadInfo {
		private boolean isCancel = false;

		public boolean isCancel() {
			return isCancel;
		}

		public void setCancel(boolean value) {
			isCancel = value;
		}
	}

	/**
	 * Uploads paths[index] and, on success, calls itself again with index + 1, so files go one at
	 * a time. For example, three paths at index 1 show "总共3个，已上传1个". The button is replaced on
	 * each call, so its toast reports the current index.
	 */
	public synchronized void uploadAttachment(final ArrayList<String> paths, final int index){
		if(uploadInfo == null)
			uploadInfo = new UploadInfo();
		if(uploadDialog == null) {
			uploadDialog = new ProgressDialog(mContext);
			uploadDialog.setCancelable(false);
			uploadDialog.setCanceledOnTouchOutside(false);
			uploadDialog.setTitle("正在上传附件");
		}
		uploadDialog.setMessage("总共" + paths.size() +"个，已上传" + index + "个");
		uploadDialog.setButton("取消", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				uploadInfo.setCancel(true);
				Toast toast = Toast.makeText(mContext, "总共" + paths.size() +"个，已上传" + index + "个", Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				dialog.dismiss();
			}
		});
		if(!uploadDialog.isShowing())uploadDialog.show();
		// Only a fresh batch at index 0 clears the flag. Continuation calls keep any cancel set
		// earlier in the same batch.
		if(index == 0)uploadInfo.setCancel(false);
		if(type == 0)
			uploadMailAttachment(paths, index);
		else
			uploadEAPAttachment(paths, index);
	}
	
	private void uploadMailAttachment(ArrayList<String> paths, int index) {
		// Mail attachment upload is not implemented.
	}

	/**
	 * The config is parsed on the calling thread. post_params is itself a JSON string nested
	 * inside the config and is parsed a second time. Each value is turned into text by optString,
	 * and the file is keyed by its own name.
	 */
	private void uploadEAPAttachment(final ArrayList<String> paths, final int index){
		try {
			String strFilePath = paths.get(index);
			File file = new File(strFilePath);
			String strFileName = file.getName();
			JSONObject jsonObj = new JSONObject(mConfig);
			final String actionUrl = jsonObj.getString("upload_url");
			final Map<String, String> params = new HashMap<String, String>();
			final JSONObject value = new JSONObject(jsonObj.getString("post_params"));
			for(Iterator<String> iterator = value.keys(); iterator.hasNext();)
			{
				String key = iterator.next();
				params.put(key, value.optString(key));
			}
			final Map<String, File> files = new HashMap<String, File>();
			files.put(strFileName, new File(strFilePath));
			// The HTTP post runs on a new thread. The UI work that follows it, the callback and
			// the next upload, is posted back through the view.
			Thread thread = new Thread(){
				@Override
				public void run() {
					super.run();
					// When an IOException occurs, strBack stays empty. The else branch below then
					// runs as well, after the error toast has been queued.
					String strBack = "";
					try
					{
						strBack = HttpPostTool.post(actionUrl, params, files, uploadInfo);
					} catch (IOException e) {
						e.printStackTrace();
						uploadDialog.dismiss();
						final String errorMessage = "上传附件发生错误：\n"+e.getMessage();
						post(new Runnable() {
							@Override
							public void run() {
								showErrorToast(errorMessage);
							}
						});
					}
 					// Any non-empty response counts as success.
 					if(!strBack.equals("")){
						try {
							strBack = new String(strBack.getBytes("UTF-8"),"UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						final String back = strBack;
						post(new Runnable(){
							@Override
							public void run() {
								try {
									JSONObject jsonObj = new JSONObject(mConfig);
									String callBackMethod = jsonObj.optString("callFunc");
									String callParam = jsonObj.optString("callParam");
									// 应答按 JS 字符串转义；javascript: 地址执行前会做 % 解码，故 % 写作 %25
									String quoted = JSONObject.quote(back).replace("%", "%25");
									// callParam is inserted between single quotes as it is,
									// without escaping.
									loadUrl("javascript:"+callBackMethod+"("+quoted+",'"+callParam+"\'"+")");
									// The next file starts only after the page callback for this
									// file has been issued on the UI thread. The last file shows
									// the completion toast and closes the dialog instead.
									if(index < paths.size() - 1)
										uploadAttachment(paths, index + 1);
									else{
										Toast toast = Toast.makeText(mContext, "上传完成\n总共" + paths.size() +"个，已上传" + paths.size() + "个", Toast.LENGTH_LONG);
										toast.setGravity(Gravity.CENTER, 0, 0);
										toast.show();
										uploadDialog.dismiss();
									}
								} catch (Exception e) {
									e.printStackTrace();
									uploadDialog.dismiss();
									final String errorMessage = "上传附件发生错误：\n"+e.getMessage();
									post(new Runnable() {
										@Override
										public void run() {
											showErrorToast(errorMessage);
										}
									});
								}
							}
						});
					}else{
						uploadDialog.dismiss();
						post(new Runnable() {
							@Override
							public void run() {
								showErrorToast("上传附件失败！");
							}
						});
					}

				}			
			};
			thread.start();
		} catch (JSONException e) {
			e.printStackTrace();
			uploadDialog.dismiss();
			String errorMessage = "上传附件发生错误：\n"+e.getMessage();
			showErrorToast(errorMessage);
		}
	}

	/**
	 * Toasts must be shown from the UI thread, so callers on the upload thread post this call
	 * rather than invoking it directly.
	 */
	private void showErrorToast(String errorMessage) {
		Toast toast = Toast.makeText(mContext, errorMessage, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

}
