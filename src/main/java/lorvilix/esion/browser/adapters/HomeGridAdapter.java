/*
 * Supplies a fixed nine-cell grid of start pages for HomeActivity from three parallel lists of
 * titles, URLs and image paths, indexed by cell position. A cell with a non-empty URL shows its
 * image, which opens the page through homeToWebView. It also shows a close button that calls
 * closeHomeGridItem, except in cells 0 and 1. A cell with an empty URL shows an add control that
 * calls addStartPage. Each cell's background depends on whether the display is landscape.
 */
package lorvilix.esion.browser.adapters;

import android.graphics.drawable.Drawable;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import lorvilix.esion.browser.HomeActivity;

import com.ixretro.esionhd.R;

import java.util.List;

public class HomeGridAdapter extends BaseAdapter {

	private HomeActivity homeActivity;
	/**
	 * All three lists are indexed up to position 8, so each must hold at least nine entries.
	 */
	private List<String> titleList;
	private List<String> urlList;
	private List<String> pathList;

	public HomeGridAdapter(HomeActivity ha, List<String> titleList, List<String> urlList,
			List<String> pathList) {
		homeActivity = ha;
		this.titleList = titleList;
		this.urlList = urlList;
		this.pathList = pathList;
	}
	@Override
	public int getCount() {
		// The grid always has nine cells, however many entries the lists hold.
		return 9;
	}
	@Override
	public Object getItem(int position) {
		return position;
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getView(final int location, View convertView, ViewGroup parent) {
		// convertView is not reused, so every call inflates a fresh cell.
		View view = homeActivity.getLayoutInflater().inflate(R.layout.item_home,
				null);
		TextView titleText = (TextView) view.findViewById(R.id.title);
		TextView urlText = (TextView) view.findViewById(R.id.item_txt);
		FrameLayout startpage_img_layout = (FrameLayout) view
				.findViewById(R.id.startpage_img_bg);
		Display display = homeActivity.getWindowManager().getDefaultDisplay();
		boolean isLand;//显示界面是否为横屏，true为横屏。
		// Landscape means width greater than height; a square display counts as portrait.
		if(display.getWidth()>display.getHeight()){
			isLand = true;
		}else{
			isLand = false;
		}
		if(isLand){
			startpage_img_layout
			.setBackgroundResource(R.drawable.startpage_img_land_bg);
		}else{
			startpage_img_layout
			.setBackgroundResource(R.drawable.startpage_img_portait_bg);		
		}
		TextView item_add = (TextView) view.findViewById(R.id.item_add);
		ImageView imgView = (ImageView) view.findViewById(R.id.item_img);
		ImageButton btn_close = (ImageButton) view.findViewById(R.id.btn_close);
		// location is final so each listener keeps the index of the cell it was built for.
		btn_close.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				homeActivity.closeHomeGridItem(location);
			}
		});
		titleText.setText(titleList.get(location));
		urlText.setText(urlList.get(location));
		// An empty URL marks a free slot; for example, cell 4 with "" shows only the add control.
		if (!urlList.get(location).equals("")) { // 若有数据，显示之,否则显示增加按钮
			// For cells 0 and 1, the close button keeps the visibility it was inflated with.
			if ((location != 0) && (location != 1)) {
				btn_close.setVisibility(View.VISIBLE); // 前两个启动页不要删除按钮
			}
			item_add.setVisibility(View.GONE);
			imgView.setVisibility(View.VISIBLE);
			Drawable img = Drawable.createFromPath(pathList.get(location));
			imgView.setImageDrawable(img);
			imgView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					homeActivity.homeToWebView(location);
				}
			});
		} else {
			imgView.setVisibility(View.GONE);
			item_add.setVisibility(View.VISIBLE);
			item_add.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					homeActivity.addStartPage(location);
				}
			});
			// INVISIBLE, unlike GONE, keeps the button's space in the layout.
			btn_close.setVisibility(View.INVISIBLE);
		}
		return view;
	}

}
