/*
 * Runs a browser tab strip in which each Tab label in innerLinearLayout is paired with the
 * CustomWebView at the same index in the shared FrameLayout, and every add or remove keeps the two
 * containers aligned. currentIndex marks the page on screen. Switching always hides the old page
 * first and then shows the new one: the label background changes, web views are hidden and paused
 * or shown and resumed, and the address, back/forward state and home visibility are pushed to
 * HomeActivity. After the tab count changes, setPageLocation re-anchors the scroll view and add
 * button. Removing the last remaining tab opens a fresh one, so at least one tab stays open.
 */
package lorvilix.esion.browser.views;

import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import lorvilix.esion.browser.HomeActivity;
import lorvilix.esion.core.Global;

import com.ixretro.esionhd.R;

public class TabBar extends RelativeLayout{
	private static final int ID_AddBtn = 10000000;
	private static final int ID_CloseBtn = 10000002;
	private static final int ID_HsView = 10000003;
	private Context myContext;
	
	private ImageButton addBtn;
	private ImageView closeBtn;
	private HomeActivity homeActivity;
	private HorizontalScrollView hsView;
	public LinearLayout innerLinearLayout;
	private FrameLayout mFrameLayout;
	
	private int currentIndex = 0;
	public Tab currentTab;
	private int width;
	/**
	 * Label backgrounds for the shown and hidden tab; the setters below replace them and affect
	 * later switches only.
	 */
	private int DISPLAY_RESOURCE = R.raw.whitelabel;
	private int UNDISPLAY_RESOURCE = R.raw.blacklabel;
	
	/**
	 * Last clicked label and its click time, used to detect a double click on the same label.
	 */
	private View lastClickedView = null;
	private long lastClickedTime = 0;
	
	private OnTabClickListener tabClickListener;
	
