/*
 * Loads the toolbar icons from the "toolbar" asset folder once, at construction, and scales them
 * to fit the screen width. screenShot hands these icons to a NewFace overlay and adds it full-size
 * to the frame. When any child view is added to that overlay, the saved file name is read and
 * posted to the activity as a feedback image if it is non-empty. The name is then shown in a
 * toast, and the overlay is removed through exitScreenShot.
 */
package lorvilix.esion.browser.components;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import lorvilix.esion.browser.HomeActivity;

import com.af1002.wc.NewFace;

import java.io.IOException;
import java.io.InputStream;

public class ScreenShot
{
	Context mContext;
	HomeActivity mActivity;
	FrameLayout mFrame;
	NewFace nf;
	private Bitmap bitmapPen;
	private Bitmap bitmapRectangle;
	private Bitmap bitmapOval;
	private Bitmap bitmapArrow;
	private Bitmap bitmapText;
	private Bitmap bitmapDrawBack;
	private Bitmap bitmapSave;
	private Bitmap bitmapExit;
	private Bitmap bitmapColor;
	Button button;
	String fileName;
	
	public ScreenShot(Context context,FrameLayout frame)
	{
		this.mContext = context;
		// The cast requires the context to be a HomeActivity. getFromAssets runs last because
		// getResizedBitmap reads the screen width through mActivity.
		this.mActivity = (HomeActivity)mContext;
		this.mFrame = frame;
		getFromAssets();
	}
	
	public void screenShot(int topHeight)
	{
		// Any NewFace already in the frame is removed first, so repeated calls don't stack
		// overlays.
		exitScreenShot();
		nf = new NewFace(this.mContext,topHeight,0);
		nf.setBitmapColor(bitmapColor);
		nf.setBitmapPen(bitmapPen);
		nf.setBitmapRectangle(bitmapRectangle);
		nf.setBitmapOval(bitmapOval);
		nf.setBitmapArrow(bitmapArrow);
		nf.setBitmapText(bitmapText);
		nf.setBitmapDrawBack(bitmapDrawBack);
		nf.setBitmapSave(bitmapSave);
		nf.setBitmapExit(bitmapExit);
		// Any child added to the NewFace is treated as the end of a capture. An empty save name
		// skips postFeedBackImage, but the toast is still shown before the overlay is removed.
		nf.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() 
		{
			public void onChildViewRemoved(View parent, View child) 
			{
			}
	
			public void onChildViewAdded(View parent, View child) 
			{
				fileName = nf.getSaveFileName();
				if(!fileName.equals(""))
				{
					mActivity.postFeedBackImage(fileName);
				}
				Toast.makeText(mContext, fileName, Toast.LENGTH_LONG).show();
				exitScreenShot();
			}
		});
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		mFrame.addView(nf,params);
		// Returning false leaves every touch unconsumed, so the NewFace's own touch handling still
		// runs.
		nf.setOnTouchListener(new View.OnTouchListener() 
		{
			
			public boolean onTouch(View arg0, MotionEvent event)
			{
				return false;
			}
		});
	}
	
	public boolean exitScreenShot()
	{
		boolean result = false;
		// Walks from the last child down, so removeViewAt(i) only shifts children already visited.
		// The result is true if at least one NewFace was removed.
		for(int i=mFrame.getChildCount()-1;i>=0;i--)
		{
			if(mFrame.getChildAt(i) instanceof NewFace)
			{
				mFrame.getChildAt(i).setVisibility(View.INVISIBLE);
				mFrame.removeViewAt(i);
				result = true;
			}
		}
		return result;
	}
	
	public void getFromAssets()
	{
		try
		{
			AssetManager am = mContext.getAssets();
			InputStream is = null;
			// Each asset in the toolbar folder is decoded and scaled, then kept only if its name
			// matches one of the expected icons; other names are ignored. A failed decode leaves
			// that icon null. An exception from list or open ends the loop and leaves later icons
			// unset.
			String[] fileNames = am.list("toolbar");
			for(int i=0;i<fileNames.length;i++)
			{
				is = am.open("toolbar/" + fileNames[i]);
				Bitmap bitmap = null;
				try
				{
					bitmap = getResizedBitmap(BitmapFactory.decodeStream(is));
				}
				catch(Exception e){}
				catch(Error err){}
				is.close();
				if(fileNames[i].equals("arrow.png"))
					bitmapArrow = bitmap;
				else if(fileNames[i].equals("color.png"))
					bitmapColor = bitmap;
				else if(fileNames[i].equals("drawback.png"))
					bitmapDrawBack = bitmap;
				else if(fileNames[i].equals("exit.png"))
					bitmapExit = bitmap;
				else if(fileNames[i].equals("oval.png"))
					bitmapOval = bitmap;
				else if(fileNames[i].equals("pen.png"))
					bitmapPen = bitmap;
				else if(fileNames[i].equals("rectangle.png"))
					bitmapRectangle = bitmap;
				else if(fileNames[i].equals("save.png"))
					bitmapSave = bitmap;
				else if(fileNames[i].equals("text.png"))
					bitmapText = bitmap;
			}
		} 
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		catch(Error err){
		}
	}
	
	public Bitmap getResizedBitmap(Bitmap b)
	{
		Matrix matrix = new Matrix();
		Bitmap resizedBitmap = null;
		if(b==null)
			return null;
    	float w = b.getWidth();
    	float W = 49.5f;
    	// W is chosen so that nine icon widths fit across the screen: 9×49.5 = 445.5 px. On a 1080
    	// px screen W stays 49.5; on a 400 px screen it drops to 400/9 = 44, because the division
    	// is on ints. A 99 px wide icon at W = 49.5 gets scale 0.5 on both axes, which keeps its
    	// aspect ratio.
    	if(9*W > getScreenWidth())
    	{
    		W = getScreenWidth()/9;
    	}
    	float scale = W/w;
    	matrix.postScale(scale, scale);
	    try 
	    {
	    	// If createBitmap throws, the problem is printed and null is returned, just as for a
	    	// null input.
	    	resizedBitmap = Bitmap.createBitmap(b, 0, 0, b.getWidth(),
	    			b.getHeight(), matrix, true); 
	    }
	    catch (Exception e) 
	    {
	    	e.printStackTrace();
	    }
	    catch(Error er)
	    {
	    	er.printStackTrace();
	    }

    	return resizedBitmap;
    }

	private int getScreenWidth()
	{  
	    DisplayMetrics dm = new DisplayMetrics();
	    mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
	    return dm.widthPixels;
	}
}
