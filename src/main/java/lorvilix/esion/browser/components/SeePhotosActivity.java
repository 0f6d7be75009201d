/*
 * Shows a swipeable gallery of images given by two parallel intent arrays, image urls and cache
 * file names, opening at the page given by "index". Every page is a HyImageView that shows a
 * loading animation until its file is decoded. Files already in Global.CACHEPATH are decoded only
 * for the current page; missing ones are downloaded on background threads. Changing page recycles
 * the bitmap of the page left behind, then decodes or re-fetches the new page's file. A touch
 * listener on the ViewPager sends drag, zoom and double-tap gestures to the current page. The
 * isAbort flag, set in onDestroy, stops downloads and retries.
 */
package lorvilix.esion.browser.components;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import lorvilix.esion.browser.adapters.MyPagerAdapter;
import lorvilix.esion.browser.views.HyImageView;
import lorvilix.esion.core.Base;
import lorvilix.esion.core.Global;

import com.ixretro.esionhd.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class SeePhotosActivity extends Base 
{
	private ViewPager viewPager;
	private TextView tv_indicator;
	private RelativeLayout rl_title;
	String[] pathArray;
	String[] nameArray;
	String url;
	ArrayList<View> views;
	HyImageView currentImageView;
	long lastUpTime;
	/**
	 * Declared volatile because onDestroy sets it on the UI thread while download threads and
	 * reLoadImage read it.
	 */
	volatile boolean isAbort = false;
	final int BUFFER_SIZE = 4096;

	/**
	 * Touch modes: DRAG after the first finger goes down, ZOOM after a second one, and RECOVER
	 * when two ups come within interval ms.
	 */
	private final int NONE = 0;
	private final int DRAG = 1;
	private final int ZOOM = 2;
	private final int RECOVER = 3;
	int mode = NONE;
	float mStartX = 0;
	boolean drag = true;
    final long interval = 300;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_seephotos);
		// pathArray holds the image urls and nameArray the matching cache file names, with the
		// same indexes. nameArray must therefore be at least as long as pathArray.
		pathArray = this.getIntent().getStringArrayExtra("pathArray");
		nameArray = this.getIntent().getStringArrayExtra("nameArray");
		int index = this.getIntent().getIntExtra("index", 0);
		url = this.getIntent().getStringExtra("url");
		views = new ArrayList<View>();
		if(pathArray!=null)
		{
			for(int i=0;i<pathArray.length;i++)
			{
				String path = pathArray[i];
				String name = nameArray[i];
				HyImageView imageView = new HyImageView(SeePhotosActivity.this);
				// currentImageView is set before setImageByPath so that, for the starting page,
				// the cache branch sees it as current and decodes its file at once. Other cached
				// pages keep the loading animation until they are selected.
				if(i==index)
				{
					currentImageView = imageView;
				}
				setImageByPath(imageView,path,name);
				views.add(imageView);
			}
			viewPager = (ViewPager) findViewById(R.id.viewPager);
			viewPager.setAdapter(new MyPagerAdapter(views));
			viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() 
			{
				// 当页面滚动的时候回调此方法  position  当前左边显示的页面的位置
				public void onPageScrolled(int position, float positionOffset,
						int positionOffsetPixels) 
				{
				}
				// 选择一个position
				@SuppressWarnings("deprecation")
				public void onPageSelected(int position) 
				{
					// 离开的图片若不在加载动画中 回收其位图并换回加载动画
					if(currentImageView.getDrawable() instanceof AnimationDrawable)
					{
					}
					else
					{
						// The page being left gives up its bitmap and goes back to the loading
						// animation. When it is selected again, its gestures are blocked until
						// this listener decodes its file afresh.
						Bitmap bitmap = currentImageView.getImageBitmap();
						bitmap.recycle();
						currentImageView.setImageResource(R.anim.download_anim);
						((AnimationDrawable)currentImageView.getDrawable()).start();
						currentImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					}
					// 给当前的ImageView赋值
					currentImageView = (HyImageView)views.get(position);
					// Positions are 0-based, so position 2 of 5 pages shows "3/5".
					tv_indicator.setText((position + 1) + "/" + views.size());
					// 判断当前图片是否下载成功
					Boolean isDone = (Boolean) currentImageView.getTag();
					// A null tag means the page came from an existing cache file, and true means
					// its download ended (a failed one left no file, so it is fetched again here).
					// False means a download is still running; it shows the image itself if its
					// page is current when it ends.
					if(isDone==null||isDone)
					{
						// The cache-dir check keeps a name such as "../x" from being decoded. Such
						// a name yields null and goes to reLoadImage, which does nothing for it.
						Bitmap bm = isInCacheDir(nameArray[position])
								? BitmapFactory.decodeFile(Global.CACHEPATH + nameArray[position])
								: null;
						// 显示图片
						if(bm!=null)
						{
							Display display = getWindowManager().getDefaultDisplay();
							currentImageView.setScreenSize(SeePhotosActivity.this,display.getWidth(), display.getHeight(),bm);
							currentImageView.setBackgroundColor(Color.TRANSPARENT);
							currentImageView.setScaleType(ImageView.ScaleType.MATRIX);
							currentImageView.setInit();
							viewPager.postInvalidate();
						}
						else
						{
							reLoadImage(currentImageView,pathArray[position],nameArray[position]);
						}
					}
				}
				
				public void onPageScrollStateChanged(int state) 
				{
				}
			});
			// 设置一个OnTouch事件 拖动和缩放时消费事件 ViewPager不翻页
			viewPager.setOnTouchListener(new View.OnTouchListener() 
			{
				public boolean onTouch(View v, MotionEvent event) 
				{
					boolean result = false;
					// Gestures are handled only once a real image is shown. While the loading
					// animation runs, result stays false and the ViewPager swipes freely.
					if(currentImageView.getDrawable()!=null && 
							!(currentImageView.getDrawable() instanceof AnimationDrawable))
					{
						switch (event.getAction())
						{
						case MotionEvent.ACTION_DOWN://主点按下
							mode = DRAG;
							mStartX = event.getRawX();//获取触摸事件触摸位置的原始X坐标
							currentImageView.init(event);
							break;
						case MotionEvent.ACTION_MOVE://移动
							if(mode==DRAG)
							{
								float distanceX = calculate(mStartX, event.getRawX());
								// distanceX is positive when the finger moves left. When getNext() holds
								// with distanceX>0, or getBack() with distanceX<0, the event is not consumed and
								// the ViewPager turns the page.
								if(!(currentImageView.getNext()&&distanceX>0)&&
										!(currentImageView.getBack()&&distanceX<0))
								{
									currentImageView.drag(event);
									currentImageView.setView();
									result = true;
								}
							}
							else if(mode==ZOOM)
							{
								currentImageView.zoom(event);
								currentImageView.setView();
								result = true;
							}
							break;
						// This action is the second finger going down. From then on, moves zoom
						// rather than drag until the next ACTION_DOWN.
						case MotionEvent.ACTION_POINTER_2_DOWN://副点按下
							mode = ZOOM;
							currentImageView.getOldDist(event);
							break;
						case MotionEvent.ACTION_UP://主点松开 双击时恢复
							long currentTime = System.currentTimeMillis();
							// Example: ups at 1000 ms and 1250 ms differ by 250 < 300, so the
							// second up passes RECOVER to up(). lastUpTime starts at 0, so the
							// first up after opening never counts as a double tap.
							if(currentTime-lastUpTime<interval)
							{
								mode = RECOVER;
							}
							currentImageView.up(mode);
							currentImageView.setView();
							lastUpTime = System.currentTimeMillis();
							break;
						default:
							break;
						}
					}
					// Only moves that drag or zoom are consumed. Downs and ups return false, so
					// the ViewPager still sees them.
					return result;
				}
			});
			// 给指示器设置上面的东西
			tv_indicator = (TextView) findViewById(R.id.tv_indicator);
			tv_indicator.setText((index + 1) + "/" + views.size());
			viewPager.setCurrentItem(index);
			rl_title = (RelativeLayout) findViewById(R.id.rl_title);
			ImageView iv_back = (ImageView) findViewById(R.id.iv_back);
			iv_back.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					finish();
				}
			});
		}
		else
		{
			// Without a pathArray there is nothing to show, so the activity closes at once.
			finish();
		}
	}
	/**
	 * Example: a start of 300 and a current X of 250 gives 50.
	 */
	private float calculate(float x1,float x2)
	{
		return x1 - x2;
	}
	private boolean isInCacheDir(String name)
	{
		if(name==null)
		{
			return false;
		}
		try
		{
			// Both paths are made canonical, so "..", "." and symbolic links are resolved before
			// the prefix test. Appending File.separator stops a sibling folder whose name begins
			// with the cache folder's name from matching. Any IOException counts as outside.
			File base = new File(Global.CACHEPATH).getCanonicalFile();
			String target = new File(base,name).getCanonicalPath();
			return target.startsWith(base.getPath() + File.separator);
		}
		catch (IOException e)
		{
			return false;
		}
	}
	private void setImageByPath(final HyImageView imageView,final String path,final String name)
	{
		// A name outside the cache dir gets the loading animation and tag false but no download.
		// onPageSelected therefore never fetches it, and the page stays on the animation.
		if(!isInCacheDir(name))
		{
			imageView.setTag(false);
			imageView.setImageResource(R.anim.download_anim);
			((AnimationDrawable)imageView.getDrawable()).start();
			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			return;
		}
		// 去缓存文件夹里面看一下是否有这张图片
		File cacheFile = new File(Global.CACHEPATH + name);
		// A cached file leaves the tag null. Only the current page is decoded here; other pages
		// are decoded when onPageSelected reaches them. A file that fails to decode is deleted and
		// fetched again through reLoadImage.
		if(cacheFile.exists())
		{
			imageView.setImageResource(R.anim.download_anim);
			((AnimationDrawable)imageView.getDrawable()).start();
			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			if(imageView==currentImageView)
			{
				Bitmap bm = BitmapFactory.decodeFile(Global.CACHEPATH + name);
				if(bm!=null)
				{
					Display display = getWindowManager().getDefaultDisplay();
					imageView.setScreenSize(SeePhotosActivity.this,display.getWidth(), display.getHeight(), bm);
				}
				else
				{
					reLoadImage(imageView,path,name);
				}
			}
		}
		else
		{
			imageView.setTag(false);
			imageView.setImageResource(R.anim.download_anim);
			((AnimationDrawable)imageView.getDrawable()).start();
			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			// The download runs on its own thread, and the UI changes go through imageView.post.
			// The cookies of the image's own url are sent with the image request.
			new Thread(new Runnable() 
			{
				public void run() 
				{
					// 创建一个文件夹
					File cacheDir = new File(Global.CACHEPATH);
					// mkdir creates only the last folder level, so the parent of Global.CACHEPATH
					// must already exist for the file below to be created.
					if (cacheDir != null && !cacheDir.exists())
					{
						cacheDir.mkdir();
					}
					// 在缓存文件夹里面创建一个文件
					File downloadFile = new File(cacheDir,name);
					OutputStream out = null;
					HttpURLConnection conn = null;
					InputStream is = null;
					try 
					{
						if(downloadFile!=null)
						{
							// Opening the output first creates or truncates the cache file, so a
							// later failure leaves a file that the catch blocks delete.
							out = new BufferedOutputStream(new FileOutputStream(downloadFile));
							conn = (HttpURLConnection) new URL(path).openConnection();
							String urlCookie = CookieManager.getInstance().getCookie(path);
							conn.setRequestProperty("Cookie",urlCookie);
							// 设置流
							is = conn.getInputStream();
							boolean downLoading = true;
							byte[] buffer = new byte[BUFFER_SIZE];
							// Copies up to BUFFER_SIZE bytes per read until read returns no bytes,
							// or until onDestroy sets isAbort.
							while(downLoading&&!isAbort)
							{
								int len = is.read(buffer, 0, buffer.length);
								if (len > 0)
									out.write(buffer, 0, len);
								else
									downLoading = false;
							}
							out.close();
							is.close();
							// An empty file means nothing arrived. reLoadImage deletes it and
							// starts a new download from the UI thread.
							if(downloadFile.length()==0)
							{
								reLoadImage(imageView,path,name);
							}
							else
							{
								// Set even when this page is not current, so onPageSelected can
								// decode the file later; set before a retry below marks it false.
								imageView.setTag(true);
								if(imageView==currentImageView)
								{
									final Bitmap bm = BitmapFactory.decodeFile(downloadFile.getPath());
									if(bm!=null)
									{
										imageView.post(new Runnable() 
										{
											public void run() 
											{
												
												// 显示图片
												Display display = getWindowManager().getDefaultDisplay();
												imageView.setScreenSize(SeePhotosActivity.this,display.getWidth(), display.getHeight(),bm);
												imageView.setBackgroundColor(Color.TRANSPARENT);
												imageView.setScaleType(ImageView.ScaleType.MATRIX);
												imageView.setInit();
												viewPager.postInvalidate();
											}
										});
									}
									else
									{
										reLoadImage(imageView,path,name);
									}
								}
							}
						}
					}
					catch (MalformedURLException e)
					{
						e.printStackTrace();
						// No retry at once, which would loop while the fault lasts: the file is
						// dropped and the page fetches it again when it is selected again.
						downloadFile.delete();
						imageView.setTag(true);
					} 
					catch (IOException e) 
					{
						e.printStackTrace();
						downloadFile.delete();
						imageView.setTag(true);
					}
					finally
					{
						try
						{
							if(out!=null)
								out.close();
							if(is!=null)
								is.close();
						}
						catch (IOException e)
						{
						}
						// disconnect runs on every path, including after an exception.
						if(conn!=null)
							conn.disconnect();
					}
				}
			}).start();
		}
	}
	
	// 当图片加载失败时 删除缓存文件并重新加载图片
	private void reLoadImage(final HyImageView imageView,final String path,final String name) 
	{
		// Runs on the UI thread, since setImageByPath changes the view. Nothing is deleted or
		// retried after isAbort is set, or for names outside the cache dir.
		runOnUiThread(new Runnable() 
		{
			public void run() 
			{
				if(!isAbort && isInCacheDir(name))
				{
					// Deleting the file first makes setImageByPath find no cache file and take the
					// download branch.
					File downloadFile = new File(Global.CACHEPATH,name);
					downloadFile.delete();
					setImageByPath(imageView,path,name);
				}
			}
		});
	}
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Setting isAbort stops running downloads at their next read and makes later reLoadImage
		// calls do nothing. Only the current page's bitmap is recycled here.
		isAbort = true;
		if(currentImageView==null)
		{
			return;
		}
		// 获取当前图片
		Bitmap bitmap = currentImageView.getImageBitmap();
		if(bitmap!=null)
		{
			bitmap.recycle();
		}
	}
}
