/*
 * Shared by the home activity's pages, this client keeps each page and its tab in step through one
 * rule: a page's child index in the web view container equals its tab's index in the tab bar.
 * Closing a page removes the tab at that index. A received title is written onto that tab. A
 * request for a new window is served by a web view that the tab bar creates for a new tab.
 */
package lorvilix.esion.browser.components;

import android.os.Message;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import lorvilix.esion.browser.HomeActivity;
import lorvilix.esion.browser.views.CustomWebView;
import lorvilix.esion.browser.views.Tab;
import lorvilix.esion.browser.views.TabBar;

/**
 * 所有网页共用一个：关闭网页时关闭它的标签，收到标题时显示在标签上，新窗口在新标签中打开。
 */
public class CustomWebChromeClient extends WebChromeClient {

	private HomeActivity homeActivity;

	public CustomWebChromeClient(HomeActivity ha) {
		homeActivity = ha;
	}

	@Override
	public void onCloseWindow(WebView window) {
		TabBar tabBar = homeActivity.getTabBar();
		tabBar.removePageAt(homeActivity.getWebViewContent().indexOfChild(window));
	}

	@Override
	public void onReceivedTitle(WebView view, String title) {
		// 网页在 webViewContent 中的位置就是它的标签在标签栏中的位置
		int index = homeActivity.getWebViewContent().indexOfChild(view);
		// getChildAt returns null for an index with no child, including -1 for a view not in the
		// container, so the check skips titles from pages without a tab.
		Tab tab = (Tab) homeActivity.getTabBar().innerLinearLayout.getChildAt(index);
		if (tab != null)
			tab.setText(title);
	}

	@Override
	public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
		CustomWebView newWebView = homeActivity.getTabBar().addPage();
		// The transport in resultMsg carries the new web view back to the opening page, and
		// sending the message completes the handoff; returning true reports that a window was
		// created.
		WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
		transport.setWebView(newWebView);
		resultMsg.sendToTarget();
		return true;
	}
}
