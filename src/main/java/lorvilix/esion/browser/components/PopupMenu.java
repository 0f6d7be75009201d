/*
 * Builds a popup holding a six-entry action grid and a screen-brightness control for the hosting
 * activity. init inflates the layout, wires the grid, sets up the window and then calls
 * controlBrightness. controlBrightness reads the system brightness and the saved preferences, sets
 * the bar and checkbox, and only then attaches their listeners. Brightness changes go to the
 * activity window's attributes and are written to shared preferences under Global's keys, together
 * with whether brightness follows the system. The context must be an Activity when the popup is
 * built and a HomeActivity when a grid entry is tapped, since both are cast.
 */
package lorvilix.esion.browser.components;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import lorvilix.esion.browser.AboutActivity;
import lorvilix.esion.browser.DownloadListActivity;
import lorvilix.esion.browser.HomeActivity;
import lorvilix.esion.browser.calendar.CalendarActivity;
import lorvilix.esion.core.Global;

import com.ixretro.esionhd.R;

public class PopupMenu extends PopupWindow {
	private Context mContext;
	private View contentView;

	/**
	 * Icons and labels are paired by index and read by grid position. The full-screen entry at
	 * index 3 is rewritten in place when toggled, so later redraws show the current state.
	 */
	private int[] ids = { R.drawable.menu_about, R.drawable.menu_exit,
			R.drawable.menu_download, R.drawable.menu_go_fullscreen,
			R.drawable.menu_screenshot, R.drawable.menu_calendar };
	private String[] names = { "关于", "退出", "下载", "全屏", "现场反馈", "日程管理" };
	// 是否跟随系统
	private boolean isFollowSystem;
	private Window mWindow;
	private SeekBar brightnessBar;
	private CheckBox ckb_follow_system;
	/**
	 * System brightness as a 0 to 1 fraction. It stays 0.5 when the setting cannot be read.
	 */
	private float screen_birghtness = 0.5f;

	public PopupMenu(Context context) {
		super(context);
		mContext = context;
		init();
	}

