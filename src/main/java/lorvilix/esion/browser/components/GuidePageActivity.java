/*
 * Shows one guide page set, chosen by the index extra, as swipeable bitmaps with a page indicator,
 * the last page carrying a close button. Opening it records in SharedPreferences that this set has
 * been shown. Leaving through that button or Back deletes the set's folder under GUIDEPAGEPATH
 * when its index is at or above the tool's locale count, while lower indices keep theirs. With no
 * bitmaps the activity closes at once.
 */
package lorvilix.esion.browser.components;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import lorvilix.esion.browser.views.IndicatorView;
import lorvilix.esion.core.Base;
import lorvilix.esion.core.Global;
import lorvilix.esion.utils.GuidePageTool;

import com.ixretro.esionhd.R;

import java.io.File;
import java.util.ArrayList;

public class GuidePageActivity extends Base {
	ArrayList<View> views;
	IndicatorView indicatorView;
	/**
	 * localeCount is filled in during onCreate, before any click or Back can read it.
	 */
	int localeCount,index;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guidepage);
		index = getIntent().getIntExtra("index", 0);
		GuidePageTool guidePageTool = new GuidePageTool(this);
		views = new ArrayList<View>();
		Bitmap[] array = guidePageTool.getBitmaps(index);
		if(array != null){
			int i = 0;
			// Every bitmap but the last becomes a plain page; the loop leaves i at the last index
			// for the closing page.
			for ( ; i < array.length - 1; i++) {
				ImageView imageView = new ImageView(this);
				imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				imageView.setImageBitmap(array[i]);
				views.add(imageView);
			}
			View view = getLayoutInflater().inflate(R.layout.guidepage_last, null);
			ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
			imageView.setImageBitmap(array[i]);
			ImageButton imageButton = (ImageButton) view.findViewById(R.id.imageButton);
			imageButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Sets at or above localeCount lose their folder under GUIDEPAGEPATH before
					// the activity closes.
					if(index >= localeCount){
						String path = Global.GUIDEPAGEPATH + index;
						File file = new File(path);
						if(file != null && file.isDirectory()){
							deleteDirectory(file);
						}
					}
					finish();
				}
			});
			views.add(view);
			ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);
			indicatorView = (IndicatorView) findViewById(R.id.indicator_view);
			viewPager.setAdapter(new MyPagerAdapter());
			viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				
				@Override
				public void onPageSelected(int position) {
					indicatorView.setCurrentPage(position);
				}
				
				@Override
				public void onPageScrolled(int position, float positionOffset,
						int positionOffsetPixels) {
				}
				
				@Override
				public void onPageScrollStateChanged(int state) {
				}
			});
			// The indicator counts pages from the same list the adapter shows.
			indicatorView.setTotalPage(views.size());
			indicatorView.setCurrentPage(0);
			SharedPreferences sharedPreferences = this.getSharedPreferences(Global.SPFILENAME, Context.MODE_APPEND);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			localeCount = guidePageTool.getLocaleCount();
			// Example: with localeCount 2, index 1 writes SP_ISSHOWGUIDEPAGE + 1, while index 3
			// writes SP_ISSHOWGUIDEPAGE + 3 + VERSION.
			if(index < localeCount){
				editor.putBoolean(Global.SP_ISSHOWGUIDEPAGE + index, false);
			}else{
				editor.putBoolean(Global.SP_ISSHOWGUIDEPAGE + index + Global.VERSION, false);
			}
			editor.commit();
		}else{
			finish();
		}
	}
	
	/**
	 * Pages are built once in onCreate and reused: instantiateItem attaches the stored view and
	 * returns it as the key, which is why isViewFromObject compares by identity.
	 */
	private class MyPagerAdapter extends PagerAdapter{

		@Override
		public int getCount() {
			return views.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = views.get(position);
			container.addView(view);
			return view;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			View view = views.get(position);
			container.removeView(view);
		}
	}
	
	@Override
	public void onBackPressed() {
		if(index >= localeCount){
			String path = Global.GUIDEPAGEPATH + index;
			File file = new File(path);
			if(file != null && file.isDirectory()){
				deleteDirectory(file);
			}
		}
		super.onBackPressed();
	}
	
	/**
	 * Deletes files and recurses into subfolders, then removes the folder itself once it is empty;
	 * a null listFiles result skips straight to the final delete.
	 */
	private void deleteDirectory(File file){
		File[] files = file.listFiles();
		if(files != null){
			for(File child : files) {
				if (child.isFile()) {
					child.delete();
				}
				else if (child.isDirectory()) {
					deleteDirectory(child);
				}
			}
		}
		file.delete();
	}
}
