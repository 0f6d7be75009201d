/*
 * Runs the browser's main screen. onCreate inflates the layout, builds the popups and shared
 * clients, and copies the bundled start-page images. It then fills the start-page grid from
 * HomeDBHelper, creates the TabBar, shows pending guide pages and starts background checks for
 * guide pages and updates. Toolbar, address-bar, search and upload actions all go to
 * currentWebView, which stays null until setCurrentWebView is called. Start-page slots are grid
 * positions mapped to table row ids position+1. Delayed snapshots, logout-then-exit and the
 * relogin countdown are coordinated through isBlank with defaultPosition, isExitBrowser and
 * lockAppTimer, which other classes reach through the public getters and methods.
 */
package lorvilix.esion.browser;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import lorvilix.esion.browser.adapters.HomeGridAdapter;
import lorvilix.esion.browser.calendar.CalendarActivity;
import lorvilix.esion.browser.components.CustomWebChromeClient;
import lorvilix.esion.browser.components.CustomWebViewClient;
import lorvilix.esion.browser.components.DownloadItem;
import lorvilix.esion.browser.components.GuidePageActivity;
import lorvilix.esion.browser.components.PopupMenu;
import lorvilix.esion.browser.components.ScreenShot;
import lorvilix.esion.browser.views.CustomWebView;
import lorvilix.esion.browser.views.FavoritesContentView;
import lorvilix.esion.browser.views.SearchContentView;
import lorvilix.esion.browser.views.TabBar;
import lorvilix.esion.core.Base;
import lorvilix.esion.core.DataConnect;
import lorvilix.esion.core.Global;
import lorvilix.esion.eap.Login;
import lorvilix.esion.helper.BrowserDBHelper;
import lorvilix.esion.helper.GuidePageDBHelper;
import lorvilix.esion.helper.HomeDBHelper;
import lorvilix.esion.utils.GuidePageTool;
import lorvilix.esion.utils.HttpPostTool;
import lorvilix.esion.utils.ImageTool;

import com.ixretro.esionhd.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 浏览器主界面：地址栏和搜索栏、标签栏、启动页九宫格、网页和底部工具栏。
 */
public class HomeActivity extends Base implements View.OnClickListener {

	/**
	 * Set to the newest instance in onCreate, so other classes can reach the activity statically.
	 */
	public static HomeActivity INSTANCE;
	/**
	 * Static popup holding a SearchContentView; it is created in onCreate and dropped down under
	 * search_icon.
	 */
	public static PopupWindow searchPopupWindow;

	/**
	 * The three bars that goFullScreen hides together and quitFullScreen restores.
	 */
	private LinearLayout layout_title, layout_tabbar, layout_toolbar;
	private FrameLayout mFrameLayout, webview_content;
	private EditText field_url, field_search;
	private ImageButton search_icon, search_search, btn_back, btn_forward, btn_refresh, btn_menu,
			btn_addbookmarks, btn_addstartpage, btn_managebookmarks, btn_fullscreen;
	private GridView home_grid;

	private TabBar tabBar;
	private CustomWebView currentWebView;
	private CustomWebChromeClient webChromeClient;
	private ScreenShot feedBack;
	private PopupMenu popupMenu;
	private PopupWindow favoritesPopupWindow;
	private FavoritesContentView favoritesContentView;

