/*
 * A bookmarks-and-history panel for the browser that shows either bookmark folders or dated
 * history in one expandable list, switched by two radio tabs. Each switch, add, delete or clear
 * action writes through BrowserDBHelper and then rebuilds the whole adapter with bindBookmarks or
 * bindHistory, never patching rows in place. The flags bool_bindbookmarks and bool_manage, plus
 * the two remembered group positions, are shared by the tab listener, the expand listener, the
 * button handler and both inner adapters. Tapping a row loads its URL into the HomeActivity's
 * current web view.
 */
package lorvilix.esion.browser.views;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import lorvilix.esion.browser.HomeActivity;
import lorvilix.esion.helper.BrowserDBHelper;

import com.ixretro.esionhd.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FavoritesContentView extends LinearLayout implements
		ExpandableListView.OnChildClickListener, View.OnClickListener, View.OnLongClickListener {

	/**
	 * Child-map key under which each history row's URL is stored and bound to R.id.txt_url.
	 */
	private static final String ENTRY = "date";
	private String Tag = "FavoritesContentView";
	private Context mContext;
	/**
	 * Read by the expand listener, bindList and the manage button to decide which data set is
	 * current; it must be set before calling the matching bind method.
	 */
	private boolean bool_bindbookmarks = true;		//控制是显示书签还是历史记录
	/**
	 * Toggled by the manage button and read by MyExpandableListAdapter on every group and child
	 * render to decide whether delete icons are shown and wired.
	 */
	private boolean bool_manage = false;			//是否处于管理（删除）模式
	/**
	 * Group index re-expanded after each bookmark rebuild; the expand listener and both delete
	 * handlers update it.
	 */
	private int marksGroupPos = 0;					//书签的Group折叠状态
	private int historyGroupPos = 0;				//历史记录的Group折叠状态

	private RadioGroup main_radio; // 切换RadioGroup
	private RadioButton radio_btn0, radio_btn1; // 切换RadioButton

	/**
	 * Replaced by a new adapter on every rebind; the expand listener reads its group count to
	 * collapse the other groups.
	 */
	private SimpleExpandableListAdapter mAdapter;
	private ExpandableListView mExpandableListView; // ExpandableListView

	private ImageButton add_btn,manage_btn,clear_history;		//书签和历史记录的增加目录 管理按钮清空历史记录按钮
	private PopupWindow addDirPopupWindow; 	 // 新增目录对话框
	/**
	 * Group-map key holding each history date label from R.array.history.
	 */
	private final String NAME = "history";



	public FavoritesContentView(Context context) {
		super(context);
		mContext = context;
		// The context must be a HomeActivity or this cast throws ClassCastException; it supplies
		// the web view used to load URLs and to anchor the add-folder popup.
		homeActivity = (HomeActivity) context;
		View view = LayoutInflater.from(mContext).inflate(
				R.layout.bookmarks_historys, null);
		addView(view);

		setBackgroundResource(R.drawable.pop_bg);
		setPadding(10, 30, 10, 10);
		
		// The popup is built once here and reused for every press of add_btn.
		createPopupWindow();

		mExpandableListView = (ExpandableListView) view
				.findViewById(R.id.mExpandableListView);
		main_radio = (RadioGroup) view.findViewById(R.id.main_radio);
		add_btn = (ImageButton) view.findViewById(R.id.add_btn);
		manage_btn = (ImageButton) view.findViewById(R.id.manage_btn);
		clear_history = (ImageButton) view.findViewById(R.id.clear_history);
		radio_btn0 = (RadioButton) view.findViewById(R.id.radio_btn0);
		radio_btn1 = (RadioButton) view.findViewById(R.id.radio_btn1);
		// The selected tab's text is black and the other white; this initial pair matches the
		// bookmarks view bound below.
		radio_btn0.setTextColor(Color.parseColor("#000000"));
		radio_btn1.setTextColor(Color.parseColor("#FFFFFF"));
		
		main_radio
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group,
							int checkedId) {
						switch (checkedId) {
						/*
						 * 若单击的是Radio0，则显示的是记录的书签目录，反之则显示记录的历史纪录
						 */
						case R.id.radio_btn0:
							// The flag is set before binding so the expand listener records
							// positions into the right field while the new adapter expands its
							// group.
							bool_bindbookmarks = true;
							bindBookmarks();
							add_btn.setVisibility(View.VISIBLE);
							manage_btn.setVisibility(View.VISIBLE);
							clear_history.setVisibility(View.GONE);
							radio_btn0.setTextColor(Color.parseColor("#000000"));
							radio_btn1.setTextColor(Color.parseColor("#FFFFFF"));
							break;
						case R.id.radio_btn1:
							bool_bindbookmarks = false;
							bindHistory();
							add_btn.setVisibility(View.GONE);
							manage_btn.setVisibility(View.GONE);
							clear_history.setVisibility(View.VISIBLE);
							radio_btn0.setTextColor(Color.parseColor("#FFFFFF"));
							radio_btn1.setTextColor(Color.parseColor("#000000"));
							break;

						default:
							break;
						}
					}
				});
		
		add_btn.setOnClickListener(this);
		manage_btn.setOnClickListener(this);
		clear_history.setOnClickListener(this);
		
		// Bookmarks are the starting tab, matching radio_btn0's colors above.
		bindBookmarks();

		/*
		 * 设置监听事件为ExpandableListView的孩子获取监听事件
		 */
		mExpandableListView.setOnChildClickListener(this);
		//设置ExpandableListView中一个group展开的时候的监听者。每次只展开一个，其他的自动关闭
		mExpandableListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {  
			@Override  
			public void onGroupExpand(int groupPosition) {
				
				// Remembers which group was opened per tab, so switching tabs or rebuilding after
				// a change reopens the same group.
				if (bool_bindbookmarks) {
					marksGroupPos = groupPosition;	
				} else {
					historyGroupPos = groupPosition;
				}
				
				// Keeps at most one group open: every group except the one just expanded is
				// collapsed, e.g. expanding group 2 of 4 collapses 0, 1 and 3.
				for (int i = 0; i < mAdapter.getGroupCount(); i++) {  
					if (groupPosition != i) {
						mExpandableListView.collapseGroup(i);  
					}  
				}  
			}  
		});  
	}
	
	/**
	 * Rebuilds whichever list the current tab shows; public so outside code can refresh after the
	 * database changes.
	 */
	public void bindList() { 
		if(bool_bindbookmarks){
			bindBookmarks();
		}else{
			bindHistory();
		}
	}
	/**
	 * 新建目录菜单
	 */
	private void createPopupWindow() {
		final View dirDialog = LayoutInflater.from(mContext).inflate(
				R.layout.dir_dialog, null);
		// An empty BitmapDrawable is set as the popup background so the focusable full-screen
		// popup gets a background drawable.
		Drawable dw = new BitmapDrawable();
		
		addDirPopupWindow = new PopupWindow(mContext);
		addDirPopupWindow.setWidth(LayoutParams.FILL_PARENT);
		addDirPopupWindow.setHeight(LayoutParams.FILL_PARENT);
		addDirPopupWindow.setContentView(dirDialog);
		addDirPopupWindow.setBackgroundDrawable(dw);
		addDirPopupWindow.setFocusable(true);

		Button btn_ok = (Button) dirDialog.findViewById(R.id.ok);
		Button btn_cancel = (Button) dirDialog.findViewById(R.id.cancel);

		btn_ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				EditText dirName = (EditText) dirDialog
						.findViewById(R.id.dirName);
				String dir_name = dirName.getText().toString();
				// A blank name inserts nothing and leaves the popup open; a non-empty one inserts
				// a folder, closes the popup and rebuilds the bookmark list so the new folder
				// appears.
				if (!dir_name.equals("")) {
					BrowserDBHelper dbHelper = new BrowserDBHelper(mContext,
							BrowserDBHelper.DBBROWSER);
					dbHelper.insertDir(dir_name);
					dbHelper.close();
					addDirPopupWindow.dismiss();
					bindBookmarks();
				} else {
					Animation shake = AnimationUtils.loadAnimation(mContext,
							R.anim.translate);
					dirName.setAnimation(shake);
					dirName.startAnimation(shake);
					Toast toast = Toast.makeText(mContext, "目录不能为空",
							Toast.LENGTH_SHORT);
					// The warning toast is placed at the top-left corner, offset 0,0.
					toast.setGravity(Gravity.LEFT | Gravity.TOP, 0, 0);
					toast.show();
				}

			}
		});
		btn_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				addDirPopupWindow.dismiss();
			}
		});
	}

	/**
	 * Map中第一个参数是显示的名称，第二个参数是实际的变量值. 绑定书签
	 */
	private void bindBookmarks() {

		// 创建一级列表
		List<Map<String, Object>> groupData = new ArrayList<Map<String, Object>>();
		// 创建二级列表
		List<List<Map<String, String>>> childData = new ArrayList<List<Map<String, String>>>();

		BrowserDBHelper dbHelper = new BrowserDBHelper(mContext, BrowserDBHelper.DBBROWSER);
		//查询书签目录
		Cursor dirCursor = dbHelper.selectDir();
		//把查到的数据封装到一级列表的第一个参数中去，第二个参数是实际的变量
		if (dirCursor.moveToFirst()) {
			do {
				Map<String, Object> curGroupMap = new HashMap<String, Object>();
				groupData.add(curGroupMap);
				curGroupMap.put("_id",
						dirCursor.getInt(dirCursor
								.getColumnIndex(BrowserDBHelper._ID)));
				curGroupMap.put(
						"dirname",
						dirCursor.getString(dirCursor
								.getColumnIndex(BrowserDBHelper.COLUMNDIRNAME)));
			} while (dirCursor.moveToNext());
		}
		dirCursor.close();

		//给子list绑定另一个方法的值
		for (int i = 0; i < groupData.size(); i++) {
			int id = (Integer) groupData.get(i).get(
					"_id");

			Cursor cursor = dbHelper.selectBookmarks(id);
			childData.add(getBookmarksChildren(cursor));
			cursor.close();
		}
		dbHelper.close();
		//实例化适配器
		mAdapter = new MyExpandableListAdapter(mContext, groupData,
				R.layout.item_dir, new String[] { "dirname" },
				new int[] { R.id.txt_dir }, childData, R.layout.item_mark,
				new String[] { "title",
						"url" }, new int[] {
						R.id.txt_title, R.id.txt_url });
		mExpandableListView.setAdapter(mAdapter);
		mExpandableListView.setGroupIndicator(null);// 默认的展开图标，设置为null时就不会有默认的展开图标了
		// marksGroupPos is restored here so a rebuild after adding or deleting keeps the user's
		// folder open.
		mExpandableListView.expandGroup(marksGroupPos);// 展开上次展开的分栏
	}

	/**
	 * Turns each bookmark row into a map with title and url keys; an empty cursor yields an empty
	 * list, giving a folder with no children.
	 */
	private List<Map<String, String>> getBookmarksChildren(Cursor cursor) {
		List<Map<String, String>> children = new ArrayList<Map<String, String>>();
		
		if (cursor.moveToFirst()) {
			do {
				Map<String, String> curChildMap = new HashMap<String, String>();
				children.add(curChildMap);
				//给Map集合赋值
				curChildMap.put("title",
						cursor.getString(cursor
								.getColumnIndex(BrowserDBHelper.COLUMNTITLE)));
				curChildMap.put("url",
						cursor.getString(cursor
								.getColumnIndex(BrowserDBHelper.COLUMNURL)));
			} while (cursor.moveToNext());
			

			cursor.close();
		}
		return children;
	}

	/**
	 * Map中第一个参数是显示的名称，第二个参数是实际的变量值. 绑定历史
	 */
	private void bindHistory() {

		Resources res = getResources();
		// 获取日期分组的名称
		String[] date = res.getStringArray(R.array.history);
		// 创建一级列表
		List<Map<String, String>> groupData = new ArrayList<Map<String, String>>();
		// 创建二级列表
		List<List<Map<String, String>>> childData = new ArrayList<List<Map<String, String>>>();

		// 这里只是是显示的名称
		for (int i = 0; i < date.length; i++) {
			Map<String, String> curGroupMap = new HashMap<String, String>();
			groupData.add(curGroupMap);
			curGroupMap.put(NAME, date[i]);
		}

		// 绑定数据
		BrowserDBHelper dbHelper = new BrowserDBHelper(mContext,
				BrowserDBHelper.DBBROWSER);
		//今天
		Cursor todayCursor = dbHelper.selectTodayHistory();
		// The three child lists are added in the fixed order today, yesterday, earlier, so they
		// pair by index with groups 0, 1 and 2.
		childData.add(getHistoryChildren(todayCursor));

		//昨天
		Cursor yesterdayCursor = dbHelper.selectYesterdayHistory();
		childData.add(getHistoryChildren(yesterdayCursor));

		//更早
		Cursor cursor = dbHelper.selectHistory();
		childData.add(getHistoryChildren(cursor));

		cursor.close();
		yesterdayCursor.close();
		todayCursor.close();
		dbHelper.close();

		mAdapter = new HistoryListAdapter(mContext, groupData,
				R.layout.item_date, new String[] { NAME },
				new int[] { R.id.txt_date }, childData, R.layout.item_history,
				new String[] { ENTRY },
				new int[] { R.id.txt_url });
		mExpandableListView.setAdapter(mAdapter);
		mExpandableListView.setGroupIndicator(null);// 默认的展开图标，设置为null时就不会有默认的展开图标了
		mExpandableListView.expandGroup(historyGroupPos);// 展开上次展开的分栏
	}

	/**
	 * Maps each history row to one child holding only its URL under ENTRY; an empty cursor gives
	 * an empty group.
	 */
	private List<Map<String, String>> getHistoryChildren(Cursor cursor) {
		List<Map<String, String>> children = new ArrayList<Map<String, String>>();
		if (cursor.moveToFirst()) {
			do {
				Map<String, String> curChildMap = new HashMap<String, String>();
				children.add(curChildMap);
				curChildMap.put(ENTRY,
						cursor.getString(cursor.getColumnIndex(BrowserDBHelper.COLUMNURL)));
			} while (cursor.moveToNext());

			cursor.close();
		}
		return children;
	}

	/**
	 * 点击孩子获取监听事件
	 */

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {

		// Both item_mark and item_history bind a URL into R.id.txt_url, so one lookup serves
		// either tab.
		TextView tv = (TextView) v.findViewById(R.id.txt_url);
		String url = tv.getText().toString();

		CustomWebView customWebView = homeActivity.getCurrentWebView();
		// With no current web view the tap does nothing; returning false reports the click as not
		// consumed.
		if (customWebView != null) {	
			customWebView.loadUrl(url);
		}
		return false;
	}

	private HomeActivity homeActivity;
	
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.add_btn:
			CustomWebView currentWebView = homeActivity.getCurrentWebView();
			
			if (currentWebView != null) {
				// The popup is anchored to the current web view, so with no web view the add
				// dialog is not shown.
				addDirPopupWindow.showAtLocation(currentWebView, Gravity.CENTER, 0, 0);
			}

			break;
		case R.id.manage_btn:
			// Flipping the flag alone does not change visible rows; the rebuild below makes the
			// adapter redraw every row with or without delete icons.
			if (bool_manage) {
				bool_manage = false;
			} else {
				bool_manage = true;
			}

			if (bool_bindbookmarks) {
				bindBookmarks();
			} else {
				bindHistory();
			}
			break;
		case R.id.clear_history:
			// Removes all stored history, then rebinds so the three date groups show as empty.
			BrowserDBHelper dbHelper = new BrowserDBHelper(mContext,BrowserDBHelper.DBBROWSER);
			dbHelper.deleteHistory();
			dbHelper.close();
			
			bindHistory();
			break;

		default:
			break;
		}
	}
	
	@Override
	public boolean onLongClick(View v) {
		// Prints Tag followed by the list's selected item position; returning true marks the long
		// press as consumed.
		System.out.println(Tag + mExpandableListView.getSelectedItemPosition());
		return true;
	}

	/**
	 * 继承 SimpleExpandableListAdapter 实现历史记录适配器
	 */
	class HistoryListAdapter extends SimpleExpandableListAdapter {

		public HistoryListAdapter(Context context,
				List<? extends Map<String, ?>> groupData,
				int expandedGroupLayout, String[] groupFrom, int[] groupTo,
				List<? extends List<? extends Map<String, ?>>> childData,
				int childLayout, String[] childFrom, int[] childTo) {
			super(context, groupData, expandedGroupLayout, groupFrom, groupTo,
					childData, childLayout, childFrom, childTo);
		}

		/**
		 * Inflates a fresh item_date row on every call rather than reusing convertView, and sets
		 * the arrow to match the expanded state.
		 */
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			LayoutInflater layoutInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			RelativeLayout gv = (RelativeLayout) layoutInflater.inflate(
					R.layout.item_date, null);

			ImageView turn_icon = (ImageView) gv.findViewById(R.id.turn_icon);
			TextView data_text = (TextView) gv.findViewById(R.id.txt_date);

			if (isExpanded) {
				turn_icon.setBackgroundResource(R.drawable.ic_turn_down);
			} else {
				turn_icon.setBackgroundResource(R.drawable.ic_turn_right);
			}

			// Labels come from the position, not from groupData: 0 today, 1 yesterday, 2 earlier;
			// any later position keeps the layout's text.
			switch (groupPosition) {
			case 0:
				data_text.setText("今天");
				break;
			case 1:
				data_text.setText("昨天");
				break;
			case 2:
				data_text.setText("更早");
				break;

			default:
				break;
			}
			return gv;
		}
	}

	/**
	 * 继承 SimpleExpandableListAdapter 实现书签目录产生适配器
	 */
	class MyExpandableListAdapter extends SimpleExpandableListAdapter {

		/**
		 * Kept as fields so getGroupView and getChildView can read dirname, title and url by
		 * position when wiring delete handlers.
		 */
		private List<Map<String, Object>> groupData;
		private List<List<Map<String, String>>> childData;
		private int expandedGroupLayout;
		private int childLayout;

		public MyExpandableListAdapter(Context context, 
				List<Map<String, Object>> groupData,
				int expandedGroupLayout, String[] groupFrom, int[] groupTo,
				List<List<Map<String, String>>> childData, int childLayout,
				String[] childFrom, int[] childTo) {
			super(context, groupData, expandedGroupLayout, groupFrom, groupTo,
					childData, childLayout, childFrom, childTo);
			
			this.groupData = groupData;
			this.childData = childData;
			this.expandedGroupLayout = expandedGroupLayout;
			this.childLayout = childLayout;
		}

		@Override
		public View getGroupView(final int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			LayoutInflater layoutInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			RelativeLayout gv = (RelativeLayout) layoutInflater.inflate(
					this.expandedGroupLayout, null);

			ImageView turn_icon = (ImageView) gv.findViewById(R.id.turn_icon);
			TextView txt_dir = (TextView) gv.findViewById(R.id.txt_dir);
			ImageView dir_delete = (ImageView) gv.findViewById(R.id.dir_delete);
			
			// The folder name is read from the group map built in bindBookmarks and is both
			// displayed and used as the delete key.
			final Object obj = groupData.get(groupPosition).get("dirname");
			final String dirName = obj.toString();
			
			// In manage mode every folder except the one at position 0 gets a delete icon, so the
			// first folder cannot be removed here.
			if(bool_manage && groupPosition != 0){
				dir_delete.setVisibility(View.VISIBLE);
				
				dir_delete.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						BrowserDBHelper dbHelper = new BrowserDBHelper(mContext, BrowserDBHelper.DBBROWSER);
						dbHelper.deleteDir(dirName);
						dbHelper.close();
						// After deleting folder n the previous folder is reopened; e.g. deleting
						// position 3 sets marksGroupPos to 2. Since position 0 never has a delete
						// icon, the value stays at 0 or above.
						marksGroupPos = groupPosition-1;
						bindBookmarks();
					}
				});
			}
			
			if (isExpanded) {
				turn_icon.setBackgroundResource(R.drawable.ic_turn_down);
			} else {
				turn_icon.setBackgroundResource(R.drawable.ic_turn_right);
			}

			txt_dir.setText(dirName);
			return gv;
		}

		@Override
		public View getChildView(final int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			LayoutInflater layoutInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			RelativeLayout cv = (RelativeLayout) layoutInflater.inflate(
					this.childLayout, null);

			TextView txt_title = (TextView) cv.findViewById(R.id.txt_title);
			TextView txt_url = (TextView) cv.findViewById(R.id.txt_url);
			ImageView dir_delete = (ImageView) cv.findViewById(R.id.dir_delete);

			// Folder name, title and url are captured per row so the delete handler removes the
			// bookmark matching this folder and title.
			Object obj = groupData.get(groupPosition).get("dirname");
			final String dirName = obj.toString();
			final String title = childData.get(groupPosition).get(childPosition).get("title");
			final String url =  childData.get(groupPosition).get(childPosition).get("url");
			
			// Every bookmark row, in any folder, shows a delete icon in manage mode.
			if(bool_manage){
				dir_delete.setVisibility(View.VISIBLE);
				
				dir_delete.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						BrowserDBHelper dbHelper = new BrowserDBHelper(mContext, BrowserDBHelper.DBBROWSER);
						dbHelper.deleteBookmarks(dirName, title);
						dbHelper.close();
						// The same folder stays open after the rebuild, so the user sees the list
						// with the bookmark gone.
						marksGroupPos = groupPosition;
						bindBookmarks();
					}
				});
			}

			txt_title.setText(title);
			txt_url.setText(url);
			return cv;
		}
	}

}
