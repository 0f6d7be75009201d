/*
 * Reacts to WebView events for the tabbed browser run by HomeActivity. When a navigation hits the
 * login page or a logout URL and the browser is not exiting, it clears the stored session cookies
 * and user ID, closes other tabs on the EAP or mail hosts, removes all cookies, stops the lock
 * timer and opens Login. onPageStarted and onPageFinished keep the matching tab, the refresh/stop
 * button, back/forward state, history and stored cookies in step. The tab bar and web view
 * container are fetched lazily in onPageStarted, so that callback has to run before the other two
 * use them.
 */
package lorvilix.esion.browser.components;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import lorvilix.esion.browser.HomeActivity;
import lorvilix.esion.browser.views.CustomWebView;
import lorvilix.esion.browser.views.Tab;
import lorvilix.esion.browser.views.TabBar;
import lorvilix.esion.core.Global;
import lorvilix.esion.eap.Login;
import lorvilix.esion.helper.BrowserDBHelper;

import com.ixretro.esionhd.R;

import java.util.Locale;

public class CustomWebViewClient extends WebViewClient {
	
	private HomeActivity homeActivity;
	private FrameLayout webViewContent;
	private TabBar tabBar;
	private CustomWebChromeClient mWebChromeClient;

	public CustomWebViewClient(HomeActivity ha) {
		homeActivity = ha;
		// The chrome client is read once here, so HomeActivity must already hold it when this
		// client is built.
		mWebChromeClient = homeActivity.getWebChromeClient();
	}

	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		//检测登录或注销
		boolean bolLogin = url.equals(Global.EAPHOST + "/bws/auth/login.jsp");
		boolean bolEapLogout = url.equalsIgnoreCase(Global.LogoutAddress);
		boolean bolMailLogout = url.equalsIgnoreCase(Global.FDMAILHOST + "/webmail/logout.do");
		
		//退出浏览器时，不再检测注销和登录
		boolean isExitBrowser = homeActivity.getIsExitBrowser();
		if (!isExitBrowser && (bolEapLogout || bolMailLogout || bolLogin)) {
			Global.bolLogout = false;
			Global.EAPCOOKIE = null;// 注销后释放cookie
			Global.MAILCOOKIE = null;
			Global.strUserID = null;
			
			//关闭网页
			CustomWebView mWebView;
			String strUrl;
			// URLs and host names are upper-cased before comparing, so the host check ignores
			// case; a view with no URL is compared as an empty string and stays open. The view
			// making this navigation is never closed.
			for (int i = 0; i < webViewContent.getChildCount(); i++) {
				mWebView = (CustomWebView) webViewContent.getChildAt(i);
				strUrl = "";
				if (mWebView.getUrl() != null) {
					strUrl = mWebView.getUrl().toUpperCase(Locale.getDefault());
				}
				if ((strUrl.contains(Global.FDMAILHOST.toUpperCase(Locale.getDefault())) || strUrl
						.contains(Global.EAPHOST.toUpperCase(Locale.getDefault())))
						&& mWebView != view) {
					mWebChromeClient.onCloseWindow(mWebView);
					// i is stepped back so that, when closing removes the child, the view shifted
					// into slot i is still checked.
					i--;
				}
			}

			// 注销时清除cookie
			CookieSyncManager.createInstance(homeActivity);
			CookieManager.getInstance().removeAllCookie();
			
			homeActivity.stopLockAppTimer();//取消登陆定时器
			
			//弹出登陆页面
			Intent intent = new Intent(homeActivity, Login.class);
			homeActivity.startActivityForResult(intent, 1);
		}
		
