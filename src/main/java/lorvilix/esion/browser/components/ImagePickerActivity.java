/*
 * Lets the user pick up to nine images from the device's media store, grouped by folder, and hands
 * compressed copies of them to HomeActivity. getFolderList queries every image path once in
 * onCreate and groups the paths into FolderInfo entries shown by MyListAdapter. Tapping a folder
 * points mFilePathList at that folder's paths and refreshes MyGridAdapter. The selection lives
 * only in linearLayout: each picked image is a child view tagged with its path, and the grid
 * checkboxes, the limit check, the hint and the OK button all read the selection from there. OK
 * compresses each tagged path and starts HomeActivity with the resulting paths.
 */
package lorvilix.esion.browser.components;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import lorvilix.esion.browser.HomeActivity;
import lorvilix.esion.core.Base;
import lorvilix.esion.utils.ImageTool;

import com.ixretro.esionhd.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImagePickerActivity extends Base implements View.OnClickListener{
	ListView listView;
	GridView gridView;
	ImageButton btnBack,btnCancel,btnOk;
	MyListAdapter mListAdapter;
	MyGridAdapter mGridAdapter;
	ContentResolver mContentResolver;
	TextView tvTitle,tvHint;
	
	/**
	 * Built once in onCreate and never reassigned, so images added while the picker is open do not
	 * show up.
	 */
	List<FolderInfo> folderInfoList;
	/**
	 * Paths shown by the grid. It starts empty, so the grid shows nothing until a folder is
	 * tapped. After a tap it is the same list object as that folder's FolderInfo list, not a copy.
	 */
	List<String> mFilePathList;
	/**
	 * Position of the highlighted folder row. -1 means none is highlighted and matches no row
	 * position.
	 */
	int currentPosition = -1;
	/**
	 * Strip of selected thumbnails. Its children's tags are the selected paths, in the order they
	 * were picked.
	 */
	LinearLayout linearLayout;
	HorizontalScrollView horizontalScrollView;
	
	/**
	 * Side length in pixels of each square grid cell, computed in onCreate.
	 */
	private int width;//图片的宽
	/**
	 * Quality passed to ImageTool.compressImage, read from the launching intent with 40 as the
	 * default.
	 */
	private int imageQuality;//图片压缩质量设置
	
	/**
	 * Selection limit, enforced in the grid click handler and shown in the hint texts.
	 */
	int maxNums = 9;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_imagepicker);
		Intent intent = getIntent();
		imageQuality = intent.getIntExtra("imageQuality", 40);
		// The resolver must be assigned before getFolderList runs, because the query uses it.
		mContentResolver=getContentResolver();
		folderInfoList=getFolderList();
      	// Set before the grid adapter is attached, because the adapter's getCount reads its size.
      	mFilePathList=new ArrayList<String>();
		
        listView = (ListView) findViewById(R.id.listView);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mListAdapter = new MyListAdapter();
        listView.setAdapter(mListAdapter);
        
		gridView = (GridView) findViewById(R.id.gridView);
		mGridAdapter = new MyGridAdapter();
		gridView.setAdapter(mGridAdapter);
		
        getResources().getDisplayMetrics();
		Display display = getWindowManager().getDefaultDisplay();
		//获取到屏幕的宽
		int screenWidth = display.getWidth() * 3 / 5;//整个布局按3／5显示
		// Example: a 1080 px wide display gives 1080 * 3 / 5 = 648, then (648 - 10) / 3 = 212 px
		// per cell. Integer division drops the remainders.
		width = (screenWidth - 10) / 3;//间隔、留边共10px，分3列
		
		gridView.setNumColumns(3);
		btnBack = (ImageButton) findViewById(R.id.btnBack);
		btnCancel = (ImageButton) findViewById(R.id.btnCancel);
		btnOk = (ImageButton) findViewById(R.id.btnOk);
		btnBack.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		btnOk.setOnClickListener(this);
		
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvHint = (TextView) findViewById(R.id.tvHint);
		
		tvHint.setText("请选择图片（最多只能选择"+maxNums+"张）");
		
		linearLayout = (LinearLayout) findViewById(R.id.linearLayout);
		horizontalScrollView = (HorizontalScrollView) findViewById(R.id.horizontalScrollView);
	}
	
	/**
	 * Queries the DATA column (the file path) of every external image, sorted by that path, so the
	 * images of one folder arrive one after another. A new FolderInfo starts whenever the folder
	 * name differs from the previous row's. The first row always starts one, because the initial
	 * placeholder has a null name and is never added. As a result, every entry holds at least one
	 * path. Returns an empty list when the cursor is null or has no rows.
	 */
	private List<FolderInfo> getFolderList(){
        String[] mProjection={MediaStore.Images.Media.DATA};
        Cursor mCursor=mContentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mProjection, null, null, MediaStore.Images.Media.DATA);
        List<FolderInfo> itemsList=new ArrayList<FolderInfo>();
        FolderInfo item = new FolderInfo();
        if (mCursor!=null&&mCursor.moveToFirst()){
        	
            int index_data=mCursor.getColumnIndex(MediaStore.Images.Media.DATA);
            do{
                String filePath=mCursor.getString(index_data);
                // Example: /storage/pics/trip/a.jpg gives folderPath /storage/pics/trip and
                // folderName trip.
                String folderPath=filePath.substring(0, filePath.lastIndexOf(File.separator));
                String folderName=folderPath.substring(folderPath.lastIndexOf(File.separator)+1);
                if (!folderName.equals(item.getFolderName())){
                    item = new FolderInfo();
                    itemsList.add(item);
                }
                item.setFolderName(folderName);
                item.setFolderPath(folderPath);
                item.addFilePath(filePath);
            } while (mCursor.moveToNext());
        }
        // The cursor is closed on both the empty and the non-empty path before the list is
        // returned.
        if (mCursor!=null)
            mCursor.close();
        return itemsList;
	}

	@Override
	public void onClick(View v) {
		// Back and Cancel both just close the picker and return no selection.
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;
		case R.id.btnCancel:
			finish();
			break;
		case R.id.btnOk:
			// Collects the selected paths from the strip's child tags in pick order. An empty
			// strip still starts HomeActivity, with an empty list.
			int count = linearLayout.getChildCount();
			ArrayList<String> paths = new ArrayList<String>();
			for (int i = 0; i < count; i++) {
				View view = linearLayout.getChildAt(i);
				String pathName = (String) view.getTag();
				paths.add(pathName);
				
			}
			Intent intent = new Intent(ImagePickerActivity.this,HomeActivity.class);
			// Compression runs here on the UI thread, one full decode and one save per selected
			// image, before HomeActivity starts.
			intent.putStringArrayListExtra("paths", compressImage(paths,imageQuality));
			startActivity(intent);
			break;
		default:
			break;
		}
	}
	
	//压缩图片
	private ArrayList<String> compressImage(ArrayList<String> paths,int quality){
		// Decodes each path at full size, compresses it with the given quality and saves it
		// through ImageTool.saveImg. The name passed is the file name with its leading slash,
		// because substring starts at the last slash. If saving throws, the original path is kept,
		// so the result has one entry per input, in the same order.
		ArrayList<String> compressPaths = new ArrayList<String>();
		for (String path : paths) {
			Bitmap bitmap = BitmapFactory.decodeFile(path);//通过路径加载图片
			bitmap = ImageTool.compressImage(bitmap,quality);
			try {
				path = ImageTool.saveImg(bitmap, path.substring(path.lastIndexOf("/")));
			} catch (Exception e) {
				e.printStackTrace();
			}
			compressPaths.add(path);
		}
		return compressPaths;
	}
	
	/**
	 * 文件夹列表
	 */
	public class FolderInfo{

	    /**
	     * getFolderList overwrites the name and path for each image it adds. filePaths keeps
	     * insertion order, which is the query's sorted path order.
	     */
	    String mFolderName;
	    String mFolderPath;
	    List<String> filePaths=new ArrayList<String>();
	    
	    public void setFolderName(String folderName){
	        mFolderName=folderName;
	    }
	    
	    public String getFolderName(){
	        return mFolderName;
	    }

	    public void setFolderPath(String folderPath){
	        mFolderPath=folderPath;
	    }
	    
	    public String getFolderPath(){
	        return mFolderPath;
	    }
	    
	    public void addFilePath(String filePath){
	        filePaths.add(filePath);
	    }
	    
	    public List<String> getFilePaths(){
	        return filePaths;
	    }
	}
	
	
    /**
     * Shows the current folder's images as square cells with a checkbox. Its count follows
     * mFilePathList, so it must be notified whenever that field is replaced.
     */
    private class MyGridAdapter extends BaseAdapter {
    	
        public int getCount() {
            return mFilePathList.size();
        }

        public Object getItem(int position) {
            return mFilePathList.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View convertView,
                ViewGroup parent) {
        	if(convertView == null) {
        		convertView = LayoutInflater.from(ImagePickerActivity.this).inflate(R.layout.imagepicker_grid_item, null);
        	}
        	final String pathName = mFilePathList.get(position);
        	
            /*添加图片*/
            
            getResources().getDisplayMetrics();
			final int value = width;
			
			final ImageView itemImageView = (ImageView) convertView.findViewById(R.id.item_img);
			// Rows are recycled, so the previous thumbnail is cleared before the new one loads, and
			// the tag names the path the row shows now.
			itemImageView.setImageBitmap(null);
			itemImageView.setTag(pathName);
			// Minimum and maximum are both set to width, so the cell stays a width-by-width
			// square.
			itemImageView.setMinimumWidth(width);
			itemImageView.setMinimumHeight(width);
			itemImageView.setMaxWidth(width);
			itemImageView.setMaxHeight(width);
			
			// Each bind starts a new thread that decodes and crops the image. The result is posted
			// back to the UI thread through the view, and the tag check drops it if the row has
			// since been bound to another path.
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					Bitmap bm = ImageTool.decodeSampledBitmapFromResource(pathName, value, value);// 按尺寸采样加载图片
					// 将图片裁剪为规定好的大小
					final Bitmap bitmap = ThumbnailUtils.extractThumbnail(bm, value,value);
					itemImageView.post(new Runnable() {
						
						@Override
						public void run() {
							// a row recycled meanwhile shows another path
							if (pathName.equals(itemImageView.getTag()))
								itemImageView.setImageBitmap(bitmap);
						}
					});
					
				}
			}).start();

            final CheckBox itemCheckBox = (CheckBox) convertView.findViewById(R.id.item_ckb);
            // The checkbox only displays state, and taps go to the row's listener. It is reset and
            // then set from the strip because a recycled row may have been checked for another
            // path.
            itemCheckBox.setClickable(false);
            itemCheckBox.setChecked(false);
            /*判断当前图片是否被选中*/
            int count = linearLayout.getChildCount();
            for(int i=0;i<count;i++){
            	View child = linearLayout.getChildAt(i);
            	Object name = child.getTag();
            	if(pathName.equals(name)){
            		itemCheckBox.setChecked(true);
            	}
            }
            
             // Tapping toggles the selection. A path already in the strip is removed and
             // unchecked. Otherwise, unless the strip already holds maxNums children, a thumbnail
             // tagged with the path is added and the row is checked.
             convertView.setOnClickListener(new View.OnClickListener() {
            	@Override
            	public void onClick(View v) {
            		int count = linearLayout.getChildCount();
            		for(int i=0;i<count;i++){
            			View child = linearLayout.getChildAt(i);
            			Object name = child.getTag();
                    	if(pathName.equals(name)){
                    		linearLayout.removeView(child);
                    		itemCheckBox.setChecked(false);
                    		tvHint.setText("已选择了"+linearLayout.getChildCount()+"张图片（最多只能"+maxNums+"张）");
                    		return;
                    	}
                    }
            		// count is read before any add. With maxNums 9, the ninth pick is accepted and
            		// the tenth is refused with a toast.
            		if(count == maxNums){//已达到最多可选数量
            			Toast.makeText(ImagePickerActivity.this, "最多只能添加"+ maxNums +"张图片", Toast.LENGTH_SHORT).show();
            			return;
            		}
            		
    				
    	            LayoutInflater inflater = LayoutInflater.from(ImagePickerActivity.this);
    	    		View view = inflater.inflate(R.layout.imagepicker_scroll_item, null);
    	    		ImageView imageView = (ImageView) view.findViewById(R.id.item_img);
    	    		
    	    		DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
    	            // Strip thumbnails are 80 dp, so at a density of 2.0 they are 160 px. This
    	            // decode runs synchronously on the UI thread.
    	            int size = (int)(80.0f * displaymetrics.density);
    				Bitmap bm = ImageTool.decodeSampledBitmapFromResource(pathName, size, size);// 按尺寸采样加载图片
    				// 将图片裁剪为规定好的大小
    				Bitmap bitmap = ThumbnailUtils.extractThumbnail(bm, size, size);
    				imageView.setImageBitmap(bitmap);
    				view.setTag(pathName);
    				linearLayout.addView(view);
    				itemCheckBox.setChecked(true);
    				tvHint.setText("已选择了"+linearLayout.getChildCount()+"张图片（最多只"+maxNums+"张）");
    				
    				/**
    				 * 点击已选图片时将其移除
    				 */
    				view.setOnClickListener(new View.OnClickListener() {
    					
    					@Override
    					public void onClick(View v) {
    						linearLayout.removeView(v);
    						// the row may show another image by now: rebuild the checks from the strip
    						mGridAdapter.notifyDataSetChanged();
    						tvHint.setText("已选择了"+linearLayout.getChildCount()+"张图片（最多只能"+maxNums+"张）");
    					}
    				});
    				
    				// Posted so the scroll happens after the new child is laid out, keeping the
    				// newest pick visible at the right end.
    				horizontalScrollView.post(new Runnable() {
                        public void run() {
                          horizontalScrollView.fullScroll(View.FOCUS_RIGHT);
                        }
                   });
            	}
            });
            return convertView;
        }
    }

    /**
     * Shows one row per folder: a 60 dp thumbnail of its first image, its name with its image
     * count, and its path. Tapping a row makes that folder the grid's source.
     */
    private class MyListAdapter extends BaseAdapter {
    	 
        public int getCount() {
            return folderInfoList.size();
        }

        public Object getItem(int position) {
            return folderInfoList.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View convertView,
                ViewGroup parent) {
        	if (convertView == null) {
            	convertView = getLayoutInflater().inflate(R.layout.imagepicker_list_item, null);
            }
            final List<String> paths = folderInfoList.get(position).getFilePaths();
            /*添加图片*/
            final String pathName = paths.get(0);
            final ImageView imageView = (ImageView) convertView.findViewById(R.id.icon);
            imageView.setImageBitmap(null);
            imageView.setTag(pathName);
            DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
            // 60 dp, so at a density of 3.0 this is 180 px.
            final int value = (int)(60.0f * displaymetrics.density);
            	
            new Thread(new Runnable() {
				
				@Override
				public void run() {
					Bitmap bm = ImageTool.decodeSampledBitmapFromResource(pathName, value, value);// 按尺寸采样加载图片
					// 将图片裁剪为规定好的大小
					final Bitmap bitmap = ThumbnailUtils.extractThumbnail(bm, value,value);
					imageView.post(new Runnable() {
						
						@Override
						public void run() {
							if (pathName.equals(imageView.getTag()))
								imageView.setImageBitmap(bitmap);
						}
					});
					
				}
			}).start();

            ((TextView) convertView.findViewById(R.id.name)).setText(folderInfoList.get(position).getFolderName() + "(" + paths.size() + ")");
            ((TextView) convertView.findViewById(R.id.path)).setText(folderInfoList.get(position).getFolderPath());
            
            // The highlight is recomputed from currentPosition on every bind, so recycled rows
            // never keep a stale background.
            if (currentPosition==position){
                convertView.setBackgroundColor(Color.parseColor("#bbbbbb"));
                
            }else{
                convertView.setBackgroundColor(Color.TRANSPARENT);
            }
            convertView.setOnClickListener(new View.OnClickListener() {
            	@Override
            	public void onClick(View v) {
            		// Tapping the folder that is already selected does nothing.
            		if (currentPosition != position){
                        // The old highlighted row is found by its offset among the visible
                        // children. When that row is scrolled off, or currentPosition is -1,
                        // getChildAt returns null and only the new row is coloured. getView
                        // restores the right colour once the old row is bound again.
                        int childIndex=currentPosition-listView.getFirstVisiblePosition();
                        if (listView.getChildAt(childIndex)!=null){
                            listView.getChildAt(childIndex).setBackgroundColor(Color.TRANSPARENT);
                        }
                        v.setBackgroundColor(Color.parseColor("#bbbbbb"));
                        currentPosition = position;
                        mFilePathList = paths;
                        mGridAdapter.notifyDataSetChanged();
                    }
            	}
            });
            
            return convertView;
        }
        
    }
}
