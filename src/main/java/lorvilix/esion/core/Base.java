/*
 * Provides a base Activity that applies a saved screen brightness when created and offers helpers
 * for toasts, alert dialogs, an orientation check and string splitting.
 */
package lorvilix.esion.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

public class Base extends Activity {
    /** Called when the activity is first created. */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setScreenBrightness();
    }
	
	/*主页屏幕亮度调节*/
	private void setScreenBrightness() {
		// Brightness is changed only when the preference turns off following the system; that
		// preference defaults to following the system.
		SharedPreferences sp = this.getSharedPreferences(Global.SPFILENAME, Context.MODE_APPEND);
		boolean isFollowSystem = sp.getBoolean(Global.SP_ISFOLLOWSYSTEM, true);
		if (!isFollowSystem) {
			float temp = 0.5f;
            try {
            	// Scales the 0–255 system brightness to 0–1, so 128 gives about 0.502. If the
            	// setting is missing, 0.5 is kept.
            	temp = android.provider.Settings.System.getInt(getContentResolver(),android.provider.Settings.System.SCREEN_BRIGHTNESS) / (float)255;
			} catch (Settings.SettingNotFoundException e) {
            	e.printStackTrace();
			}
            
            // A saved brightness takes precedence; the system-derived value is only the default.
            float brightness = sp.getFloat(Global.SP_SCREENBRIGHTNESS, temp);
            
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.screenBrightness = brightness;
            getWindow().setAttributes(lp);
		}		
	}
    
	/**
	 * Shows a long toast tied to this activity.
	 */
	protected void showMessage(String msg) {   
        Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);   
        toast.show();   
	}
    
	/*信息提示方法*/
	public void ShowMessage(Activity activity, String strTitle,String strMessage)
	{
		String s;
		// An empty title is replaced by a default title.
		if(strTitle.equals("")) 
			s="提示";
		else
			s=strTitle;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		  builder.setTitle(s) 
		  .setMessage(strMessage)
		  .setCancelable(true)
		  .setPositiveButton("确定",
		    new DialogInterface.OnClickListener() {
		     public void onClick(DialogInterface dialog, int id) {
		     
		      dialog.cancel();
		     }
		    });

		  AlertDialog alert = builder.create();

		  alert.show();

	 }
	/*检测横竖屏状态*/
	public boolean isLandscape(){
		// Landscape means width greater than height, so a square display counts as portrait.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int width=display.getWidth();
		int height=display.getHeight();
		if (width>height) {
			return true;
		}
		else {
			return false;
		}	 
	}
	/*分割字符串，参数：待分割字符串，分割符*/
	public String[] stringSplit(String str,String splitTip) {
		// The first pass counts the pieces as separators plus one, and the second fills them. For
		// example, "a,b,,c" split on "," gives "a", "b", "", "c", and "a," gives "a", "". Any
		// exception, such as a null input, returns null.
		String[] s = null;
		try {
		int strLength=1;
		String strindex=str;
		while (strindex.indexOf(splitTip)!=-1) {
			int index=strindex.indexOf(splitTip);
			strindex=strindex.substring(index+Math.max(splitTip.length(),1));
			strLength++;
		}
		s=new String[strLength];
		int i=0;
		if (str.indexOf(splitTip)==-1) {
			s[0]=str;
			return s;
		}
		while (str.indexOf(splitTip)!=-1) {
			int index=str.indexOf(splitTip);
			s[i]=str.substring(0, index);
			str=str.substring(index+Math.max(splitTip.length(),1));
			if (str.indexOf(splitTip)==-1) {
				s[i+1]=str;
			}
			i++;
		}
		return s;
		}
		catch (Exception e) {
			return null;
		}
	}

}