		// Returning true marks the URL as handled, so email and phone links are not loaded in the
		// page; other links fall through to the default behaviour.
		if (view.getHitTestResult() != null) {
			int hitType = view.getHitTestResult().getType();
			//点击邮件或电话链接时不在网页中加载
			if (hitType == WebView.HitTestResult.EMAIL_TYPE
					|| hitType == WebView.HitTestResult.PHONE_TYPE)
				return true;
		}
		return super.shouldOverrideUrlLoading(view, url);
	}

	public void onPageFinished(WebView view, String url) {
		//退出浏览器时，检测登陆界面返回则退出
		boolean isExitBrowser = homeActivity.getIsExitBrowser();
		// During exit, landing on the login page means the logout has finished, so the browser
		// closes.
		if (isExitBrowser && url.equalsIgnoreCase(Global.EAPHOST + "/bws/auth/login.jsp")) {
			homeActivity.exitBrowser();
		}
		
		homeActivity.setRefreshImageResource(R.drawable.btn_refresh_selector);
		
		homeActivity.setStopImg(false);
		
		view.requestFocusFromTouch();
		
		// 记录浏览历史
		BrowserDBHelper dbHelper = new BrowserDBHelper(homeActivity,
				BrowserDBHelper.DBBROWSER);
		dbHelper.insertHistory(url);
		dbHelper.close();
		
		// 保存快照
		boolean isBlank = homeActivity.getIsBlank();
		// A snapshot is taken only when the activity reports a blank page and the loaded page has
		// a title.
		if (isBlank && view.getTitle() != null) {
			int defaultPosition = homeActivity.getDefaultPosition();					
			homeActivity.shotScreen(defaultPosition);
		}
		
		//更新底部刷新按钮的上一页和下一页状态
		homeActivity.setBackEnabled(view.canGoBack());
		homeActivity.setForwardEnabled(view.canGoForward());
		
		((CustomWebView) view).setFinished(true);
		// Tabs sit in the tab bar in the same order as web views in the container, so the child
		// index finds this view's tab.
		int index = webViewContent.indexOfChild(view);
		Tab tab = (Tab) tabBar.innerLinearLayout.getChildAt(index);
		if (tab != null) {
			tab.getBar().setVisibility(View.INVISIBLE);
			tab.setIconDrawable(view.getFavicon());
		}
		super.onPageFinished(view, url);
	}

	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		PopupWindow favoritesPopupWindow = homeActivity.getFavoritesPopupWindow();
		if (favoritesPopupWindow.isShowing())
			favoritesPopupWindow.dismiss();
		homeActivity.setHomeGone();

		if (webViewContent == null)
			webViewContent = homeActivity.getWebViewContent();
		int index = webViewContent.indexOfChild(view);
		
		if (tabBar == null)
			tabBar = homeActivity.getTabBar();
		Tab tab = (Tab) tabBar.innerLinearLayout.getChildAt(index);
		CustomWebView currentWebView = homeActivity.getCurrentWebView();
		// Selecting the loading view's index first lets the currentTab updates below act on this
		// view's tab.
		if (currentWebView != view) {
			tabBar.setCurrentIndex(index);
		}
		tab.setText("正在加载...");
		((CustomWebView) view).setFinished(false);
		homeActivity.setAddressUrl(url);
		tabBar.currentTab.setIconDrawable(null);
		tabBar.currentTab.getBar().setVisibility(View.VISIBLE);
		
		//改变刷新按钮样式为取消
		homeActivity.setRefreshImageResource(R.drawable.stop);
		
		//停止加载
		homeActivity.setStopImg(true);
		
		//记录 eap ,mail 的cookie
		if(url.contains(Global.EAPADDRESS)) {
			Global.EAPCOOKIE = CookieManager.getInstance().getCookie(url);
		}
		if(url.contains(Global.MAILADDRESSOUT)) {
			Global.MAILCOOKIE = CookieManager.getInstance().getCookie(url);
		}
				
		super.onPageStarted(view, url, favicon);
	}

	public void onReceivedError(WebView view, int errorCode,
			String description, String failingUrl) {
		// The toast shows the error code, description and failing URL on three lines.
		Toast.makeText(homeActivity, errorCode + "\n" + description + "\n" + failingUrl,
				Toast.LENGTH_LONG).show();
		super.onReceivedError(view, errorCode, description, failingUrl);
	}
}
