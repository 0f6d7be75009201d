/*
 * Exercises HomeActivity's browser UI under Robolectric: tabs, address and search bars, the
 * start-page grid, bookmarks and history, the menu, full screen, brightness, sign-in and sign-out
 * rules, network loss and a failed feedback upload. Each test builds a fresh activity after
 * resetting static Global flags and marking the built-in guide as seen, and restoreGlobal resets
 * those flags afterwards because static state carries into the next test. Web views are
 * Robolectric shadows, so page loads are simulated. hostLoads makes later loadUrl calls fire the
 * client's started, title and finished callbacks, and some tests call those callbacks by hand to
 * check the state between them. Most clicks are followed by idling the main looper so posted UI
 * work runs before the assertions.
 */
package lorvilix.esion.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixretro.esionhd.R;

import lorvilix.esion.browser.views.CustomWebView;
import lorvilix.esion.browser.views.Tab;
import lorvilix.esion.core.Global;
import lorvilix.esion.eap.Login;
import lorvilix.esion.helper.BrowserDBHelper;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
	private HomeActivity home;

	@Before
	public void start() {
		// These are reset before the activity is built, so no earlier test's full-screen or
		// sign-out value is in force when it starts.
		Global.isFullScreen = false;
		Global.bolLogout = false;
		// the built-in guide was seen at an earlier start (first start: GuidePageTest)
		RuntimeEnvironment.getApplication().getSharedPreferences(Global.SPFILENAME, 0).edit().putBoolean(Global.SP_ISSHOWGUIDEPAGE0, false).commit();
		home = Robolectric.buildActivity(HomeActivity.class).setup().get();
	}

	/** Global's state outlives the test: leave it as the app starts. */
	@After
	public void restoreGlobal() {
		Global.isFullScreen = false;
		Global.bolLogout = false;
		Global.bolIsMailLogin = false;
		Global.strUserID = "";
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private <T extends View> T view(int id) {
		return home.findViewById(id);
	}

	private LinearLayout tabs() {
		// The tab bar's inner layout holds one Tab child per open tab, in order.
		return home.getTabBar().innerLinearLayout;
	}

	private CustomWebView page() {
		return home.getCurrentWebView();
	}

	private String url() {
		return page().getUrl();
	}

	/** From now on the host loads this page's addresses: started, title, finished. */
	private void hostLoads() {
		// This affects only the web view that is current now. A tab opened later needs its own
		// call, which load() makes every time.
		shadowOf(page()).performSuccessfulPageLoadClientCallbacks();
	}

	private void load(String url) {
		hostLoads();
		page().loadUrl(url);
		idle();
	}

	private View slot(int position) {
		GridView grid = view(R.id.home_grid);
		// Returns a fresh view from the adapter rather than the one on screen. Clicks on it still
		// reach the listeners the adapter attaches.
		return grid.getAdapter().getView(position, null, grid);
	}

	private void click(int id) {
		view(id).performClick();
		idle();
	}

	private PopupWindow latestPopup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	private String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	// job 1
	@Test
	public void startShowsOneTabTheStartPagesAndTheToolbar() {
		assertSame(home, HomeActivity.INSTANCE);
		assertEquals(1, tabs().getChildCount());
		assertEquals("新标签页", ((Tab) tabs().getChildAt(0)).getText());
		GridView grid = view(R.id.home_grid);
		assertEquals(View.VISIBLE, grid.getVisibility());
		// The grid has nine slots: position 0 is the platform entry and position 8 an empty slot
		// showing its add button.
		assertEquals(9, grid.getAdapter().getCount());
		assertEquals("EAP平台", ((TextView) slot(0).findViewById(R.id.title)).getText().toString());
		assertEquals(View.VISIBLE, slot(8).findViewById(R.id.item_add).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.layout_toolbar).getVisibility());
		assertFalse(view(R.id.btn_back).isEnabled());
		// No page has loaded yet, so the web view has no URL and back is disabled.
		assertNull(url());
	}

	// job 2
	@Test
	public void browseGoesToATypedAddressRecordsHistoryAndNamesTheTab() {
		EditText address = view(R.id.field_url);
		address.setText("eap.vendor.example/bws/a.jsp");
		address.onEditorAction(EditorInfo.IME_ACTION_GO);
		assertEquals("http://eap.vendor.example/bws/a.jsp", url());
		// onPageStarted is called by hand because this load was not set up with hostLoads. It sets
		// the tab's loading text and hides the grid.
		page().getWebViewClient().onPageStarted(page(), url(), null);
		assertEquals("正在加载...", ((Tab) tabs().getChildAt(0)).getText());
		assertEquals(View.GONE, view(R.id.home_grid).getVisibility());
		// Refresh does nothing while the page is loading. After onPageFinished it reloads, counted
		// once.
		click(R.id.btn_refresh);
		assertEquals(0, shadowOf(page()).getReloadInvocations());
		page().getWebViewClient().onPageFinished(page(), url());
		page().getWebChromeClient().onReceivedTitle(page(), "平台首页");
		assertEquals("平台首页", ((Tab) tabs().getChildAt(0)).getText());
		click(R.id.btn_refresh);
		assertEquals(1, shadowOf(page()).getReloadInvocations());
		assertFalse(view(R.id.btn_back).isEnabled());
		// Two history entries and a finished page enable back. Going back and finishing again
		// enables forward.
		shadowOf(page()).pushEntryToHistory("http://eap.vendor.example/bws/a.jsp");
		shadowOf(page()).pushEntryToHistory("http://eap.vendor.example/bws/b.jsp");
		page().getWebViewClient().onPageFinished(page(), url());
		click(R.id.btn_back);
		page().getWebViewClient().onPageFinished(page(), url());
		assertTrue(view(R.id.btn_forward).isEnabled());
		click(R.id.btn_forward);
		assertEquals(1, shadowOf(page()).getGoBackInvocations());
		assertEquals(1, shadowOf(page()).getGoForwardInvocations());
		// Visits go into the history table by day, and the first row for today is the typed
		// address.
		Cursor history = new BrowserDBHelper(home).selectTodayHistory();
		assertTrue(history.moveToFirst());
		assertEquals("http://eap.vendor.example/bws/a.jsp", history.getString(history.getColumnIndex("url")));
		history.close();
		// 硬件回车：按下和抬起只打开一次
		hostLoads();
		address.setText("intranet.example.org/keyboard/enter");
		address.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		address.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		idle();
		// Exactly one history row for this address shows the key-up did not load the page a second
		// time.
		Cursor loads = new BrowserDBHelper(home).getReadableDatabase().rawQuery("select * from history where url=?",
				new String[] { "http://intranet.example.org/keyboard/enter" });
		assertEquals(1, loads.getCount());
		loads.close();
	}

	// job 3
	@Test
	public void searchUsesTheChosenEngineAndEmptyWordsLoadNothing() {
		EditText words = view(R.id.field_search);
		// With no words typed, searching loads nothing.
		click(R.id.search_search);
		assertNull(url());
		click(R.id.search_icon);
		assertTrue(HomeActivity.searchPopupWindow.isShowing());
		ListView engines = (ListView) ((LinearLayout) HomeActivity.searchPopupWindow.getContentView()).getChildAt(0);
		// Engine position 1 sets Google's hint and icon and closes the popup, but does not search
		// because the words are still empty.
		engines.performItemClick(engines.getAdapter().getView(1, null, engines), 1, 0);
		assertEquals("谷歌搜索", words.getHint().toString());
		assertEquals(R.drawable.search_small_google,
				shadowOf(((ImageView) view(R.id.search_icon)).getDrawable()).getCreatedFromResId());
		assertFalse(HomeActivity.searchPopupWindow.isShowing());
		assertNull(url());
		words.setText("天气 预报");
		click(R.id.search_search);
		// The words are URL-encoded as UTF-8 with the space as '+', so each of the four characters
		// becomes three %-escaped bytes.
		assertEquals("http://www.google.com/search?q=%E5%A4%A9%E6%B0%94+%E9%A2%84%E6%8A%A5", url());
		// 当前网页已有地址：选引擎后在新标签中搜索
		engines.performItemClick(engines.getAdapter().getView(5, null, engines), 5, 0);
		// Engine position 5 reuses the same words, so the second tab holds the same query on the
		// other engine.
		assertEquals(2, tabs().getChildCount());
		assertEquals("http://www.youdao.com/search?q=%E5%A4%A9%E6%B0%94+%E9%A2%84%E6%8A%A5", url());
	}

	// job 4
	@Test
	public void tabsAddSwitchCloseAndCloseAll() {
		CustomWebView first = page();
		load("http://eap.vendor.example/a.jsp");
		// The tab bar's buttons are found by fixed ids: 10000000 adds a tab and 10000002 closes
		// all tabs.
		View add = home.getTabBar().findViewById(10000000);
		add.performClick();
		assertEquals(2, tabs().getChildCount());
		// The new tab gets its own web view and, being blank, shows the start grid.
		assertNotSame(first, page());
		assertEquals(View.VISIBLE, view(R.id.home_grid).getVisibility());
		tabs().getChildAt(0).performClick();
		assertSame(first, page());
		// Switching back shows the first tab's web view and puts its URL into the address bar.
		assertEquals(View.VISIBLE, first.getVisibility());
		assertEquals("http://eap.vendor.example/a.jsp", ((EditText) view(R.id.field_url)).getText().toString());
		((Tab) tabs().getChildAt(1)).close.performClick();
		assertEquals(1, tabs().getChildCount());
		add.performClick();
		View second = tabs().getChildAt(1);
		// Two clicks on the newly added, current tab leave a single tab.
		second.performClick();
		second.performClick();
		assertEquals(1, tabs().getChildCount());
		add.performClick();
		add.performClick();
		home.getTabBar().findViewById(10000002).performClick();
		// Close-all leaves one fresh tab with no URL, not zero tabs.
		assertEquals(1, tabs().getChildCount());
		assertNull(url());
	}

	// job 5
	@Test
	public void startPagesAddWithSnapshotRemoveAndAFullGridSaysSo() {
		// Slot 6 comes with a snapshot image; slot 7 starts empty.
		assertNotNull(((ImageView) slot(6).findViewById(R.id.item_img)).getDrawable());
		slot(7).findViewById(R.id.item_add).performClick();
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.ok).performClick();
		// An empty URL is refused with a toast and the dialog stays open.
		assertEquals("网址不能为空", toast());
		assertTrue(dialog.isShowing());
		((EditText) dialog.findViewById(R.id.title_edit)).setText("平台页");
		((EditText) dialog.findViewById(R.id.url_edit)).setText("eap.vendor.example/p.jsp");
		// The load is simulated to finish. Afterwards the page is no longer blank and slot 7's
		// snapshot file exists with content.
		hostLoads();
		dialog.findViewById(R.id.ok).performClick();
		idle();
		assertEquals("http://eap.vendor.example/p.jsp", url());
		assertFalse(home.getIsBlank());
		assertTrue(new File(Global.DEFAULTPATH, "startpage7.png").length() > 0);
		View shown = slot(7);
		assertEquals("平台页", ((TextView) shown.findViewById(R.id.title)).getText().toString());
		assertNotNull(((ImageView) shown.findViewById(R.id.item_img)).getDrawable());
		assertEquals(View.VISIBLE, shown.findViewById(R.id.btn_close).getVisibility());
		// Only the added slot shows a close button; built-in slot 0 keeps it invisible.
		assertEquals(View.INVISIBLE, slot(0).findViewById(R.id.btn_close).getVisibility());
		// Adding the current page fills the last free slot, 8, with its URL. A second add finds no
		// free slot and only shows a toast.
		click(R.id.btn_addstartpage);
		assertEquals("http://eap.vendor.example/p.jsp", ((TextView) slot(8).findViewById(R.id.item_txt)).getText().toString());
		click(R.id.btn_addstartpage);
		assertEquals("启动页已满，请先删除一个启动页", toast());
		// Closing slot 7 frees it, so the slot shows its add button again.
		slot(7).findViewById(R.id.btn_close).performClick();
		assertEquals(View.VISIBLE, slot(7).findViewById(R.id.item_add).getVisibility());
	}

	// job 6
	@Test
	public void bookmarksAndHistory() {
		load("http://eap.vendor.example/b.jsp");
		click(R.id.btn_managebookmarks);
		PopupWindow panel = home.getFavoritesPopupWindow();
		assertTrue(panel.isShowing());
		View content = panel.getContentView();
		content.findViewById(R.id.add_btn).performClick();
		// The new-directory dialog is a popup window. An empty name is refused with a toast, and a
		// valid name closes it.
		View dirDialog = latestPopup().getContentView();
		dirDialog.findViewById(R.id.ok).performClick();
		assertEquals("目录不能为空", toast());
		((EditText) dirDialog.findViewById(R.id.dirName)).setText("工作");
		dirDialog.findViewById(R.id.ok).performClick();
		assertFalse(latestPopup().isShowing());

		click(R.id.btn_addbookmarks);
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText title = dialog.findViewById(R.id.title_edit);
		// The bookmark dialog comes prefilled, so the title is cleared to trigger the empty-field
		// check.
		title.setText("");
		dialog.findViewById(R.id.ok).performClick();
		assertEquals("标题和网址不能为空", toast());
		title.setText("书签页");
		((EditText) dialog.findViewById(R.id.url_edit)).setText("http://eap.vendor.example/mark.jsp");
		((Spinner) dialog.findViewById(R.id.dir_spinner)).setSelection(1);
		dialog.findViewById(R.id.ok).performClick();
		assertEquals("书签已添加", toast());

		click(R.id.btn_managebookmarks);
		ExpandableListView list = content.findViewById(R.id.mExpandableListView);
		list.expandGroup(1);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		assertEquals(2, adapter.getGroupCount());
		View mark = adapter.getChildView(1, 0, true, null, list);
		// performItemClick needs the flat list position, which is computed from the packed child
		// position after group 1 is expanded.
		list.performItemClick(mark, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0)), 0);
		assertEquals("http://eap.vendor.example/mark.jsp", url());

		// Manage mode shows delete buttons on children and groups. Deleting the bookmark and then
		// its directory leaves one group.
		content.findViewById(R.id.manage_btn).performClick();
		list.getExpandableListAdapter().getChildView(1, 0, true, null, list).findViewById(R.id.dir_delete).performClick();
		assertEquals(0, list.getExpandableListAdapter().getChildrenCount(1));
		list.getExpandableListAdapter().getGroupView(1, true, null, list).findViewById(R.id.dir_delete).performClick();
		assertEquals(1, list.getExpandableListAdapter().getGroupCount());

		// The second radio button switches the same list to history. It shows one group with this
		// test's single visit, which clear_history empties.
		content.findViewById(R.id.radio_btn1).performClick();
		assertEquals(1, list.getExpandableListAdapter().getChildrenCount(0));
		content.findViewById(R.id.clear_history).performClick();
		assertEquals(0, list.getExpandableListAdapter().getChildrenCount(0));
	}

	private GridView menu() {
		click(R.id.btn_menu);
		return latestPopup().getContentView().findViewById(R.id.gv_menu);
	}

	private void choose(GridView menu, int position) {
		// The third argument is the row id, which the menu takes to be the position too.
		menu.performItemClick(menu.getAdapter().getView(position, null, menu), position, position);
		idle();
	}

	// job 7
	@Test
	public void menuFullScreenBrightnessAndExit() {
		GridView menu = menu();
		// The menu positions used are: 0 opens About, 2 the download list, 3 toggles full screen,
		// and 1 asks to exit.
		choose(menu, 0);
		assertEquals(AboutActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		choose(menu, 2);
		assertEquals(DownloadListActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		choose(menu, 3);
		assertTrue(Global.isFullScreen);
		assertEquals(View.GONE, view(R.id.layout_title).getVisibility());
		assertEquals(View.GONE, view(R.id.layout_tabbar).getVisibility());
		assertEquals(View.GONE, view(R.id.layout_toolbar).getVisibility());
		assertTrue((home.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		// In full screen the toolbar is hidden, and btn_fullscreen brings the menu back.
		click(R.id.btn_fullscreen);
		assertTrue(latestPopup().isShowing());
		choose(menu, 3);
		assertFalse(Global.isFullScreen);
		assertEquals(View.VISIBLE, view(R.id.layout_toolbar).getVisibility());
		assertEquals(0, home.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// The latest popup is the menu again, and it also holds the brightness controls.
		View popup = latestPopup().getContentView();
		SeekBar brightness = popup.findViewById(R.id.sb_brightness);
		CheckBox followSystem = popup.findViewById(R.id.cb_system);
		assertTrue(followSystem.isChecked());
		assertFalse(brightness.isEnabled());
		followSystem.performClick();
		assertTrue(brightness.isEnabled());
		brightness.setProgress(0);
		// Progress 0 gives a window brightness of 0.01, not 0. Both this value and the
		// follow-system choice are saved in the EsionHD_M preferences.
		assertEquals(0.01f, home.getWindow().getAttributes().screenBrightness, 0.0001f);
		SharedPreferences sp = home.getSharedPreferences("EsionHD_M", 0);
		assertFalse(sp.getBoolean("ISFOLLOWSYSTEM", true));
		assertEquals(0.01f, sp.getFloat("SCREENBRIGHTNESS", 0), 0.0001f);
		followSystem.performClick();
		assertFalse(brightness.isEnabled());
		// the window follows the system setting, whatever it is later
		assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, home.getWindow().getAttributes().screenBrightness, 0.0001f);

		choose(menu(), 1);
		// Exit asks for confirmation first, and the activity finishes only after the positive
		// button is pressed.
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("确定要退出浏览器吗？", shadowOf(ask).getMessage().toString());
		assertFalse(home.isFinishing());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(home.isFinishing());
	}

	// job 18
	@Test
	public void aLostNetworkShowsTheDialog() {
		ConnectivityManager cm = (ConnectivityManager) home.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		// With no active network, the connectivity broadcast makes the activity show its network
		// dialog.
		shadowOf(cm).setActiveNetworkInfo(null);
		home.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("网络不可用", shadowOf(dialog).getTitle().toString());
	}

	// 以下是这些工作依据的规则

	@Test
	public void thePlatformAndMailSlotsAskToSignInFirst() {
		// Slot 1 with no sign-in starts Login for result with request code 1 and flags a mail
		// login, loading nothing. Once bolLogout is true, slot 0 loads EAPADDRESS directly without
		// starting Login.
		slot(1).findViewById(R.id.item_img).performClick();
		ShadowActivity.IntentForResult login = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(Login.class.getName(), login.intent.getComponent().getClassName());
		assertEquals(1, login.requestCode);
		assertTrue(Global.bolIsMailLogin);
		assertNull(url());
		Global.bolLogout = true;
		slot(0).findViewById(R.id.item_img).performClick();
		assertEquals(Global.EAPADDRESS, url());
		assertNull(shadowOf(home).getNextStartedActivityForResult());
	}

	@Test
	public void anAddressWithItsSchemeIsKeptAndAnEmptyOneLoadsNothing() {
		EditText address = view(R.id.field_url);
		// An empty address loads nothing, and an https address keeps its scheme.
		address.onEditorAction(EditorInfo.IME_ACTION_GO);
		assertNull(url());
		address.setText("https://sso.vendor.example/x");
		address.onEditorAction(EditorInfo.IME_ACTION_GO);
		assertEquals("https://sso.vendor.example/x", url());
	}

	@Test
	public void theAddStartPageButtonOnABlankPageAsksForTheAddress() {
		// Without hostLoads the load never finishes, so the page stays marked blank. The dialog's
		// address goes to default position 7.
		click(R.id.btn_addstartpage);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.url_edit)).setText("http://www.baidu.com/s");
		dialog.findViewById(R.id.ok).performClick();
		assertEquals("http://www.baidu.com/s", url());
		assertTrue(home.getIsBlank());
		assertEquals(7, home.getDefaultPosition());
	}

	@Test
	public void backGoesBackInThePageElseAsksToExit() {
		// With no page history, back asks to exit. Once the page can go back, back calls goBack
		// instead.
		home.onBackPressed();
		idle();
		assertEquals("确定要退出浏览器吗？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		shadowOf(page()).setCanGoBack(true);
		home.onBackPressed();
		assertEquals(1, shadowOf(page()).getGoBackInvocations());
	}

	@Test
	public void exitWhileSignedInSignsOutFirstAndEndsWhenTheSignInPageReturns() {
		// When signed in, confirming exit loads the sign-out address first. The activity finishes
		// only when the sign-in page under EAPHOST has finished loading.
		Global.bolLogout = true;
		hostLoads();
		home.closeDialog();
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Global.LogoutAddress, url());
		assertFalse(home.isFinishing());
		page().getWebViewClient().onPageFinished(page(), Global.EAPHOST + "/bws/auth/login.jsp");
		assertTrue(home.isFinishing());
	}

	@Test
	public void signingOutClosesTheOtherPlatformPagesAndOpensLogin() {
		View add = home.getTabBar().findViewById(10000000);
		load("http://eap.vendor.example/bws/x.jsp");
		// Of the three tabs opened, only the one on the non-platform site survives the sign-out.
		add.performClick();
		load("http://www.baidu.com/");
		add.performClick();
		load("http://mail.vendor.example:8002/webmail/a.do");
		Global.bolLogout = true;
		// Intercepting the sign-out address while signed in closes the other tabs, clears
		// bolLogout and starts Login with request code 1.
		page().getWebViewClient().shouldOverrideUrlLoading(page(), Global.LogoutAddress);
		assertEquals(2, tabs().getChildCount());
		assertEquals("http://www.baidu.com/", ((CustomWebView) home.getWebViewContent().getChildAt(0)).getUrl());
		assertFalse(Global.bolLogout);
		assertEquals(1, shadowOf(home).getNextStartedActivityForResult().requestCode);
	}

	@Test
	public void aNewWindowOpensInANewTab() {
		CustomWebView opener = page();
		// The transport carried in the message receives the new tab's web view. onCreateWindow
		// returns true when it has opened the window.
		Message message = Message.obtain(new Handler(Looper.getMainLooper()));
		WebView.WebViewTransport transport = opener.new WebViewTransport();
		message.obj = transport;
		assertTrue(opener.getWebChromeClient().onCreateWindow(opener, false, true, message));
		assertEquals(2, tabs().getChildCount());
		assertSame(page(), transport.getWebView());
		assertNotSame(opener, page());
	}

	@Test
	public void closingTheOnlyTabLeavesAFreshOne() {
		CustomWebView only = page();
		((Tab) tabs().getChildAt(0)).close.performClick();
		assertEquals(1, tabs().getChildCount());
		assertNotSame(only, page());
		// Closing the only tab destroys its web view and replaces it with a new one.
		assertTrue(shadowOf(only).wasDestroyCalled());
	}

	@Test
	public void historyIsGroupedTodayYesterdayAndEarlier() {
		SQLiteDatabase db = new BrowserDBHelper(home).getWritableDatabase();
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		long now = System.currentTimeMillis();
		// Dates are yyyy-MM-dd strings for today, yesterday and five days ago. Each must form its
		// own group, in that order, with one row.
		String[] dates = { day.format(new Date(now)), day.format(new Date(now - 86400000L)), day.format(new Date(now - 5 * 86400000L)) };
		for (String date : dates)
			db.execSQL("insert into history(url, date) values(?, ?)", new Object[] { "http://eap.vendor.example/" + date, date });
		db.close();
		click(R.id.btn_managebookmarks);
		View content = home.getFavoritesPopupWindow().getContentView();
		content.findViewById(R.id.radio_btn1).performClick();
		ExpandableListAdapter history = ((ExpandableListView) content.findViewById(R.id.mExpandableListView)).getExpandableListAdapter();
		assertEquals(3, history.getGroupCount());
		for (int i = 0; i < 3; i++) {
			assertEquals(1, history.getChildrenCount(i));
			assertEquals("http://eap.vendor.example/" + dates[i], ((Map<?, ?>) history.getChild(i, 0)).get("date"));
		}
	}

	@Test
	public void anOlderBrowserDatabaseWithoutDownloadsUpgradesAndAnUnknownDirectoryIsNoError() {
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(home.getDatabasePath("old.db"), null);
		// Builds a version-2 database with only the dir and bookmarks tables. The helper must open
		// and upgrade it, and deleting a directory that does not exist must raise no error.
		old.execSQL("Create table dir(_id integer primary key autoincrement,dirname text);");
		old.execSQL("Create table bookmarks(_id integer primary key autoincrement,dirid integer,title text,url text);");
		old.setVersion(2);
		old.close();
		BrowserDBHelper db = new BrowserDBHelper(home, "old.db");
		db.insertDir("工作");
		db.deleteDir("无此目录");
		assertEquals(1, db.selectDir().getCount());
		db.close();
	}

	@Test
	public void aNetworkPresentShowsNoDialog() {
		// The default shadow reports an active network, so the broadcast shows no dialog.
		home.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		assertNull(ShadowAlertDialog.getLatestDialog());
	}

	/**
	 * Unlike the other test classes' waitFor, this one does not fail on timeout; the assertion
	 * that follows fails instead.
	 */
	private void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			idle();
		}
	}

	@Test
	public void aFailedScreenshotUploadIsToldAndOpensNothing() throws Exception {
		// A file that does not exist makes the upload fail. The failure is reported by toast and
		// no feedback form is started.
		home.postFeedBackImage("missing.png");
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("截图上传失败", toast());
		assertNull(shadowOf(home).getNextStartedActivity());
	}
}