	/**
	 * Builds the close-all button at the right edge, the scrolling label strip at the left and the
	 * add button just right of the strip, then opens the first page.
	 */
	public TabBar(HomeActivity ac, FrameLayout fl) {
		super(ac.getApplicationContext());
		mFrameLayout = fl;
		myContext = ac;
		this.homeActivity = ac;
		this.setFocusable(true);
		this.setFocusableInTouchMode(true);
		hsView = new HorizontalScrollView(myContext);
		innerLinearLayout = new LinearLayout(myContext);
		setBackgroundResource(R.drawable.tabbar_bg);
		setPadding(0, 3, 0, 0);
		
		closeBtn = new ImageView(myContext);
		closeBtn.setImageResource(R.drawable.close_all);
		closeBtn.setBackgroundResource(R.drawable.btn_bg_selector);
		closeBtn.setPadding(10, 0, 10, 0);
		closeBtn.setTag("-1");
		closeBtn.setId(ID_CloseBtn);
		
		closeBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				TabBar.this.removeAllPages();
			}
		});
		
        addBtn = new ImageButton(myContext);
        addBtn.setImageResource(R.drawable.btn_add_page_selector);
        addBtn.setBackgroundColor(Color.TRANSPARENT);
        addBtn.setId(ID_AddBtn);
        addBtn.setTag("FUCK");
        addBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				TabBar.this.addPage();
				TabBar.this.setCurrentIndex(currentIndex);
			}
		});
        
        // The close-all button is 36×36 px, pinned to the right and centred vertically;
        // setPageLocation refers to it by ID_CloseBtn.
        LayoutParams p = new LayoutParams(36, 36);
        p.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        p.addRule(RelativeLayout.CENTER_VERTICAL);
        this.addView(closeBtn, p);
        
        innerLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        hsView.addView(innerLinearLayout);
        hsView.setId(ID_HsView);
	    hsView.setHorizontalScrollBarEnabled(false);
	    LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	    params.addRule(ALIGN_PARENT_LEFT);
	    params.addRule(CENTER_VERTICAL);
	    this.addView(hsView, params);
	    hsView.setPadding(5, 0, 0, 0);
        LayoutParams pa = new LayoutParams(LayoutParams.WRAP_CONTENT, 40);
        pa.addRule(RIGHT_OF, ID_HsView);
        pa.addRule(CENTER_VERTICAL);
        this.addView(addBtn, pa);
        addBtn.setPadding(5, 10, 20, 9);

	   Tab.setIdmakerZero();
	   // The listener must exist before addPage, because addPage attaches it to each new label and
	   // to that label's close view.
	   tabClickListener = new OnTabClickListener();
	   TabBar.this.addPage();
	}
	
	/**
	 * Opens a blank tab and makes it current, then returns its new web view.
	 */
	public CustomWebView addPage(){
		if(Global.isFullScreen) {
			homeActivity.goFullScreen();
		}
		if(homeActivity.getFeedBack()!=null) {
			homeActivity.getFeedBack().exitScreenShot();
		}

		// Hides the page that is current now, before currentIndex moves to the new tab.
		undisplayPageAt(currentIndex);
		
		final Tab myLabel = new Tab(myContext);
		myLabel.setText("新标签页");
		myLabel.setBackgroundResource(R.raw.whitelabel);
		myLabel.setIconImageResources(R.raw.fragment);
		
		innerLinearLayout.addView(myLabel, innerLinearLayout.getChildCount());
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.rightMargin=3;
		myLabel.setLayoutParams(params);
		myLabel.close.setOnClickListener(tabClickListener);
		myLabel.setOnClickListener(tabClickListener);
		// The new label is appended last, so with 3 labels it gets index 2.
		currentIndex=innerLinearLayout.getChildCount()-1;
		CustomWebView currentWebView = new CustomWebView(homeActivity);
		homeActivity.setCurrentWebView(currentWebView);
		homeActivity.setWebClient(currentWebView);
		// Appending the web view to the frame gives it the same index as its label, which every
		// index lookup in this class relies on.
		mFrameLayout.addView(currentWebView);
		
		displayPageAt(currentIndex);
		// The first label has width 0 until it has been laid out, so its measured width is read in
		// a posted runnable and stored as the shared tab width used by setPageLocation.
		if (innerLinearLayout.getChildCount()==1) {
			myLabel.post(new Runnable() {
	             public void run() {
	            	 Tab.setTabWidth(myLabel.getWidth());
	             }
			});
		}		
		setPageLocation();
		homeActivity.setHomeVisible();
        return currentWebView;
	}
	
	/**
	 * Out-of-range indices are ignored and the current page stays as it is.
	 */
	public void setCurrentIndex(int ind){
		if(ind<0 || ind>innerLinearLayout.getChildCount()-1)
			return;
		undisplayPageAt(currentIndex);
		currentIndex = ind;
		displayPageAt(currentIndex);
	}
	
	public void setPageDisplayResource(int res){
		DISPLAY_RESOURCE = res;
	}
	
	public void setPageUndisplayResource(int res){
		UNDISPLAY_RESOURCE = res;
	}
	
	/**
	 * One listener serves both labels and their close views and tells them apart by view id.
	 */
	private class OnTabClickListener implements OnClickListener{

		@Override
		public void onClick(View v) {
			long now;
			
			now = System.currentTimeMillis();
			// A view with id -6 is a label's close view; its parent is the Tab to remove.
			if(v.getId()==-6){
				//the close btn of the tab
				TabBar.this.removePageAt(TabBar.this.getTabIndex((Tab)v.getParent()));
			}else{
				// A second click on the same label within 300 ms counts as a double click.
				if(lastClickedView==v && now-lastClickedTime<300){
					//double click to close the tab
					TabBar.this.removePageAt(TabBar.this.getTabIndex((Tab)v));
				}
				else{
					//jump to a tab
					TabBar.this.setCurrentIndex(TabBar.this.getTabIndex((Tab)v));
					// The web view is looked up by the label's index, since both containers share
					// indexing.
					CustomWebView currentWebView = (CustomWebView)mFrameLayout.getChildAt(TabBar.this.getTabIndex((Tab)v));
					homeActivity.setCurrentWebView(currentWebView);
				}
				// Only label clicks update this record, so clicks on a close view never count
				// toward a double click.
				lastClickedView = v;
				lastClickedTime = now;
				
			}
		}
	}
	
	/**
	 * Out-of-range indices do nothing, which lets callers pass -1 safely.
	 */
	private void displayPageAt(int index){
		if(index>=0 && index<innerLinearLayout.getChildCount()){
			currentTab = (Tab)innerLinearLayout.getChildAt(index);
			currentTab.setBackgroundResource(DISPLAY_RESOURCE);
			//switch to the WebView of this tab
			final CustomWebView currentWebView = (CustomWebView)this.mFrameLayout.getChildAt(index);
			homeActivity.setCurrentWebView(currentWebView);
			for(int i=0; i<currentWebView.getChildCount(); i++) {
				currentWebView.getChildAt(i).setVisibility(View.VISIBLE);
			}
			currentWebView.resumeTimers();
			
			homeActivity.setAddressUrl(currentWebView.getUrl());
			homeActivity.setBackEnabled(currentWebView.canGoBack());
			homeActivity.setForwardEnabled(currentWebView.canGoForward());

			// A null URL means nothing has been loaded yet, so the home view is shown instead of
			// the page.
			if (currentWebView.getUrl()!=null) {
				homeActivity.setHomeGone();
	        }
			else
			{
				homeActivity.setHomeVisible();
			}
		}
	}
	
	/**
	 * WebView.pauseTimers pauses timers for every WebView in the process, which is why
	 * displayPageAt resumes them on the page being shown.
	 */
	private void undisplayPageAt(int index){
		if(index>=0 && index<innerLinearLayout.getChildCount()){
			((Tab)innerLinearLayout.getChildAt(index)).setBackgroundResource(UNDISPLAY_RESOURCE);
			
			final CustomWebView currentWebView = (CustomWebView)mFrameLayout.getChildAt(index);
			currentWebView.setVisibility(View.GONE);
			for(int i=0; i<currentWebView.getChildCount(); i++) {
				currentWebView.getChildAt(i).setVisibility(View.GONE);
			}
			currentWebView.pauseTimers();
		}
	}
	
	public int getTabIndex(Tab v) {
		return innerLinearLayout.indexOfChild(v);
	}
	
	/**
	 * Estimates strip width as tab count times tab width plus both button widths and compares it
	 * with the screen width. For example, 5 tabs × 120 + 40 + 36 = 676 ≥ 480, so the strip
	 * overflows.
	 */
	public void setPageLocation(){
		LayoutParams hsViewParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		LayoutParams addBtnParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		getScreenSize();
		int length = innerLinearLayout.getChildCount()*Tab.getTabWidth()+addBtn.getWidth()+closeBtn.getWidth();
		
		// On overflow, the add button is pinned next to the close button and the scroll view ends
		// at the add button. The strip is then scrolled to its right end after layout, so the
		// newest tab is visible.
		if(length>=width) {
			addBtnParams.addRule(RelativeLayout.LEFT_OF, ID_CloseBtn);
			addBtnParams.addRule(RelativeLayout.CENTER_VERTICAL);
			updateViewLayout(addBtn, addBtnParams);
			hsViewParams.addRule(RelativeLayout.LEFT_OF, ID_AddBtn);
			updateViewLayout(hsView, hsViewParams);
			
			hsView.post(new Runnable() {
	            public void run() {
	            	hsView.fullScroll(View.FOCUS_RIGHT);
	            }
			});	
		} else {
			// Otherwise the strip sits at the left and the add button follows right after the last
			// label.
			hsViewParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			updateViewLayout(hsView, hsViewParams);
			addBtnParams.addRule(RelativeLayout.RIGHT_OF, ID_HsView);
			addBtnParams.addRule(RelativeLayout.CENTER_VERTICAL);
			updateViewLayout(addBtn, addBtnParams);
		}
	}
	
	/**
	 * Removes a tab and its web view, then keeps currentIndex on a valid tab.
	 */
	public void removePageAt(int index){
		int length = innerLinearLayout.getChildCount();
		if(index<0 || index>=length)
			return;
		// If the current last tab of 4 (index 3) is removed, index 2 becomes current. If the
		// current tab is not last, the index stays and now points at the following tab. If the
		// only tab is removed, the index drops to -1 until addPage resets it.
		if(index==currentIndex){
			if(index==length-1){
				currentIndex = length-2;
				
			}
		}
		else if(index<currentIndex){
			// Removing a tab before the current one shifts it down: with current 2, removing 1
			// gives current 1, which is the same tab.
			currentIndex--;
		}
		
		innerLinearLayout.removeViewAt(index);
		// The web view is fetched before it leaves the frame so it can be destroyed afterwards.
		final CustomWebView webView = (CustomWebView)mFrameLayout.getChildAt(index);
		mFrameLayout.removeViewAt(index);
		webView.clearCache(true);
		webView.destroy();
		
		// If no tabs remain, a fresh page is opened, which also recomputes the layout.
		if(innerLinearLayout.getChildCount()==0){
			addPage();
		}
		else
			setPageLocation();
		displayPageAt(currentIndex);
	}
	
	public void removeAllPages(){
		innerLinearLayout.removeAllViews();
		// Web views are removed from the last index down, so indices not yet visited stay valid
		// while each view is destroyed.
		for(int i=mFrameLayout.getChildCount()-1; i>=0; i--) {
			final CustomWebView webView = (CustomWebView)mFrameLayout.getChildAt(i);
			mFrameLayout.removeViewAt(i);
			webView.clearCache(true);
			webView.destroy();
		}
		mFrameLayout.removeAllViews();
		addPage();
	}
	
	/**
	 * Stores the display width in pixels for the overflow check in setPageLocation.
	 */
	private void getScreenSize() {
		DisplayMetrics dm = new DisplayMetrics();
		homeActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		width = dm.widthPixels;
	}
}