	/**
	 * Parallel lists filled from one cursor: index i in each describes the same start-page slot,
	 * stored in table row i+1.
	 */
	private List<String> titleList, urlList, pathList;
	private boolean isStop = false;			//刷新按钮是否为停止加载
	private boolean isBlank = false;		//新增启动页的网页加载完后保存快照
	private int defaultPosition = -1;		//新增启动页的位置
	private boolean isExitBrowser = false;	//正在注销并退出浏览器
	private Timer lockAppTimer;				//登录后的锁定定时器
	/**
	 * 30 × 60 × 1000 = 1,800,000 ms, i.e. thirty minutes.
	 */
	private static final long LOCKAPPTIME = 30 * 60 * 1000;	//登录后多久锁定，到时重新登录

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		INSTANCE = this;
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.home);
		// The later steps use the views found here; for example, ScreenShot is given mFrameLayout.
		findViews();

		// TabBar 的构造会新建第一个标签页，用到下面这些，所以先准备好
		feedBack = new ScreenShot(this, mFrameLayout);
		webChromeClient = new CustomWebChromeClient(this);
		favoritesContentView = new FavoritesContentView(this);
		favoritesPopupWindow = new PopupWindow(favoritesContentView, 420, 560, true);
		favoritesPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		searchPopupWindow = new PopupWindow(new SearchContentView(this), 260, LayoutParams.WRAP_CONTENT, true);
		searchPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupMenu = new PopupMenu(this);
		// Images are copied before bindHomeGrid so they are on disk when the grid adapter is
		// built.
		copyStartPageImages();
		bindHomeGrid();

		tabBar = new TabBar(this, webview_content);
		layout_tabbar.addView(tabBar, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		CalendarActivity.setAlart(this);
		// Guide pages are checked synchronously from stored data; the two calls after it return at
		// once and do their work on their own threads.
		showGuidePages(this);
		checkForGuidePages(this);
		checkUpdate(this);
	}

	private void findViews() {
		mFrameLayout = (FrameLayout) findViewById(R.id.mFrameLayout);
		layout_title = (LinearLayout) findViewById(R.id.layout_title);
		layout_tabbar = (LinearLayout) findViewById(R.id.layout_tabbar);
		layout_toolbar = (LinearLayout) findViewById(R.id.layout_toolbar);
		webview_content = (FrameLayout) findViewById(R.id.webview_content);
		home_grid = (GridView) findViewById(R.id.home_grid);
		field_url = (EditText) findViewById(R.id.field_url);
		field_search = (EditText) findViewById(R.id.field_search);
		search_icon = (ImageButton) findViewById(R.id.search_icon);
		search_search = (ImageButton) findViewById(R.id.search_search);
		btn_back = (ImageButton) findViewById(R.id.btn_back);
		btn_forward = (ImageButton) findViewById(R.id.btn_forward);
		btn_refresh = (ImageButton) findViewById(R.id.btn_refresh);
		btn_menu = (ImageButton) findViewById(R.id.btn_menu);
		btn_addbookmarks = (ImageButton) findViewById(R.id.btn_addbookmarks);
		btn_addstartpage = (ImageButton) findViewById(R.id.btn_addstartpage);
		btn_managebookmarks = (ImageButton) findViewById(R.id.btn_managebookmarks);
		btn_fullscreen = (ImageButton) findViewById(R.id.btn_fullscreen);

		// All ten buttons share this activity's onClick, which dispatches on view id.
		search_icon.setOnClickListener(this);
		search_search.setOnClickListener(this);
		btn_back.setOnClickListener(this);
		btn_forward.setOnClickListener(this);
		btn_refresh.setOnClickListener(this);
		btn_menu.setOnClickListener(this);
		btn_addbookmarks.setOnClickListener(this);
		btn_addstartpage.setOnClickListener(this);
		btn_managebookmarks.setOnClickListener(this);
		btn_fullscreen.setOnClickListener(this);

		// 地址栏回车：在当前网页打开输入的地址
		field_url.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// 硬件回车按下和抬起各调用一次，只在按下时打开
				if (event != null && event.getAction() != KeyEvent.ACTION_DOWN)
					return true;
				String url = field_url.getText().toString().trim();
				// Blank input is consumed without loading anything.
				if (url.equals(""))
					return true;
				currentWebView.loadUrl(addScheme(url));
				return true;
			}
		});
	}

	private String addScheme(String url) {
		if (url.indexOf("://") == -1)
			url = "http://" + url;
		return url;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search_icon:
			searchPopupWindow.showAsDropDown(search_icon);
			break;
		case R.id.search_search:
			searchSearch();
			break;
		case R.id.btn_back:
			currentWebView.goBack();
			break;
		case R.id.btn_forward:
			currentWebView.goForward();
			break;
		case R.id.btn_refresh:
			// isStop comes from setStopImg, so the same button either stops the current load or
			// reloads.
			if (isStop)
				currentWebView.stopLoading();
			else
				currentWebView.reload();
			break;
		case R.id.btn_menu:
		// In full screen the toolbar is hidden, and btn_fullscreen is the visible way to reach
		// this menu; both buttons open it at the bottom-right, raised by the toolbar's height.
		case R.id.btn_fullscreen:
			popupMenu.showAtLocation(mFrameLayout, Gravity.BOTTOM | Gravity.RIGHT, 0, layout_toolbar.getHeight());
			break;
		case R.id.btn_addbookmarks:
			addBookmarks();
			break;
		case R.id.btn_addstartpage:
			// getAddPosition returns -1 when no slot is free, otherwise a 1-based row id. For
			// example, id 3 becomes grid position 2, which savePage and shotScreen turn back into
			// row 3.
			int id = new HomeDBHelper(this).getAddPosition();
			if (id == -1) {
				Toast.makeText(this, "启动页已满，请先删除一个启动页", Toast.LENGTH_SHORT).show();
			} else if (currentWebView.getUrl() == null) {
				addStartPage(id - 1);
			} else {
				String title = currentWebView.getTitle();
				// An untitled page uses its URL as the title.
				savePage(id - 1, title == null ? currentWebView.getUrl() : title, currentWebView.getUrl());
				// The snapshot is taken at once from what is on screen, while the dialog path
				// waits for its page to load.
				shotScreen(id - 1);
				Toast.makeText(this, "已添加到启动页", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.btn_managebookmarks:
			favoritesContentView.bindList();
			favoritesPopupWindow.showAsDropDown(btn_managebookmarks);
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// Back walks the tab's history first and only offers to quit when there is none.
		if (currentWebView.canGoBack())
			currentWebView.goBack();
		else
			closeDialog();
	}

	// 登录（请求 1）返回后打开登录地址；网页调用的拍照（请求 2）和录音（请求 3，结果 5）返回后，上传到当前网页
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Holds the file to upload for the capture and recording branches; the login branch leaves
		// it empty.
		ArrayList<String> paths = new ArrayList<String>();
		// 登录成功：开始锁定计时，到时弹出登录页
		if (requestCode == 1 && resultCode == RESULT_OK) {
			// The login screen returns the address to open in the extra "url".
			currentWebView.loadUrl(data.getStringExtra("url"));
			// Any earlier timer is cancelled first, so only one lock countdown runs after each
			// login.
			stopLockAppTimer();
			lockAppTimer = new Timer();
			lockAppTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					// Timer tasks run on the timer's own thread, so starting the activity is
					// posted to the UI thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Uses request code 1 again, so a successful relogin returns through
							// this branch and restarts the countdown.
							startActivityForResult(new Intent(HomeActivity.this, Login.class), 1);
						}
					});
				}
			}, LOCKAPPTIME);
		} else if (requestCode == 2 && resultCode == RESULT_OK) {
			String path = currentWebView.getCaptureFilePath();
			try {
				// Decodes the captured photo and compresses it to the web view's image quality. It
				// is saved under the part of path from the last '/' on, and the saved path is
				// uploaded; any exception is only logged and nothing is uploaded.
				paths.add(ImageTool.saveImg(ImageTool.compressImage(BitmapFactory.decodeFile(path), currentWebView.getImageQuality()), path.substring(path.lastIndexOf("/"))));
				currentWebView.uploadAttachment(paths, 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (requestCode == 3 && resultCode == 5) {
			paths.add(data.getStringExtra("filepath"));
			currentWebView.uploadAttachment(paths, 0);
		}
	}

	// 选图界面确定后带着压缩好的图片回到这里
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Intents without a "paths" extra are ignored.
		if (intent.hasExtra("paths"))
			currentWebView.uploadAttachment(intent.getStringArrayListExtra("paths"), 0);
	}

	/*************** 网页和标签 ***************/

	public CustomWebView getCurrentWebView() {
		return currentWebView;
	}

	// 标签栏切换时隐藏别的网页，这里显示当前网页
	public void setCurrentWebView(CustomWebView webView) {
		currentWebView = webView;
		currentWebView.setVisibility(View.VISIBLE);
	}

	public void setWebClient(CustomWebView webView) {
		// Each web view gets its own CustomWebViewClient, but all of them share the one
		// webChromeClient built in onCreate.
		webView.setWebViewClient(new CustomWebViewClient(this));
		webView.setWebChromeClient(webChromeClient);
	}

	public CustomWebChromeClient getWebChromeClient() {
		return webChromeClient;
	}

	public FrameLayout getWebViewContent() {
		return webview_content;
	}

	public TabBar getTabBar() {
		return tabBar;
	}

	public void createNewWindow() {
		tabBar.addPage();
	}

	/*************** 地址栏和工具栏 ***************/

	public void setAddressUrl(String url) {
		field_url.setText(url);
	}

	public void setBackEnabled(boolean enabled) {
		btn_back.setEnabled(enabled);
	}

	public void setForwardEnabled(boolean enabled) {
		btn_forward.setEnabled(enabled);
	}

	public void setRefreshImageResource(int resId) {
		btn_refresh.setImageResource(resId);
	}

	public void setStopImg(boolean stop) {
		// Only records the mode for onClick; the button image is changed separately through
		// setRefreshImageResource.
		isStop = stop;
	}

	/*************** 搜索 ***************/

	public EditText getEditSearch() {
		return field_search;
	}

	public ImageButton getSearchIcon() {
		return search_icon;
	}

	// 用提示文字对应的搜索引擎搜索输入的内容
	public void searchSearch() {
		String words = field_search.getText().toString();
		if (words.equals(""))
			return;
		// R.array.pop holds the engine names, and R.array.search_url_array holds the matching URL
		// prefixes at the same indexes.
		String[] names = getResources().getStringArray(R.array.pop);
		String[] urls = getResources().getStringArray(R.array.search_url_array);
		String hint = field_search.getHint().toString();
		// The hint names the chosen engine. With no match, index stays 0; if several names match,
		// the last one wins.
		int index = 0;
		for (int i = 0; i < names.length; i++) {
			if (names[i].equals(hint))
				index = i;
		}
		// Example: a hint equal to names[2] with the words "a b" loads urls[2] + "a+b".
		currentWebView.loadUrl(urls[index] + URLEncoder.encode(words));
	}

	/*************** 启动页 ***************/

	public void setHomeVisible() {
		home_grid.setVisibility(View.VISIBLE);
	}

	public void setHomeGone() {
		home_grid.setVisibility(View.GONE);
	}

	// 内置启动页的图片（assets/startpage）不在时放到 HomeDBHelper 默认数据所指的 DEFAULTPATH 下
	private void copyStartPageImages() {
		try {
			// Files already on disk are skipped, so existing images are not overwritten.
			for (String name : getAssets().list("startpage")) {
				File file = new File(Global.DEFAULTPATH, name);
				if (file.exists())
					continue;
				file.getParentFile().mkdirs();
				InputStream in = getAssets().open("startpage/" + name);
				FileOutputStream out = new FileOutputStream(file);
				byte[] buffer = new byte[1024];
				int len;
				while ((len = in.read(buffer)) != -1)
					out.write(buffer, 0, len);
				in.close();
				out.close();
			}
		} catch (IOException e) {
			// An IOException ends the loop, so the remaining assets are not copied on this start.
			e.printStackTrace();
		}
	}

	private void bindHomeGrid() {
		// Each call builds fresh lists and a fresh adapter, so calling it after any change to the
		// table refreshes the grid.
		titleList = new ArrayList<String>();
		urlList = new ArrayList<String>();
		pathList = new ArrayList<String>();
		HomeDBHelper dbHelper = new HomeDBHelper(this);
		Cursor cursor = dbHelper.selectPage();
		while (cursor.moveToNext()) {
			titleList.add(cursor.getString(cursor.getColumnIndex(HomeDBHelper.TITLE)));
			urlList.add(cursor.getString(cursor.getColumnIndex(HomeDBHelper.URL)));
			pathList.add(cursor.getString(cursor.getColumnIndex(HomeDBHelper.PATH)));
		}
		cursor.close();
		dbHelper.close();
		home_grid.setAdapter(new HomeGridAdapter(this, titleList, urlList, pathList));
	}

	// 第 position 个启动页对应表中 id 为 position+1 的行
	private void savePage(int position, String title, String url) {
		ContentValues cv = new ContentValues();
		cv.put(HomeDBHelper.TITLE, title);
		cv.put(HomeDBHelper.URL, url);
		// Updates only the title and URL; shotScreen writes the snapshot path separately.
		new HomeDBHelper(this).updatePage(cv, position + 1);
	}

	public void homeToWebView(int position) {
		// EAP 和邮箱未登录时先登录
		if ((position == 0 || position == 1) && !Global.bolLogout) {
			Global.bolIsMailLogin = (position == 1);
			Intent intent = new Intent(this, Login.class);
			startActivityForResult(intent, 1);
			return;
		}
		currentWebView.loadUrl(urlList.get(position));
	}

	public void addStartPage(final int position) {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.add_startpage_dialog);
		final EditText title_edit = (EditText) dialog.findViewById(R.id.title_edit);
		final EditText url_edit = (EditText) dialog.findViewById(R.id.url_edit);
		Button ok = (Button) dialog.findViewById(R.id.ok);
		Button cancel = (Button) dialog.findViewById(R.id.cancel);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String url = url_edit.getText().toString().trim();
				String title = title_edit.getText().toString().trim();
				if (url.equals("")) {
					Toast.makeText(HomeActivity.this, "网址不能为空", Toast.LENGTH_SHORT).show();
					return;
				}
				url = addScheme(url);
				// A missing title falls back to the URL.
				savePage(position, title.equals("") ? url : title, url);
				dialog.dismiss();
				// 网页加载完后 CustomWebViewClient 调用 shotScreen(position) 保存快照
				isBlank = true;
				defaultPosition = position;
				currentWebView.loadUrl(url);
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	public boolean getIsBlank() {
		return isBlank;
	}

	public int getDefaultPosition() {
		return defaultPosition;
	}

	// 把当前网页画成 PNG 作为第 position 个启动页的快照（网页区域中只有当前网页可见）
	public void shotScreen(int position) {
		// The bitmap has the size of the web view area, so the bars are not part of the snapshot.
		Bitmap bitmap = Bitmap.createBitmap(webview_content.getWidth(), webview_content.getHeight(),
				Bitmap.Config.ARGB_8888);
		webview_content.draw(new Canvas(bitmap));
		File dir = new File(Global.DEFAULTPATH);
		dir.mkdirs();
		// One file per slot: position 2 writes startpage2.png, replacing any earlier snapshot for
		// that slot.
		File file = new File(dir, "startpage" + position + ".png");
		try {
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Recycled only after compress has written the PNG; the bitmap cannot be drawn afterwards.
		bitmap.recycle();
		ContentValues cv = new ContentValues();
		cv.put(HomeDBHelper.PATH, file.getPath());
		// Row position+1 gets the file path, then the grid is rebuilt to show it.
		new HomeDBHelper(this).updatePage(cv, position + 1);
		bindHomeGrid();
		// Clearing isBlank ends the pending snapshot that addStartPage set up.
		isBlank = false;
	}

	public void closeHomeGridItem(int position) {
		ContentValues cv = new ContentValues();
		// The row is blanked, not deleted, so the slot keeps its row id position+1.
		cv.put(HomeDBHelper.TITLE, "");
		cv.put(HomeDBHelper.URL, "");
		cv.put(HomeDBHelper.PATH, "");
		new HomeDBHelper(this).updatePage(cv, position + 1);
		bindHomeGrid();
	}

	/*************** 书签 ***************/

	public PopupWindow getFavoritesPopupWindow() {
		return favoritesPopupWindow;
	}

	private void addBookmarks() {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.add_bookmarks);
		final EditText title_edit = (EditText) dialog.findViewById(R.id.title_edit);
		final EditText url_edit = (EditText) dialog.findViewById(R.id.url_edit);
		final Spinner dir_spinner = (Spinner) dialog.findViewById(R.id.dir_spinner);
		// Prefilled from the current page; both fields stay editable.
		title_edit.setText(currentWebView.getTitle());
		url_edit.setText(currentWebView.getUrl());

		// The spinner's folder names come from the folder table of the bookmark database.
		List<String> dirs = new ArrayList<String>();
		BrowserDBHelper dbHelper = new BrowserDBHelper(this, BrowserDBHelper.DBBROWSER);
		Cursor cursor = dbHelper.selectDir();
		while (cursor.moveToNext()) {
			dirs.add(cursor.getString(cursor.getColumnIndex(BrowserDBHelper.COLUMNDIRNAME)));
		}
		cursor.close();
		dbHelper.close();
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, dirs);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		dir_spinner.setAdapter(adapter);

		Button ok = (Button) dialog.findViewById(R.id.ok);
		Button cancel = (Button) dialog.findViewById(R.id.cancel);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String title = title_edit.getText().toString().trim();
				String url = url_edit.getText().toString().trim();
				// Title and URL are both required; otherwise the dialog stays open.
				if (title.equals("") || url.equals("")) {
					Toast.makeText(HomeActivity.this, "标题和网址不能为空", Toast.LENGTH_SHORT).show();
					return;
				}
				BrowserDBHelper dbHelper = new BrowserDBHelper(HomeActivity.this, BrowserDBHelper.DBBROWSER);
				// The bookmark is stored in whichever folder the spinner shows as selected.
				dbHelper.insertBookmarks((String) dir_spinner.getSelectedItem(), title, url);
				dbHelper.close();
				dialog.dismiss();
				Toast.makeText(HomeActivity.this, "书签已添加", Toast.LENGTH_SHORT).show();
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/*************** 菜单 ***************/

	public void closeDialog() {
		new AlertDialog.Builder(this).setTitle("提示").setMessage("确定要退出浏览器吗？")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// If bolLogout is false, the else branch finishes the activity right away.
						if (Global.bolLogout) {
							// 先注销，登录页返回时 CustomWebViewClient 调用 exitBrowser()
							isExitBrowser = true;
							currentWebView.loadUrl(Global.LogoutAddress);
						} else {
							exitBrowser();
						}
					}
				}).setNegativeButton("取消", null).show();
	}

	public boolean getIsExitBrowser() {
		return isExitBrowser;
	}

	public void exitBrowser() {
		// Cancelling first stops the timer from opening Login after the activity has finished.
		stopLockAppTimer();
		finish();
	}

	public void stopLockAppTimer() {
		if (lockAppTimer != null) {
			lockAppTimer.cancel();
			lockAppTimer = null;
		}
	}

	public void goFullScreen() {
		// Hides the three bars and shows btn_fullscreen, which opens the popup menu;
		// quitFullScreen undoes each step.
		layout_title.setVisibility(View.GONE);
		layout_tabbar.setVisibility(View.GONE);
		layout_toolbar.setVisibility(View.GONE);
		btn_fullscreen.setVisibility(View.VISIBLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	public void quitFullScreen() {
		layout_title.setVisibility(View.VISIBLE);
		layout_tabbar.setVisibility(View.VISIBLE);
		layout_toolbar.setVisibility(View.VISIBLE);
		btn_fullscreen.setVisibility(View.GONE);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	/*************** 现场反馈 ***************/

	public ScreenShot getFeedBack() {
		return feedBack;
	}

	public void shotScreen() {
		// 截图层从状态栏下开始
		Rect frame = new Rect();
		// frame.top is the offset of the visible area from the top of the screen, which is the
		// space taken by the status bar.
		getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		feedBack.screenShot(frame.top);
	}

	// 上传截图，成功后打开反馈页面
	public void postFeedBackImage(final String fileName) {
		// The upload is network work, so it runs on its own thread and posts the result back to
		// the UI thread.
		new Thread() {
			@Override
			public void run() {
				// fileName is relative to the root of external storage.
				File file = new File(Environment.getExternalStorageDirectory(), fileName);
				Map<String, File> files = new HashMap<String, File>();
				files.put(file.getName(), file);
				// Stays "" if the post throws, and the check below treats that as a failure.
				String back = "";
				try {
					back = HttpPostTool.post(Global.POSTSCREENSHOT, new HashMap<String, String>(), files, null);
				} catch (IOException e) {
					e.printStackTrace();
				}
				final String fileInfo = back;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Success is judged only by a ';' in the reply; the whole reply goes to
						// FeedBackActivity as fileInfo.
						if (fileInfo.indexOf(";") != -1) {
							Intent intent = new Intent(HomeActivity.this, FeedBackActivity.class);
							intent.putExtra("fileName", fileName);
							intent.putExtra("fileInfo", fileInfo);
							startActivity(intent);
						} else {
							Toast.makeText(HomeActivity.this, "截图上传失败", Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		}.start();
	}

	/*************** 引导页和版本检查 ***************/

	// 显示没显示过的引导页：内置的日历引导页（0），和文件已就位的下载引导页（文件不全时 GuidePageTool 续传、解压或重新下载）
	private static void showGuidePages(Context context) {
		SharedPreferences sp = context.getSharedPreferences(Global.SPFILENAME, Context.MODE_PRIVATE);
		// A missing flag defaults to true, so a guide page keeps showing until its flag is stored
		// as false.
		if (sp.getBoolean(Global.SP_ISSHOWGUIDEPAGE0, true))
			context.startActivity(new Intent(context, GuidePageActivity.class).putExtra("index", 0));
		GuidePageDBHelper dbHelper = new GuidePageDBHelper(context);
		// Entries look like "type.stat" joined by "/": "3.1/5.2" yields types 3 and 5. Empty
		// pieces, such as those from an empty string or a trailing "/", are skipped.
		String typeAndStats = dbHelper.getTypeAndStats();
		dbHelper.close();
		GuidePageTool guidePageTool = new GuidePageTool(context);
		for (String typeAndStat : typeAndStats.split("/")) {
			if (typeAndStat.equals(""))
				continue;
			int type = Integer.parseInt(typeAndStat.substring(0, typeAndStat.indexOf(".")));
			// The key includes Global.VERSION, so each app version shows a guide page once more;
			// pages whose images are not ready are not shown.
			if (sp.getBoolean(Global.SP_ISSHOWGUIDEPAGE + type + Global.VERSION, true) && guidePageTool.getBitmaps(type) != null)
				context.startActivity(new Intent(context, GuidePageActivity.class).putExtra("index", type));
		}
	}

	// 后台向服务器查询新的引导页，记入引导页表并下载（下载完后 DownloadItem 解压到 GUIDEPAGEPATH/类型）
	public static void checkForGuidePages(final Context context) {
		new Thread() {
			@Override
			public void run() {
				GuidePageDBHelper dbHelper = new GuidePageDBHelper(context);
				try {
					// Sends the known type/stat list with the version and device; the reply's
					// "guidepages" array lists the pages to add or update.
					String result = DataConnect.getinstance().checkForGuidePages(dbHelper.getTypeAndStats(), Global.VERSION, Global.DEVICE);
					JSONArray pages = new JSONObject(result).getJSONArray("guidepages");
					for (int i = 0; i < pages.length(); i++) {
						JSONObject page = pages.getJSONObject(i);
						String type = page.getString("FGtype");
						String url = page.getString("FUrl");
						// Pages are upserted by type, and every listed page is downloaded whether
						// it is new or updated.
						if (dbHelper.has(GuidePageDBHelper.COLUMNTYPE, type))
							dbHelper.update(type, page.getString("FName"), page.getString("FStats"), url);
						else
							dbHelper.insert(type, page.getString("FName"), page.getString("FStats"), url);
						downloadInBackgroud(context, url);
					}
					// The check time is stored only when the whole loop finishes; any exception
					// skips it.
					context.getSharedPreferences(Global.SPFILENAME, Context.MODE_PRIVATE).edit()
							.putLong(Global.SP_CHECKFORGUIDEPAGESTIME, System.currentTimeMillis()).commit();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Closed after the try, on success and on failure.
				dbHelper.close();
			}
		}.start();
	}

	// 在后台下载，记入下载表和下载列表
	public static void downloadInBackgroud(Context context, String url) {
		// The steps run in order: name the file, mark it as zip, record it in the download table,
		// start it, then add it to the list of running downloads.
		DownloadItem downloadItem = new DownloadItem(context, url);
		downloadItem.setFileName();
		downloadItem.setMimeType("application/zip");
		downloadItem.addDownloadItemToDB();
		downloadItem.startDownload();
		DownloadListActivity.downloadingItems.add(downloadItem);
	}

	// 后台检查新版本，结果存入默认设置（AboutActivity 读 version_state 和 update_url）
	private static void checkUpdate(final Context context) {
		new Thread() {
			@Override
			public void run() {
				try {
					JSONObject json = new JSONObject(DataConnect.getinstance().Update());
					SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
					// Both versions are compared as integers: FVer "12" against VERSION "11" sets
					// version_state to 1 and stores FUrl. A parse or network failure writes
					// nothing.
					if (Integer.parseInt(json.getString("FVer")) > Integer.parseInt(Global.VERSION)) {
						editor.putInt("version_state", 1);
						editor.putString("update_url", json.getString("FUrl"));
					} else {
						editor.putInt("version_state", 0);
					}
					editor.commit();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/*************** 网络 ***************/

	public void setNetWorkDialog() {
		new AlertDialog.Builder(this).setTitle("网络不可用").setMessage("当前没有可用的网络，请检查网络设置")
				.setPositiveButton("确定", null).show();
	}
}