	private void init() {
		contentView = LayoutInflater.from(mContext).inflate(
				R.layout.pop_menu, null);
		GridView gridView = (GridView) contentView
				.findViewById(R.id.gv_menu);
		gridView.setAdapter(new BaseAdapter() {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Builds a new TextView on every call rather than reusing convertView, with the
				// icon placed above the label.
				TextView tvMenu = new TextView(mContext);
				tvMenu.setCompoundDrawablesWithIntrinsicBounds(0, ids[position],
						0, 0);
				tvMenu.setGravity(Gravity.CENTER);
				tvMenu.setText(names[position]);
				tvMenu.setTextColor(Color.BLACK);
				return tvMenu;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public Object getItem(int position) {
				return position;
			}

			@Override
			public int getCount() {
				return ids.length;
			}
		});
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The popup is dismissed before the chosen action runs.
				dismiss();
				Intent intent = new Intent();
				HomeActivity homeActivity = (HomeActivity) mContext;
				switch (position) {
				case 0:
					intent.setClass(mContext, AboutActivity.class);
					mContext.startActivity(intent);
					break;
				case 1:
					((HomeActivity)mContext).closeDialog();
					break;
				case 2:
					intent.setClass(mContext, DownloadListActivity.class);
					mContext.startActivity(intent);
					break;
				case 3:
					// Flips the shared full-screen flag and calls the matching HomeActivity
					// method. It then swaps the icon and label both in the arrays and on the
					// tapped view, so the change shows at once and survives redraws.
					Global.isFullScreen = Global.isFullScreen ? false : true;// 切换全屏与退出全屏
					if (Global.isFullScreen) {
						homeActivity.goFullScreen();
						ids[position] = R.drawable.menu_quit_fullscreen;
						names[position] = "退出全屏";
					} else {
						homeActivity.quitFullScreen();
						ids[position] = R.drawable.menu_go_fullscreen;
						names[position] = "全屏";
					}
					TextView textView = (TextView) view;
					textView.setCompoundDrawablesWithIntrinsicBounds(0,
							ids[position], 0, 0);
					textView.setText(names[position]);
					break;
				case 4:
					homeActivity.shotScreen();
					break;
				case 5:
					intent.setClass(mContext, CalendarActivity.class);
					mContext.startActivity(intent);
					break;
				case 6:		//ToTest切换测试服务器
					if(Global.isTestService){
						Global.isTestService = false;
						names[position] = "ToTest";
					}else{
						Global.isTestService = true;
						names[position] = "ToFormal";
					}
					SharedPreferences sp = mContext.getSharedPreferences(Global.SPFILENAME, Context.MODE_APPEND);
					SharedPreferences.Editor editor = sp.edit();
					editor.putBoolean(Global.SP_ISTESTSERVICE, Global.isTestService);
					editor.commit();
					break;
				default:
					break;
				}
			}
		});

		setContentView(contentView);
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setBackgroundDrawable(new BitmapDrawable());
		setFocusable(true);

		// Runs after the content view is set, and relies on contentView already being inflated.
		controlBrightness();
	}

	private void controlBrightness() {
		// 获取当前window
		mWindow = ((Activity) mContext).getWindow();

		// 获取系统屏幕亮度
		try {
			// SCREEN_BRIGHTNESS runs from 0 to 255, so dividing by 255 gives a fraction. For
			// example, 128 gives about 0.502.
			screen_birghtness = Settings.System.getInt(
					mContext.getContentResolver(),
					Settings.System.SCREEN_BRIGHTNESS) / 255.0f;
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}

		setContentView(contentView);
		brightnessBar = (SeekBar) contentView.findViewById(R.id.sb_brightness);
		ckb_follow_system = (CheckBox) contentView.findViewById(R.id.cb_system);
		SharedPreferences sp = mContext.getSharedPreferences(Global.SPFILENAME, Context.MODE_APPEND);
		isFollowSystem = sp.getBoolean(Global.SP_ISFOLLOWSYSTEM, true);
		ckb_follow_system.setChecked(false);
		// A saved value takes priority, and the system fraction is only the default. For example,
		// a saved 0.3 puts the bar at 30.
		float sp_brightness = sp.getFloat(Global.SP_SCREENBRIGHTNESS, screen_birghtness);
		// The progress and the checkbox are set before any listener is attached, so these initial
		// values cause no window change and no save.
		brightnessBar.setProgress((int) (sp_brightness * 100));
		if (!isFollowSystem) {
			ckb_follow_system.setChecked(false);
		} else {// 跟随系统亮度
			// While brightness follows the system the bar is disabled. The touch listener below
			// lets a press on the bar leave follow mode.
			brightnessBar.setEnabled(false);
			ckb_follow_system.setChecked(true);
		}
		brightnessBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						WindowManager.LayoutParams lp = mWindow.getAttributes();
						// Progress maps to brightness as progress / 100, so 45 gives 0.45.
						// Progress 0 is applied as 0.01. Each change, including setProgress from
						// code, is saved at once along with the checkbox state.
						lp.screenBrightness = progress / 100.0f;
						if (progress < 1) {
							lp.screenBrightness = 0.01f;
						}
						mWindow.setAttributes(lp);
						SharedPreferences sp = mContext.getSharedPreferences(Global.SPFILENAME, Context.MODE_APPEND);
						SharedPreferences.Editor editor = sp.edit();
						editor.putFloat(Global.SP_SCREENBRIGHTNESS, lp.screenBrightness);
						editor.putBoolean(Global.SP_ISFOLLOWSYSTEM, ckb_follow_system.isChecked());
						editor.commit();
					}
				});
		ckb_follow_system
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						isFollowSystem = isChecked;
						brightnessBar.setEnabled(!isChecked);
						WindowManager.LayoutParams lp = mWindow.getAttributes();
						if (isChecked) {
							// Following the system leaves the brightness to the system setting,
							// so later changes of it apply; the value read when the popup was
							// built is stored for the bar.
							lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
							mWindow.setAttributes(lp);
						} else {
							// Leaving follow mode reapplies the bar's value with the same 0.01
							// floor used in onProgressChanged.
							lp.screenBrightness = brightnessBar.getProgress() / 100.0f;
							if (brightnessBar.getProgress() < 1) {
								lp.screenBrightness = 0.01f;
							}
							mWindow.setAttributes(lp);
						}
						SharedPreferences sp = mContext.getSharedPreferences(Global.SPFILENAME, Context.MODE_APPEND);
						SharedPreferences.Editor editor = sp.edit();
						editor.putFloat(Global.SP_SCREENBRIGHTNESS, isChecked ? screen_birghtness : lp.screenBrightness);
						editor.putBoolean(Global.SP_ISFOLLOWSYSTEM, ckb_follow_system.isChecked());
						editor.commit();
					}
				});
		contentView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only a press while following the system is handled. It is checked against the
				// bar's bounds; if it is inside, follow mode is unchecked (which enables the bar)
				// and progress is set from the press position. Example: a bar at x 100 with width
				// 200, pressed at x 150, gives 100 - (int)((300 - 150) / 200 * 100) = 25.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (isFollowSystem) {
						float x = event.getX();
						float y = event.getY();
						int[] xy = new int[2];
						brightnessBar.getLocationInWindow(xy);
						float pro_left = xy[0]; // 进度条左边x坐标
						float pro_right = pro_left + brightnessBar.getWidth();
						float pro_top = xy[1];
						float pro_bottom = pro_top + brightnessBar.getHeight();
						if (x > pro_left && x < pro_right && y > pro_top
								&& y < pro_bottom) {
							ckb_follow_system.setChecked(false);
							int progress = 100 - (int) ((pro_right - x) / brightnessBar
									.getWidth() * 100);
							brightnessBar.setProgress(progress);
						}
					}
				}
				// Returning false lets the touch continue to the normal handling.
				return false;
			}
		});
	}
}
