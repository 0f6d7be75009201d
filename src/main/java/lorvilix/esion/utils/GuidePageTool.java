/*
 * Returns the guide-page images for a guide type as bitmaps. Types below the count of built-in id
 * arrays are decoded from app resources. Higher types are decoded from files that a guide-page
 * database lists under a directory for that type. If such a file fails to decode, null is returned
 * and the package holding the images is resumed, unzipped or downloaded, so a later call can
 * succeed.
 */
package lorvilix.esion.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import lorvilix.esion.browser.DownloadListActivity;
import lorvilix.esion.browser.HomeActivity;
import lorvilix.esion.browser.components.DownloadItem;
import lorvilix.esion.core.Global;
import lorvilix.esion.helper.BrowserDBHelper;
import lorvilix.esion.helper.GuidePageDBHelper;

import com.ixretro.esionhd.R;

import java.util.ArrayList;

public class GuidePageTool {

	Context mContext;
	
	int[] calendarGuideIds = new int[]{R.drawable.guide_calender0, R.drawable.guide_calender1,
			R.drawable.guide_calender2,R.drawable.flash};
	/**以下三类引导页，暂时还没用到*/
	int[] guideIds1 = new int[]{};
	int[] guideIds2 = new int[]{};
	int[] guideIds3 = new int[]{};
	
	ArrayList<int[]> guideIdList;
	
	/**
	 * Arrays are added in this order, so calendarGuideIds sits at index 0 and the three empty
	 * arrays at 1 to 3; an empty array yields a zero-length bitmap array.
	 */
	public GuidePageTool(Context context) {
		this.mContext = context;
		guideIdList = new ArrayList<int[]>();
		guideIdList.add(calendarGuideIds);
		guideIdList.add(guideIds1);
		guideIdList.add(guideIds2);
		guideIdList.add(guideIds3);
	}
	
	public Bitmap[] getBitmaps( int index ){
		Bitmap[] bitmaps = null;
		// Index 2 takes this branch, because four arrays are stored, and returns a zero-length
		// array; index 4 falls through to the database lookup.
		if ( index < guideIdList.size()) {
			int[] guideIds = guideIdList.get(index);
			bitmaps = new Bitmap[guideIds.length];
			for ( int i = 0; i < guideIds.length; i++ ) {
				bitmaps[i] = BitmapFactory.decodeResource(mContext.getResources(), guideIds[i]);
			}
			return bitmaps;
		}else{
			GuidePageDBHelper guidePageDBHelper = new GuidePageDBHelper(mContext);
			String[] fileNames = guidePageDBHelper.getFileNames(String.valueOf(index));
			if( fileNames != null ){
				bitmaps = new Bitmap[fileNames.length];
				for( int j = 0; j < fileNames.length; j++ ){
					String pathName = Global.GUIDEPAGEPATH + index + "/" + fileNames[j];
					Bitmap bm = BitmapFactory.decodeFile(pathName);
					// One unreadable file discards the whole set, so the caller gets null rather
					// than a partial array, and the break below ends the loop.
					if( bm == null ){
						bitmaps = null;
						String url = guidePageDBHelper.getUrlByType(String.valueOf(index));
						BrowserDBHelper browserDBHelper = new BrowserDBHelper(mContext);
						if( browserDBHelper.selectDownloadItemByUrl(url) ){
							// Any in-memory download entries are searched for this url. Only when
							// none has it is the item rebuilt from its database row.
							boolean held = false;
							for( DownloadItem item : DownloadListActivity.downloadingItems ){
								held = held || url.equals(item.getUrl());
							}
							// Only the first in-memory item with this url is acted on: a paused
							// one is restarted, any other is unzipped.
							if( held ){
								int i = 0;
								while( i < DownloadListActivity.downloadingItems.size() ){
									DownloadItem downloadItem = DownloadListActivity.downloadingItems.get(i);
									if( url.equals(downloadItem.getUrl()) ){
										if( !downloadItem.isFinished() && !downloadItem.isDownloading() ){
											//如果下载已经暂停，则开始下载。
											downloadItem.startDownload();
										}else{
											downloadItem.unZip();
										}
										break;
									}
									i++;
								}
							}else{
								Cursor cursor = browserDBHelper.getDownloadItemByUrl(url);
								if( cursor.moveToFirst() ){
									int currentUrlIndex = cursor.getColumnIndex("url");
									String currentUrl = cursor.getString(currentUrlIndex);
									int dateIndex = cursor.getColumnIndex("date");
									String date = cursor.getString(dateIndex);
									int nameIndex = cursor.getColumnIndex("name");
									String filename = cursor.getString(nameIndex);
									int mimeTypeIndex = cursor.getColumnIndex("mimetype");
									String mimetype = cursor.getString(mimeTypeIndex);
									DownloadItem downloadItem = new DownloadItem(mContext, currentUrl);
									downloadItem.setFileName(filename);
									downloadItem.setMimeType(mimetype);
									downloadItem.setDownloadDate(date);
									
									int totalIndex = cursor.getColumnIndex("total_bytes");
									int total = cursor.getInt(totalIndex);
									
									int currentIndex = cursor.getColumnIndex("current_bytes");
									int current = cursor.getInt(currentIndex);
									
									downloadItem.setDownloadedSize(current);
									downloadItem.setTotalSize(total);
									if(total != 0){
										// With 512 of 2048 bytes stored, progress is 51200 / 2048
										// = 25, so the download restarts below; a zero total
										// leaves the item's progress untouched.
										int progress = current * 100 / total;
										downloadItem.setProgress(progress);
									}
									
									// The rebuilt item joins the shared list, so the next failed
									// call finds it there instead of reading the row again.
									DownloadListActivity.downloadingItems.add(downloadItem);
									if( downloadItem.getProgress() < 100){
										//如果下载已经暂停，则开始下载。
										downloadItem.startDownload();
									}else{
										downloadItem.unZip();
									}
								}
								cursor.close();
							}
						}else{
							// No download row exists for this url, so a fresh background download
							// is started.
							HomeActivity.downloadInBackgroud(mContext, url);
						}
						browserDBHelper.close();
						break;
					}
					bitmaps[j] = bm;
				}
			}else{
				// No file names are stored for this type, so the home activity is asked to check
				// for guide pages and null is returned.
				HomeActivity.checkForGuidePages(mContext);
			}
			guidePageDBHelper.close();
		}
		return bitmaps;
	}
	
	public int getLocaleCount(){
		return guideIdList.size();
	}
}
