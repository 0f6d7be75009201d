/*
 * Shows a popup list of search engines; tapping one switches the host activity's search box to
 * that engine and may run the search. The constructor borrows the box and icon button from
 * HomeActivity and builds a ListView fed by the inner adapter. The adapter and onItemClick both
 * index the three parallel arrays by row position, so the arrays must keep the same order and
 * length.
 */
package lorvilix.esion.browser.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import lorvilix.esion.browser.HomeActivity;

import com.ixretro.esionhd.R;

/**********
 * 1.一个点击某个搜索引擎，文本框hint变更，选中的搜索引擎的图标变化。隐藏poppupWindow.
 * 如果文本框内容为空不去搜索
 * 如果不为空使用相应的引擎去搜索。如果当前页面有网址，那么创建一个新的窗口在搜索。
 * 如果没有网址会在原有的基础上可以直接输入进行搜网址。
 *
 */
public class SearchContentView extends LinearLayout implements AdapterView.OnItemClickListener {
	private EditText edit_search;
	private ImageButton imgBtn_searchIcon;
	private HomeActivity homeActivity;
	/**
	 * The list reports this many rows; six matches each array, and a larger value makes getView or
	 * onItemClick read past the arrays.
	 */
	private int count=6;
	private SearchListAdapter adapter;
	
	private int[] img_array={
			R.drawable.search_baidu,
			R.drawable.search_google,
			R.drawable.search_sogou,
			R.drawable.search_soso,
			R.drawable.search_yahoo,
			R.drawable.search_youdao};
	
	private String[] name_array={
			"百度一下",
			"谷歌搜索",
			"搜狗搜索",
			"搜搜更懂你",
			"雅虎全能搜索",
			"有道搜索"};
	
	private int[] icon_array={
			R.drawable.search_small_baidu,
			R.drawable.search_small_google,
			R.drawable.search_small_sogou,
			R.drawable.search_small_soso,
			R.drawable.search_small_yahoo,
			R.drawable.search_small_youdao
	};
	
	public SearchContentView(Context context) {
		super(context);
		
		// The context must be a HomeActivity or this cast throws; the box and icon fetched next
		// belong to that activity, so changes here show in its toolbar.
		homeActivity=(HomeActivity) context;
		edit_search =homeActivity.getEditSearch();
		imgBtn_searchIcon =homeActivity.getSearchIcon();
		
		this.setBackgroundResource(R.drawable.pop_search_bg);
		this.setPadding(10, 30, 10, 0);
		
		
		//引用视图
		View view=LayoutInflater.from(context).inflate(R.layout.list_search,null);
		// This assumes list_search's root is a ListView; inflating with a null parent drops its
		// XML layout params, so full width is set below.
		ListView listview = (ListView) view;
		
		//设置适配器
		adapter = new SearchListAdapter(context);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(this);
		
		LayoutParams layoutParams=new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		this.addView(listview, layoutParams);
	}
	
	
	private class SearchListAdapter extends BaseAdapter{
		private Context mContext;
		
		public SearchListAdapter(Context context){
			super();
			this.mContext=context;
		}
		
		@Override
		public int getCount() {
			return count;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view=LayoutInflater.from(mContext).inflate(R.layout.item_search, null);
			ImageView search_icon=(ImageView) view.findViewById(R.id.search_icon);
			TextView search_name =(TextView) view.findViewById(R.id.search_name);

			search_icon.setImageResource(img_array[position]);
			search_name.setText(name_array[position]);
			
			return view;
		}
		
	}


	@Override
	public void onItemClick(AdapterView<?> parentView, View clickView, int positon,
			long id) {
		// The hint comes from the tapped row's label while the icon is looked up by position, so
		// tapping row 1 gives name_array[1] as hint and icon_array[1] on the button.
		TextView search_name=(TextView) clickView.findViewById(R.id.search_name);
		String searchName=search_name.getText().toString();
		//设置搜索的样式及隐藏poppupWindow窗口
		edit_search.setHint(searchName);
		imgBtn_searchIcon.setImageResource(icon_array[positon]);
		HomeActivity.searchPopupWindow.dismiss();

		// Empty text only switches engine; with text, a page that already has a URL is kept by
		// opening a new window before searchSearch runs.
		if(!edit_search.getText().toString().equals("")){
			if(homeActivity.getCurrentWebView().getUrl()!=null)
				homeActivity.createNewWindow();
			
			homeActivity.searchSearch();
		}	
	}
}
