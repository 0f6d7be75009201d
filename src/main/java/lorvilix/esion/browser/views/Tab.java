/*
 * Builds one tab entry in code: a left edge image, a frame holding the site icon and a hidden
 * small progress bar in the same spot, a right edge image, a one-line title and a close button,
 * ordered left to right by RelativeLayout rules. Those rules point at sibling ids set in the
 * constructor, so each child needs a distinct id. Callers style the parts through the setters,
 * show loading through getBar, and read part sizes to lay out rows of tabs.
 */
package lorvilix.esion.browser.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixretro.esionhd.R;

/**********
 * 1 该浏览首先是一个横着的相对布局。(√)
 * 2 该相对有个左部箭头部分做成一个png图片.(√)
 * 3 右部箭头部分做成一种png(√)
 * 4 左部和右部中间是其他的组件，分别是icon(√),textView(√),close(√).
 * 5  内部手写布局
 * 
 * 6  使用这种格式就是使用 id + - ，这种格式以确定控件的id
 * 7  里面提供了get和set各个控件的方法
 * 8 该Tab类是一个个选项卡。
 */
public class Tab extends RelativeLayout {
	
	//定义控件
	private ImageView icon;
	private TextView textView;
	public  ImageView close;
	private ImageView fragment1;	
	private ImageView fragment2;	
	private FrameLayout frameLayout;
	private ProgressBar bar;
	
	//定义长度
	private static int WIDTH_TAB=120;//控件的宽度
	private static final int HEIGHT_TAB=37;
    private static final int WIDTH_FRAGMENT1=5;
    private static final int WIDTH_FRAGMENT2=5;
	private static final int WIDTH_ICON=16;
	private static final int WIDTH_TEXTVIEW=120;
	
	/******
	 * 要完成整体和各部分的设置。
	 * @param context
	 */
	public Tab(Context context) {
		super(context);
		
		//初始化左边的图形
		fragment1=new ImageView(context);
		fragment1.setId(-1);
		fragment1.setImageResource(R.raw.fragment);
		fragment1.setBackgroundColor(Color.TRANSPARENT);
		
		RelativeLayout.LayoutParams fp1=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		fp1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		fp1.addRule(RelativeLayout.CENTER_VERTICAL);
		this.addView(fragment1,fp1);
				
		//初始化内容部分
		frameLayout=new FrameLayout(context);
		frameLayout.setId(-5);
		this.setBackgroundColor(Color.TRANSPARENT);
		// Reuses fp1, so the frame is also pinned to the parent's left and centered vertically,
		// overlapping the left edge image; the 10px left padding below shifts the icon and bar
		// rightwards.
		this.addView(frameLayout, fp1);
		frameLayout.setPadding(10, 0, 0, 0);
		
		//初始化地址的图标
		icon=new ImageView(context);
		icon.setId(-2);
		icon.setBackgroundColor(Color.TRANSPARENT);
		FrameLayout.LayoutParams ip=new FrameLayout.LayoutParams(WIDTH_ICON,WIDTH_ICON);
		ip.gravity=Gravity.CENTER;
		frameLayout.addView(icon,ip);
		
		//初始化进度条
		bar=new ProgressBar(context,null,android.R.attr.progressBarStyleSmall);
		bar.setId(-7);
		bar.setBackgroundColor(Color.TRANSPARENT);
		FrameLayout.LayoutParams barP=new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		barP.gravity=Gravity.CENTER;
		frameLayout.addView(bar, barP);
		// Starts invisible so only the icon shows; both are centered in the same frame, so showing
		// the bar draws it where the icon sits.
		bar.setVisibility(View.INVISIBLE);
		
		
		//初始化右图片部分
		fragment2=new ImageView(context);
		fragment2.setId(-3);
		fragment2.setImageResource(R.raw.fragment);
		fragment2.setBackgroundColor(Color.TRANSPARENT);
		
		RelativeLayout.LayoutParams fp2=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The right edge image follows the frame and the title follows that image, giving the
		// order frame, right image, title, close.
		fp2.addRule(RelativeLayout.RIGHT_OF,frameLayout.getId());
		fp2.addRule(RelativeLayout.CENTER_VERTICAL);
		this.addView(fragment2,fp2);

		
		//初始化地址内容
		textView=new TextView(context);
		textView.setId(-4);
		textView.setTextColor(Color.BLACK);
		textView.setSingleLine(true);
		textView.setWidth(WIDTH_TEXTVIEW);
		// Titles wider than 120px stay on one line and are cut with an ellipsis at the end.
		textView.setEllipsize(TextUtils.TruncateAt.END);
		textView.setBackgroundColor(Color.TRANSPARENT);
		textView.setSelected(true);
		
		RelativeLayout.LayoutParams tp=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		tp.addRule(RelativeLayout.RIGHT_OF, fragment2.getId());
		tp.addRule(RelativeLayout.CENTER_VERTICAL);
		this.addView(textView,tp);
		
		//关闭按钮
		close=new ImageView(context);
		close.setPadding(8, 2, 12, 2);
		close.setImageResource(R.raw.close);
		close.setId(-6);
		RelativeLayout.LayoutParams cp=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,30);
		cp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		// Aligned to the parent's right and placed after the title, the close button sits between
		// the title's end and the tab's right edge, with a fixed height of 30.
		cp.addRule(RelativeLayout.RIGHT_OF,textView.getId());
		cp.addRule(RelativeLayout.CENTER_VERTICAL);
		this.addView(close,cp);
			
		//控制该Tab的值
		this.setMinimumHeight(HEIGHT_TAB);
		this.setMinimumWidth(WIDTH_TAB);
	}
	/***********************特有的*************************/
	/**
	 * 获取进度条
	 * 
	 * @return
	 */
	public ProgressBar getBar() {
		return bar;
	}
	/*************现有的设置背景的方法***************/
	
	public void setBackGroundImageResources(int resid){
		this.setBackgroundResource(resid);
	}
	public void setIconImageResources(int resid){
		this.icon.setImageResource(resid);
	}
	public void setIconDrawable(Bitmap bitmap) {
		icon.setImageBitmap(bitmap);
	}
	public void setCloseImageResources(int resid){
		this.close.setImageResource(resid);
	}
	/***************现有的获得控件的方法*****************/
	
	//高度、宽度等分别给出了，也可以分别get
	public static void setTabWidth(int width){
		   WIDTH_TAB=width; 
	}
	
	public static int getTabWidth(){
		return WIDTH_TAB;
	}
	
	public static int getTabHeight(){
		return HEIGHT_TAB;
	}
	
	
	public static int getFragment1Width(){
		return WIDTH_FRAGMENT1;
	}
	
	/**
	 * Returns measured widths, which stay 0 until the tab has been laid out; a null part also
	 * gives 0.
	 */
	public int getIconWidth(){
		return icon!=null?icon.getWidth():0;
	}
	
	public static int getFragment2Width(){
		return WIDTH_FRAGMENT2;
	}
	
	public int getTextViewWidth(){
		return textView!=null?textView.getWidth():0;
	}
	
	public int getCloseWidth(){
		return close!=null?close.getWidth():0;
	}
	
	public static void setIdmakerZero(){}
	
	public void setText(String text){
		this.textView.setText(text);
	}
	
	public String getText(){
		// Returns the full title text, not the ellipsized form shown on screen.
		return textView.getText().toString();
	}	
	
}
