/*
 * Provides a full-screen overlay that lets the user drag out a rectangle on a gray mask, annotate
 * it with rectangles, ovals, arrows, freehand strokes and text, and then crop that rectangle from
 * the window and save it as a PNG under external storage. One touch listener, onTouch, receives
 * every event and moves through three phases: region selection until transparentComplete is set,
 * then region moving while no drawing tool is chosen, then drawing. Finished drawing goes straight
 * into bitmapParent and is also recorded as a MyPath in mypathsDrawBack. Undo rebuilds
 * bitmapParent from the bitmapBackup snapshot and replays the remaining records. Save and Exit set
 * mypathsDrawBack to null and recycle the bitmaps, and callers then read isExit, getBitmapResult
 * and getSaveFileName.
 */
package com.af1002.wc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Stacks four layers inside one FrameLayout: the mask bitmap, a preview bitmap, the toolbar holder
 * and a RelativeLayout of EditText boxes. Later children draw on top, so text boxes sit above
 * everything else.
 */
public class NewFace extends LinearLayout implements View.OnTouchListener {
	//主要内容：触摸屏幕的响应；绘图工具栏的响应；画数字和注释；给界面分层（两个ImageView）；给界面添加按钮
	//逻辑相关
	private Context con;
	/**
	 * The constructor casts the Context to Activity, so the view must be built with an Activity
	 * context or the cast throws.
	 */
	private Activity act;//用于截屏和隐藏输入法
	private View currentTool;//当前的绘图工具,没有时是null
	/**
	 * Holds MyInfo mode constants; -1 means no tool has been picked yet. setDrawMode is the only
	 * place that changes it, and nothing sets it back to -1.
	 */
	private int MODE=-1;//标记当前选中的功能:-1空模式,1矩形,2椭圆,3箭头,4文字,5画笔
	/**
	 * Set by drawPic or drawEditTextToCanvas when something is drawn, then read by storePath and
	 * drawStep. storePath resets it to -1, so a second call with nothing new drawn records
	 * nothing.
	 */
	private int OLD_MODE=MODE;//上一操作的功能
	/**
	 * Keeps the last action seen inside the region, so a drag that leaves the region can still be
	 * committed at the edge.
	 */
	private int actionInArea;//标记手势在绘图区域内的动作
	private boolean inArea;//标记手势是否在绘图区域内
	private int xInArea,yInArea;//手势在绘图区域内的坐标（总是在区域内）
	private float lastX,lastY;//绘制结束时的手势坐标
	/**
	 * Start point of the shape in progress, in the touched view's coordinates. Toolbar drags reuse
	 * it for the press point, so it is overwritten on each new press.
	 */
	private float previousX=-1,previousY=-1;//标记手势在屏幕上的坐标
	/**
	 * These three fields remember the box of the last preview drawn on canvasSon so
	 * eraseOnCanvasSon can clear exactly that area. canvasSon_mode at -1 means the preview layer
	 * is empty.
	 */
	private float canvasSon_getX,canvasSon_getY;//用于判断哪些与原图不同
	private float canvasSon_previousX,canvasSon_previousY;//用于判断哪些与原图不同
	private int canvasSon_mode=-1;//用于判断哪些与原图不同
	private Paint paint=new Paint();
	private RectF rect=new RectF();
	/**
	 * Alpha is fixed at 200 wherever these are applied, so every stroke is slightly see-through.
	 */
	private int myR=255,myG=0,myB=0;//默认红色画笔
	//保存图片相关
	private Bitmap bitmapResult;//需要发送的截图
	/**
	 * Path relative to external storage. It stays empty unless Save wrote a file that exists
	 * afterwards.
	 */
	private String saveFileName="";//保存图片的路径
	//添加整个界面相关的UI内容
	private FrameLayout frame;//包裹整个界面
	private ImageView imageViewParent;//绘制至截图（保存整个图片）
	private Canvas canvasParent;//绘制至截图（保存整个图片）
	private Bitmap bitmapParent;//绘制至截图（保存整个图片）
	private ImageView imageViewSon;//预览功能（绘制完之前可隐藏）
	private Canvas canvasSon;//预览功能（绘制完之前可隐藏）
	/**
	 * Backing bitmap of the preview layer. It is created once and is also the template copied into
	 * bitmapParent, so both share its size: screen width by screen height minus the two excluded
	 * strips.
	 */
	private Bitmap nullBitmap;//预览功能（绘制完之前可隐藏,方便使用setPixels函数）
	private RelativeLayout relativeLayoutText;//绘制和移动editText
	private LinearLayout linearLayoutForToolBar;//工具栏的外层布局
	private LinearLayout toolBar;//工具栏
	private ImageView btnColor,btnPen,btnRectangle,btnOval,btnArrow,btnText,btnDrawBack,btnSave,btnExit;//工具栏按钮
	//绘制和工具相关的公共变量
	private float toolBarPressX,toolBarPressY;//按下颜色按钮时工具栏的屏幕坐标
	/**
	 * Both stay 0 unless the constructor passes a value strictly between 0 and the screen height.
	 */
	private int TopNullLength,BottomNullLength;//屏幕上下不参与截图的区域高度
	//文字相关
	private int TextStatus=MyInfo.TEXT_NO_AREA;//0还没有，1开始，2，3准备有内容，4一次编辑完成或者取消
	/**
	 * Alpha 100 yellow, shown behind a box while it is being edited. It is replaced by transparent
	 * before the box is rendered into the bitmap.
	 */
	private int editTextBackgroudColor=Color.argb(100, 255, 255, 0);
	/**
	 * Seconds since midnight when the last toast was shown, as returned by getCurrentTime.
	 */
	private int messageTime;
	private int setAreaColorTime;
	private String messageContent;//记录上一个消息内容
	//画箭头和小圆圈相关的变量
	private final int arrowLength=15;//箭头长度
	private final int arrowHalfWidth=6;//箭头半宽
	private float Radius=20;//序号小圆圈的半径
	private float xPen,yPen;//画笔起点
	private Path arrowPath=new Path();
	//颜色选择相关
	private int indexColor=0;//标记列表内选中的选项
	private int selection;//用于标记用户选择的颜色
	private AlertDialog colorDialog;//color的选择dialog
	/**
	 * The order must match the cases in setSelection: the dialog passes the index of the checked
	 * item, and that index picks the RGB values.
	 */
	private String[] colorSelection={"红","橙","黄","绿","蓝","黑"};//新添加颜色时这里要修改
	//截屏相关的变量
	private Bitmap bitmapBackup;	//用于存储备份用于显示画图的Bitmap（用以前的bitmap转化）
	/**
	 * Ordered record of committed drawing steps that undo replays. A null value marks the view as
	 * exited, and onTouch then ignores all input.
	 */
	private ArrayList<MyPath> mypathsDrawBack=new ArrayList<MyPath>();//可全部删除，即撤销功能
	/**
	 * Step number printed in the circle beside each rectangle, oval or arrow. It counts 1 to 10
	 * and then starts again at 1.
	 */
	private int displaySize;//绘图分步显示的序号大小
	//截屏区域选择相关变量
	private int transparentAX,transparentAY;//透明区域大小
	private int transparentBX,transparentBY;
	private boolean transparentComplete=false;
	/**
	 * True until a drawing tool is chosen. While true, a drag inside the region moves the region
	 * instead of drawing.
	 */
	private boolean transparentAllowedMove=true;//true时允许移动选择区域
	/**
	 * Last finger position during a region move; each move shifts the region by the offset from
	 * this point.
	 */
	private int transparentCX,transparentCY;//接收一次手指按下的位置坐标
	//保存和退出
	private boolean isExit;
	//移动工具栏相关
	private boolean toolBarAllowedMove;//判断是否允许移动绘图工具栏
	//实例化对象
	public NewFace(Context context, int topNull, int bottomNull) {
		super(context);
		this.con=context;
		this.act=(Activity)context;
		// The setters ignore out-of-range values, so a bad argument leaves the strip length at 0
		// instead of failing.
		this.setTopNullLength(topNull);
		this.setBottomNullLength(bottomNull);
		// setUpLayout must run first because initialize writes into imageViewParent, imageViewSon
		// and toolBar.
		setUpLayout();
		initialize();
		showMessage("请选择区域");
	}
	/**
	 * Resets the drawing state. It builds the gray mask bitmap and its canvas, points the preview
	 * layer at nullBitmap, hides the toolbar and clears the region corners and pen points.
	 */
	private void initialize(){
		if(nullBitmap==null){
			// Example: a 1080x1920 screen with a top strip of 75 and a bottom strip of 0 gives a
			// 1080x1845 bitmap.
			nullBitmap=Bitmap.createBitmap(this.getScreenWidth(), this.getScreenHeight()-this.getBottomNullLength()-this.getTopNullLength(), Bitmap.Config.ARGB_8888);
		}
		if(mypathsDrawBack==null){
			mypathsDrawBack=new ArrayList<MyPath>();
		}
		//绘图分步初始化为0
		displaySize=0;
		//产生一个同屏幕一样大小的位图，填充为灰色
		bitmapParent=nullBitmap.copy(Bitmap.Config.ARGB_8888, true);
		// setPixels writes the gray value as-is instead of blending it, so the whole mask becomes
		// exactly MyInfo.COLOR_CUSTOM_GRAY.
		int[] mypixels=new int[bitmapParent.getWidth()*bitmapParent.getHeight()];
		for(int i=0;i<mypixels.length;i++){
			mypixels[i]=MyInfo.COLOR_CUSTOM_GRAY;
		}
		bitmapParent.setPixels(mypixels, 0, bitmapParent.getWidth(), 0, 0, bitmapParent.getWidth(), bitmapParent.getHeight());
		imageViewParent.setImageBitmap(bitmapParent);
		//关联canvasParent和bitmapParent
		canvasParent=new Canvas(bitmapParent);
		//提示重新刷新绘图界面
		imageViewParent.invalidate();
		//同样构造canvasSon
		imageViewSon.setImageBitmap(nullBitmap);
		canvasSon=new Canvas(nullBitmap);
		imageViewSon.invalidate();
		//隐藏工具栏
		toolBar.setVisibility(View.INVISIBLE);
		// -1 in the A corner is what the selection phase treats as no region yet.
		transparentAX=-1;
		transparentBX=-1;
		//清空xPoints和yPoints
		xPoints=null;
		yPoints=null;
		setPaint();
	}
	//画笔轨迹的点，方便用户撤销
	private ArrayList<Float> xPoints;
	private ArrayList<Float> yPoints;
	//存储这一步的绘制信息
	private void storePath(){
		// Turns the step just drawn into a MyPath record, using OLD_MODE to decide what kind of
		// step it was.
		MyPath mp=new MyPath();
		mp.color=paint.getColor();
		mp.mode=OLD_MODE;
		mp.startX=previousX;
		mp.startY=previousY;
		mp.endX=lastX;
		mp.endY=lastY;
		// The step number is saved so undo can reprint the same number in the circle.
		mp.displaySize=displaySize;
		// Text steps store the box bounds instead of touch points. Left and top are taken from the
		// view, and right and bottom are stored as margins from the layout's far edges.
		if(OLD_MODE==MyInfo.MODE_TEXT){
			if(relativeLayoutText.getChildCount()<=0){
				return;//若还没有添加文字则退出
			}
			//获得已绘制完的editText
			EditText editText=(EditText) relativeLayoutText.getChildAt(relativeLayoutText.getChildCount()-1);
			//保存好由textEdit得到的数据
			mp.startX=editText.getLeft();
			mp.startY=editText.getTop();
			mp.endX=relativeLayoutText.getWidth()-editText.getRight();//相对于RelativeLayout的右边距
			mp.endY=relativeLayoutText.getHeight()-editText.getBottom();//相对于RelativeLayout的下边距
			// Undo finds the box again by this child index. It only stays valid while boxes are
			// removed from the end of the list.
			mp.indexInTextLayout=relativeLayoutText.getChildCount()-1;//保存第几个EditText
			//隐藏
			editText.setVisibility(View.INVISIBLE);
			//设置为原状态
			this.setTextStatus(MyInfo.TEXT_NO_AREA);
		}else if(OLD_MODE==MyInfo.MODE_PEN){
			// Pen steps start at the press point saved in xPen and yPen rather than the previous
			// move point.
			mp.startX=xPen;
			mp.startY=yPen;
			// The lists are handed over to the record and the fields are cleared, so the next
			// stroke starts new lists instead of adding to this one.
			mp.xPoints=xPoints;
			mp.yPoints=yPoints;
			xPoints=null;
			yPoints=null;
		}else if(OLD_MODE==-1){
			//拒绝模式为空
			return;
		}
		mypathsDrawBack.add(mp);
		// Cleared so a repeated call for the same gesture records nothing.
		OLD_MODE=-1;
	}
	//撤销上一步
	private void drawBack(){
		// Undo. A visible text box that is still open is discarded first; only when there is none
		// is the last committed record popped and the bitmap rebuilt.
		Paint myP=new Paint();
		myP.setColor(Color.TRANSPARENT);
		canvasSon.drawLine(transparentAX, transparentAY, transparentAX+1, transparentAY+1, myP);
		imageViewSon.invalidate();
		//找到当前显示的文字编辑
		EditText editText=null;
		// Only the newest box is examined, because boxes are always appended as the last child.
		if(relativeLayoutText.getChildCount()>0){
			editText=(EditText) relativeLayoutText.getChildAt(relativeLayoutText.getChildCount()-1);
		}
		if(editText!=null&&editText.getText().toString()!=null&&editText.getVisibility()==View.VISIBLE){
			//隐藏文字
			editText.setTextColor(Color.TRANSPARENT);
			//隐藏编辑框
			editText.setVisibility(View.INVISIBLE);
			//删除editText
			relativeLayoutText.removeView(editText);
			setTextStatus(MyInfo.TEXT_NO_AREA);
		}else if(editText!=null&&(editText.getText().toString()==null||editText.getText().toString().equals(""))&&editText.getVisibility()==View.VISIBLE){
			//隐藏编辑框
			editText.setVisibility(View.INVISIBLE);
			//删除editText
			relativeLayoutText.removeView(editText);
			setTextStatus(MyInfo.TEXT_NO_AREA);
		}else if(mypathsDrawBack==null||mypathsDrawBack.size()==0){
			//已经全部撤销
		}else{
			//保存颜色
			int oldColor=paint.getColor();
			// Only rectangle, oval and arrow records used a step number, so only they give one
			// back.
			int myMode=mypathsDrawBack.get(mypathsDrawBack.size()-1).mode;
			if(myMode==MyInfo.MODE_TEXT||myMode==MyInfo.MODE_PEN){
				// The newest text record is assumed to belong to the last child box, so that box
				// is removed with it.
				if(myMode==MyInfo.MODE_TEXT&&relativeLayoutText.getChildCount()>=1){
					//删除一个文字编辑（若有文字编辑）
					relativeLayoutText.removeViewAt(relativeLayoutText.getChildCount()-1);
				}
			}else{
				// Counts down modulo 10. Example: 3 becomes 2+10=12, which is 2 after modulo; 10
				// becomes 9+10=19, which is 9 after modulo.
				displaySize--;//序号减1
				displaySize+=10;
				displaySize%=10;
				if(displaySize==10){
					displaySize=1;
				}
			}
			//删除最后的元素
			mypathsDrawBack.remove(mypathsDrawBack.size()-1);
			//每次重画都必须从备份的原画开始画
			if(bitmapBackup!=null){
				bitmapParent=bitmapBackup.copy(Bitmap.Config.ARGB_8888, true);
			}
			// A fresh copy is a new object, so the ImageView and the canvas must both be pointed
			// at it again.
			imageViewParent.setImageBitmap(bitmapParent);//否则无法更新
			canvasParent=new Canvas(bitmapParent);
			//根据剩下的元素重画
			for(int i=0;i<mypathsDrawBack.size();i++){
				// Pen strokes are drawn with paint directly, so its color is set per record.
				// Shapes pass their color to drawPic, and drawPic restores paint afterwards.
				paint.setColor(mypathsDrawBack.get(i).color);
				if(mypathsDrawBack.get(i).mode!=MyInfo.MODE_TEXT&&mypathsDrawBack.get(i).mode!=MyInfo.MODE_PEN){
					drawPic(mypathsDrawBack.get(i).mode, canvasParent, mypathsDrawBack.get(i).startX, mypathsDrawBack.get(i).startY, mypathsDrawBack.get(i).endX, mypathsDrawBack.get(i).endY,mypathsDrawBack.get(i).color);
					// drawPic has just set OLD_MODE to this record's mode, and drawStep needs that
					// value to be non -1 before it draws the number circle.
					drawStep(canvasParent, mypathsDrawBack.get(i).startX, mypathsDrawBack.get(i).startY, mypathsDrawBack.get(i).endX, mypathsDrawBack.get(i).endY,mypathsDrawBack.get(i).displaySize);
				}else if(mypathsDrawBack.get(i).mode==MyInfo.MODE_PEN){
					//开始画第一个点
					if(mypathsDrawBack.get(i).xPoints!=null&&mypathsDrawBack.get(i).xPoints.size()>0){
						// The first segment joins the saved press point to the first recorded
						// point.
						canvasParent.drawLine(mypathsDrawBack.get(i).startX, mypathsDrawBack.get(i).startY, mypathsDrawBack.get(i).xPoints.get(0), mypathsDrawBack.get(i).yPoints.get(0), paint);
					}
					//（保证最少有2个点）连续画点
					if(mypathsDrawBack.get(i).xPoints!=null&&mypathsDrawBack.get(i).xPoints.size()>1){
						for(int j=0;j<mypathsDrawBack.get(i).xPoints.size()-1;j++){
							canvasParent.drawLine(mypathsDrawBack.get(i).xPoints.get(j), mypathsDrawBack.get(i).yPoints.get(j), mypathsDrawBack.get(i).xPoints.get(j+1), mypathsDrawBack.get(i).yPoints.get(j+1), paint);
						}
					}
				}else if(mypathsDrawBack.get(i).mode==MyInfo.MODE_TEXT){
					EditText edit=null;
					// The stored index is checked against the current child count before use.
					if(mypathsDrawBack.get(i).indexInTextLayout<relativeLayoutText.getChildCount()&&mypathsDrawBack.get(i).indexInTextLayout>=0){
						edit=(EditText) relativeLayoutText.getChildAt(mypathsDrawBack.get(i).indexInTextLayout);
					}
					if(edit!=null){
						//显示文字编辑
						edit.setVisibility(View.VISIBLE);
						//显示至位图内
						this.drawEditTextToCanvas(edit, canvasParent);
						//显示
						imageViewParent.invalidate();
						//隐藏文字编辑框
						edit.setVisibility(View.INVISIBLE);
					}
				}
			}
			//提示重新刷新绘图界面
			imageViewParent.invalidate();
			//恢复颜色
			paint.setColor(oldColor);
		}
	}
	//设置画笔具体属性
	private void setPaint(){
		// Applied once from initialize. Stroke style means rectangles, ovals and the step circles
		// are drawn as outlines only.
		Typeface font=Typeface.create("宋体", Typeface.NORMAL);
		paint.setARGB(200, myR, myG, myB);
		paint.setTypeface(font);
		paint.setTextSize(22);
		paint.setStyle(Paint.Style.STROKE);
		paint.setAntiAlias(true);
		paint.setStrokeWidth(3);
	}
	//设置工具栏位置
	private void setToolBarLocation(){
		//安排绘图工具栏显示至合适位置（区域上方或下方）
		int new_top;
		// The toolbar goes above the region only when the space below is smaller than the toolbar
		// and the space above is large enough. Example: bitmap height 1800, toolbar height 100,
		// region y 900..1750: 50 below and 900 above, so the top becomes 800.
		if(bitmapParent.getHeight()-transparentBY<toolBar.getHeight()&&transparentAY>=toolBar.getHeight()){
			//安排在区域上方
			new_top=transparentAY-toolBar.getHeight();
		}else{
			//安排在区域下方
			new_top=this.getMin(transparentBY, bitmapParent.getHeight()-toolBar.getHeight());//留出空间，防止无法显示工具栏
		}
		//判断是否可滑动绘图工具栏
		if(bitmapParent.getHeight()-transparentBY<toolBar.getHeight()&&transparentAY<toolBar.getHeight()){//已经无处存放工具栏
			toolBarAllowedMove=true;
		}else{
			toolBarAllowedMove=false;
		}
		//显示到合适位置
		int new_left=this.getMax(toolBar.getWidth(),transparentBX);//防止非常窄的区域无法显示工具栏
		toolBar.setVisibility(View.VISIBLE);
		LinearLayout.LayoutParams layoutlinearLayout=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// The four margins are measured within linearLayoutForToolBar, so that the toolbar ends up
		// at new_left minus its width, new_top.
		layoutlinearLayout.leftMargin=new_left-toolBar.getWidth();
		layoutlinearLayout.topMargin=new_top;
		layoutlinearLayout.rightMargin=linearLayoutForToolBar.getWidth()-new_left;
		layoutlinearLayout.bottomMargin=linearLayoutForToolBar.getHeight()-new_top-toolBar.getHeight();
		toolBar.setLayoutParams(layoutlinearLayout);
		//复制当前内容至bitmapBackup
		bitmapBackup=bitmapParent.copy(Bitmap.Config.ARGB_8888, true);
	}
	//在onTouch中一次只处理一个视图
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		//定义当前操作的文字编辑框
		EditText editText=null;
		// Only a box in the middle of being built or edited counts as the current box.
		if(relativeLayoutText.getChildCount()>0&&this.getTextStatus()!=MyInfo.TEXT_NO_AREA&&this.getTextStatus()!=MyInfo.TEXT_COMPLETE){
			editText=(EditText) relativeLayoutText.getChildAt(relativeLayoutText.getChildCount()-1);
		}
		// Null is the exit marker set by Save and Exit.
		if(mypathsDrawBack==null){//已经退出
			return false;
		}else if(mypathsDrawBack.size()>30&&(v==this.imageViewParent||v==this.imageViewSon)){//超过可控制范围，请求撤销
			this.showMessage("画图太多，请撤销后再画");
			return false;
		}else if(transparentComplete==false){
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN://截屏操作按下时
				//获得按下的位置坐标
				transparentAX=(int)event.getX();
				transparentAY=(int)event.getY();
				//清空B点
				transparentBX=-1;
				transparentBY=-1;
				return true;
			case MotionEvent.ACTION_MOVE://截屏操作滑动时
				//获得按下后滑动至的位置坐标
				int moveX=(int)event.getX();
				int moveY=(int)event.getY();
				// The first move after a press makes the whole rectangle from A to the finger
				// transparent.
				if(transparentBX==-1&&transparentBY==-1){
					//确定第一个点
					this.setAreaColor(transparentAX, transparentAY, moveX, moveY, Color.TRANSPARENT);//透明颜色
					transparentBX=moveX;
					transparentBY=moveY;
					break;
				}
				//新点与B点在A点的同一侧时，按变化调整透明区
				if((transparentBX-transparentAX)*(moveX-transparentAX)>=0&&(transparentBY-transparentAY)*(moveY-transparentAY)>=0){
					// Positive values mean the rectangle grew on that axis. Example: A=(100,100),
					// B=(200,200), finger at (250,180) gives dx=50 and dy=-20, which is the third
					// case below.
					int deltaXLength=-Math.abs(transparentAX-transparentBX)+Math.abs(transparentAX-moveX);
					int deltaYLength=-Math.abs(transparentAY-transparentBY)+Math.abs(transparentAY-moveY);
					if(deltaXLength>0&&deltaYLength>=0){
						//区域变大：新增部分设为透明
						this.setAreaColor(transparentBX, transparentAY, moveX, transparentBY, Color.TRANSPARENT);//透明
						this.setAreaColor(transparentAX, transparentBY, moveX, moveY, Color.TRANSPARENT);//透明
						//修改B点坐标
						transparentBX=moveX;
						transparentBY=moveY;
					}else if(deltaXLength<0&&deltaYLength<=0){
						//区域变小：去掉的部分恢复灰色
						this.setAreaColor(moveX, transparentAY, transparentBX, moveY, MyInfo.COLOR_CUSTOM_GRAY);//灰色
						this.setAreaColor(transparentAX, moveY, transparentBX, transparentBY, MyInfo.COLOR_CUSTOM_GRAY);//灰色
						//修改B点坐标
						transparentBX=moveX;
						transparentBY=moveY;
					}else if(deltaXLength>=0&&deltaYLength<0){
						//横向变大、纵向变小
						this.setAreaColor(transparentBX, transparentAY, moveX, moveY, Color.TRANSPARENT);//透明
						this.setAreaColor(transparentAX, moveY, transparentBX, transparentBY, MyInfo.COLOR_CUSTOM_GRAY);//灰色
						//修改B点坐标
						transparentBX=moveX;
						transparentBY=moveY;
					}else if(deltaXLength<=0&&deltaYLength>0){
						//纵向变大、横向变小
						this.setAreaColor(transparentAX, transparentBY, moveX, moveY, Color.TRANSPARENT);//透明
						this.setAreaColor(moveX, transparentAY, transparentBX, transparentBY, MyInfo.COLOR_CUSTOM_GRAY);//灰色
						//修改B点坐标
						transparentBX=moveX;
						transparentBY=moveY;
					}
					break;
				}
				//越过A点时整个区域恢复为灰色并重新选择
				this.setAreaColor(transparentAX,transparentAY,transparentBX,transparentBY,MyInfo.COLOR_CUSTOM_GRAY);
				transparentBX=-1;
				transparentBY=-1;
				return false;
			case MotionEvent.ACTION_UP:
				//最终选择完毕
				transparentBX=(int)event.getX();
				transparentBY=(int)event.getY();
				// A tap, or a drag with no width or no height, leaves selection open.
				if(transparentBX==transparentAX||transparentBY==transparentAY){
					//没有拖出区域（只是点了一下），继续选择
					break;
				}
				transparentComplete=true;
				//两个点调整为A在左上，B在右下
				int tempMin=this.getMin(transparentBX, transparentAX);
				int tempMax=this.getMax(transparentBX, transparentAX);
				transparentAX=tempMin;
				transparentBX=tempMax;
				tempMin=this.getMin(transparentBY, transparentAY);
				tempMax=this.getMax(transparentBY, transparentAY);
				transparentAY=tempMin;
				transparentBY=tempMax;
				//设置工具栏位置
				this.setToolBarLocation();
				break;
			}
			return false;
		}else if(this.transparentAllowedMove==true&&(v==this.imageViewParent||v==this.imageViewSon)){
			//允许移动保存区域
			switch (event.getAction()) {
			case MotionEvent.ACTION_MOVE:
				// Moves are ignored while the finger is outside the region.
				if(!this.isInArea((int)event.getX(), (int)event.getY())){
					break;
				}
				int deltaCX=(int)event.getX()-transparentCX;
				int deltaCY=(int)event.getY()-transparentCY;
				//防止移动超出边界
				if(transparentAX+deltaCX<0){
					deltaCX=-transparentAX+1;
				}else if(transparentBX+deltaCX>bitmapParent.getWidth()){
					deltaCX=bitmapParent.getWidth()-transparentBX-1;
				}
				if(transparentAY+deltaCY<0){
					deltaCY=-transparentAY+1;
				}else if(transparentBY+deltaCY>bitmapParent.getHeight()){
					deltaCY=bitmapParent.getHeight()-transparentBY-1;
				}
				//移动区域：离开的部分恢复灰色，新进入的部分设为透明
				if(deltaCX>=0&&deltaCY>0){
					this.setAreaColor(transparentAX, transparentAY, transparentBX, transparentAY+deltaCY, MyInfo.COLOR_CUSTOM_GRAY);//灰色
					this.setAreaColor(transparentAX, transparentAY+deltaCY, transparentAX+deltaCX, transparentBY, MyInfo.COLOR_CUSTOM_GRAY);//灰色
					this.setAreaColor(transparentBX, transparentAY+deltaCY, transparentBX+deltaCX, transparentBY+deltaCY, Color.TRANSPARENT);//透明
					this.setAreaColor(transparentAX+deltaCX, transparentBY, transparentBX, transparentBY+deltaCY, Color.TRANSPARENT);//透明
				}else if(deltaCX>0&&deltaCY<=0){
					this.setAreaColor(transparentAX, transparentAY, transparentAX+deltaCX, transparentBY, MyInfo.COLOR_CUSTOM_GRAY);//灰色
					this.setAreaColor(transparentAX+deltaCX, transparentBY+deltaCY, transparentBX, transparentBY, MyInfo.COLOR_CUSTOM_GRAY);//灰色
					this.setAreaColor(transparentAX+deltaCX, transparentAY+deltaCY, transparentBX+deltaCX, transparentAY, Color.TRANSPARENT);//透明
					this.setAreaColor(transparentBX, transparentAY, transparentBX+deltaCX, transparentBY+deltaCY, Color.TRANSPARENT);//透明
				}else if(deltaCX<=0&&deltaCY<0){
					this.setAreaColor(transparentBX+deltaCX, transparentAY, transparentBX, transparentBY, MyInfo.COLOR_CUSTOM_GRAY);//灰色
					this.setAreaColor(transparentAX, transparentBY+deltaCY, transparentBX+deltaCX, transparentBY, MyInfo.COLOR_CUSTOM_GRAY);//灰色
					this.setAreaColor(transparentAX+deltaCX, transparentAY+deltaCY, transparentBX+deltaCX, transparentAY, Color.TRANSPARENT);//透明
					this.setAreaColor(transparentAX+deltaCX, transparentAY, transparentAX, transparentBY+deltaCY, Color.TRANSPARENT);//透明
				}else if(deltaCX<0&&deltaCY>=0){
					this.setAreaColor(transparentAX, transparentAY, transparentBX, transparentAY+deltaCY, MyInfo.COLOR_CUSTOM_GRAY);//灰色
					this.setAreaColor(transparentBX+deltaCX, transparentAY+deltaCY, transparentBX, transparentBY, MyInfo.COLOR_CUSTOM_GRAY);//灰色
					this.setAreaColor(transparentAX+deltaCX, transparentAY+deltaCY, transparentAX, transparentBY+deltaCY, Color.TRANSPARENT);//透明
					this.setAreaColor(transparentAX, transparentBY, transparentBX+deltaCX, transparentBY+deltaCY, Color.TRANSPARENT);//透明
				}
				//求AB点新坐标
				transparentAX+=deltaCX;
				transparentAY+=deltaCY;
				transparentBX+=deltaCX;
				transparentBY+=deltaCY;
				//当前坐标变为原坐标
				transparentCX=(int)event.getX();
				transparentCY=(int)event.getY();
				break;
			case MotionEvent.ACTION_DOWN:
				//获得按下的位置坐标
				if(this.isInArea((int)event.getX(), (int)event.getY())){
					//让工具栏变为隐藏的
					toolBar.setVisibility(View.INVISIBLE);
					transparentCX=(int)event.getX();
					transparentCY=(int)event.getY();
					return true;
				}
				//区域外按下不处理
				break;
			case MotionEvent.ACTION_UP:
				//移动完毕，重新放置工具栏
				this.setToolBarLocation();
				break;
			}
			return false;
		}else{
			// Plain buttons turn gray while pressed and white on release. Tool buttons keep their
			// highlight through setDrawMode instead.
			if(event.getAction() == MotionEvent.ACTION_DOWN&&(v==this.btnColor||v==this.btnSave||v==this.btnExit||v==this.btnDrawBack)){//按钮按下效果
				v.setBackgroundColor(Color.GRAY);
			}else if(event.getAction() == MotionEvent.ACTION_UP&&(v==this.btnColor||v==this.btnSave||v==this.btnExit||v==this.btnDrawBack)){//按钮松开效果
				v.setBackgroundColor(Color.WHITE);
			}
			// The color dialog opens only if the toolbar moved less than one eighteenth of the
			// screen's long side between press and release. Example: on a 1920x1080 screen the
			// limit is about 106.7 px, so a drag that moved the toolbar does not open it.
			if(event.getAction() == MotionEvent.ACTION_UP&&this.colorFlag==true){//单独监听颜色的点击
				colorFlag=false;//结束此次按下操作
				//计算工具栏在按下后移动的距离
				int location[]=new int[2];
				toolBar.getLocationOnScreen(location);//向数组中存入坐标值
				float movedX=toolBarPressX-location[0];
				float movedY=toolBarPressY-location[1];
				float movedDistance = (float) Math.sqrt(movedX*movedX+movedY*movedY);
				//距离的阈值为屏幕长边的十八分之一
				int heightScreen=this.getScreenHeight();
				int widthScreen=this.getScreenWidth();
				float thresholdOfMoveDistance=(heightScreen>=widthScreen?heightScreen:widthScreen)/18.0F;
				if(movedDistance<thresholdOfMoveDistance){
					//显示颜色选择的对话框
					this.showColorDialog();
				}
			}else if(v==this.toolBar||v.getParent()==this.toolBar){//工具栏范围内判断
				// Clearing inArea means a gesture that began on the toolbar can never draw on the
				// image.
				inArea=false;//为了防止颜色盖住画图的内容
				switch (event.getAction()){
				case MotionEvent.ACTION_DOWN:
					//获得按下的位置坐标
					previousX=event.getX();
					previousY=event.getY();
					//设置绘图工具
					setDrawMode(v);//设置为相应的绘图模式
					//隐藏键盘
					this.hideKeyboard();
					//记录按下颜色按钮时工具栏的屏幕坐标
					if(v==this.btnColor){
						colorFlag=true;//记录开始选中位置
						int location[]=new int[2];
						toolBar.getLocationOnScreen(location);//向数组中存入坐标值
						toolBarPressX=location[0];
						toolBarPressY=location[1];
					}
					return true;
				case MotionEvent.ACTION_MOVE://拖动按钮时移动绘图工具栏
					// The delta is measured from the press point in the touched view's own
					// coordinates. Because the toolbar moves with each applied delta, the finger's
					// local position follows it.
					float deltaX=event.getX()-previousX;
					float deltaY=event.getY()-previousY;
					int deltaUpDownX=(int)deltaX;
					int deltaUpDownY=(int)deltaY;
					//重新规定设置边界
					int left=toolBar.getLeft();
					int top=toolBar.getTop();
					// Keeps the toolbar on screen. The bottom bound also subtracts the status and
					// title bar heights.
					if(left+deltaUpDownX<0){
						deltaUpDownX=-left;
					}else if(left+deltaUpDownX+toolBar.getWidth()>this.getScreenWidth()){
						deltaUpDownX=this.getScreenWidth()-left-toolBar.getWidth();
					}
					if(top+deltaUpDownY<0){
						deltaUpDownY=-top;
					}else if(toolBar.getHeight()+top+deltaUpDownY+this.getStatusBarHeight()+this.getTiltleBarHeight()>this.getScreenHeight()){
						deltaUpDownY=this.getScreenHeight()-top-toolBar.getHeight()-this.getStatusBarHeight()-this.getTiltleBarHeight();
					}
					if(toolBarAllowedMove){//判断是否允许移动绘图工具栏
						toolBar.layout(left+deltaUpDownX, top+deltaUpDownY, left+deltaUpDownX+toolBar.getWidth(), top+deltaUpDownY+toolBar.getHeight());
					}
					break;
				case MotionEvent.ACTION_UP:
					if(v==this.btnDrawBack){//撤销操作
						drawBack();
					}
					previousX=event.getX();
					previousY=event.getY();
					break;
				}
			}else if((v==this.imageViewParent||v==this.imageViewSon)&&this.isInArea((int)event.getX(), (int)event.getY())){
				//每次按下都必需设置(为了防止进入工具栏事件）
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					inArea=true;
				}
				if(inArea==false){
					return false;
				}
				actionInArea=event.getAction();
				xInArea=(int)event.getX();
				yInArea=(int)event.getY();
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					//隐藏键盘
					this.hideKeyboard();
					previousX=event.getX();
					previousY=event.getY();
					if(MODE==MyInfo.MODE_PEN){
						xPen=event.getX();
						yPen=event.getY();
					}
					// In text mode, pressing the image while a box is in EDIT closes it: non-empty
					// text is drawn into the bitmap and recorded, and an empty box is removed.
					if(MODE==MyInfo.MODE_TEXT){//当选择文字按钮时
						if(this.getTextStatus()==MyInfo.TEXT_EDIT&&editText!=null&&editText.getVisibility()==View.VISIBLE){//点击屏幕，结束写字
							//去掉背景
							editText.setBackgroundColor(Color.TRANSPARENT);
							editText.setCursorVisible(false);
							editText.setBackgroundColor(Color.TRANSPARENT);
							//隐藏键盘
							this.hideKeyboard();
							if(editText.getText().toString()!=null&&editText.getText().toString().equals("")==false){
								//显示至位图内
								this.drawEditTextToCanvas(editText, canvasParent);
								//存储该次记忆
								this.storePath();
							}else{
								//删除editText
								relativeLayoutText.removeView(editText);
								this.setTextStatus(MyInfo.TEXT_NO_AREA);
							}
							//显示
							imageViewParent.invalidate();
						}
					}else if(editText!=null&&editText.getVisibility()==View.VISIBLE){
						//去掉背景
						editText.setBackgroundColor(Color.TRANSPARENT);
						editText.setCursorVisible(false);
						//写完了至canvas
						if(editText.getText().toString()!=null&&editText.getText().toString().equals("")==false){
							//显示至位图内
							this.drawEditTextToCanvas(editText, canvasParent);
							//存储该次记忆
							this.storePath();
						}else{
							//删除editText
							relativeLayoutText.removeView(editText);
							this.setTextStatus(MyInfo.TEXT_COMPLETE);
							editText.setText("");//设置为空
							//隐藏
							editText.setTextColor(Color.TRANSPARENT);
							editText.setVisibility(View.INVISIBLE);
						}
						//显示
						imageViewParent.invalidate();
					}
					return true;
				case MotionEvent.ACTION_MOVE:
					//画笔模式时连续画点
					if(MODE==MyInfo.MODE_PEN){
						canvasParent.drawLine(previousX, previousY, event.getX(), event.getY(), paint);
						imageViewParent.invalidate(); //刷新背景图像
						// 记录路径
						if(xPoints==null&&yPoints==null){
							// 初始化xPoints和yPoints
							xPoints=new ArrayList<Float>();
							yPoints=new ArrayList<Float>();
							xPoints.add(new Float(previousX));
							yPoints.add(new Float(previousY));
						}
						xPoints.add(new Float(event.getX()));
						yPoints.add(new Float(event.getY()));
						// 记录之前的点
						previousX=event.getX();
						previousY=event.getY();
						break;
					}
					// Shapes are previewed on the son layer. The previous preview's area is wiped
					// before the new one is drawn, so only one preview is visible.
					if(MODE!=MyInfo.MODE_TEXT){
						//在预览层上擦掉上一次的预览再重画
						if(canvasSon_mode!=-1){
							eraseOnCanvasSon(canvasSon_previousX, canvasSon_previousY, canvasSon_getX, canvasSon_getY, Color.TRANSPARENT);
							canvasSon_mode=-1;
						}
						drawPic(MODE,canvasSon,previousX,previousY, event.getX(), event.getY(),paint.getColor());
						canvasSon_mode=MODE;
						canvasSon_previousX=previousX;
						canvasSon_previousY=previousY;
						canvasSon_getX=event.getX();
						canvasSon_getY=event.getY();
						imageViewSon.invalidate();//提示重新刷新绘图界面
					}else if(MODE==MyInfo.MODE_TEXT){//当选择文字按钮时
						// While in BUILDING_AREA, the newest box is stretched to cover the dragged
						// rectangle using margins. Example: a drag from (300,400) to (100,500) on
						// a 1080 px wide screen gives left margin 100, top 400, right 780.
						if(this.getTextStatus()!=MyInfo.TEXT_NO_AREA&&this.getTextStatus()!=MyInfo.TEXT_COMPLETE&&this.getTextStatus()!=MyInfo.TEXT_BUILDING_COMPLETE){
							if(this.getTextStatus()==MyInfo.TEXT_BUILDING_AREA){//画文字的框框
								//不要显示文字内容
								editText.setText("");
								editText.setVisibility(View.VISIBLE);
								//按拖动的范围确定位置
								RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
								float finalX=event.getX();
								float finalY=event.getY();
								rl.leftMargin=this.getMin((int)previousX,(int) finalX);
								rl.topMargin=this.getMin((int)previousY, (int)finalY);
								rl.rightMargin=this.getScreenWidth()-this.getMax((int)finalX, (int)previousX);
								rl.bottomMargin=bitmapParent.getHeight()-this.getMax((int)finalY, (int)previousY);
								editText.setLayoutParams(rl);
							}
							break;
						}else if(this.getTextStatus()==MyInfo.TEXT_BUILDING_COMPLETE&&editText!=null&&editText.getVisibility()==View.VISIBLE){
							//不显示
							editText.setTextColor(Color.TRANSPARENT);
							//隐藏
							editText.setVisibility(View.INVISIBLE);
							//删除editText
							relativeLayoutText.removeView(editText);
							this.setTextStatus(MyInfo.TEXT_NO_AREA);
						}
						//新建一个文字编辑框
						editText = new EditText(con);
						//不显示
						editText.setVisibility(View.INVISIBLE);
						//添加入布局中之后方可设置其他特性
						relativeLayoutText.addView(editText);
						RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
						editText.setLayoutParams(rl);
						editText.setGravity(Gravity.TOP);//居顶
						editText.setGravity(Gravity.LEFT);//居左
						editText.setLines(20);
						//设置半透明背景色
						editText.setBackgroundColor(editTextBackgroudColor);
						editText.setTextColor(paint.getColor());
						//添加监听输入的事件
						editText.addTextChangedListener(textWatcher);
						this.setTextStatus(MyInfo.TEXT_BUILDING_AREA);
						editText.requestFocus();
						// Touches on the box arrive here with v as the EditText. No branch matches
						// that view, so onTouch returns false and the EditText keeps its normal
						// handling.
						editText.setOnTouchListener(this);
					}
					break;
				case MotionEvent.ACTION_UP:
					//擦掉预览层
					if(canvasSon_mode!=-1){
						this.eraseOnCanvasSon(canvasSon_previousX, canvasSon_previousY, canvasSon_getX, canvasSon_getY, Color.TRANSPARENT);
						canvasSon_mode=-1;
						imageViewSon.invalidate();//提示重新刷新绘图界面
					}
					// On release the shape is drawn into the committed bitmap from the press point
					// to the release point, and the step is recorded.
					if(MODE!=MyInfo.MODE_TEXT){
						lastX=event.getX();
						lastY=event.getY();
						drawPic(MODE,canvasParent,previousX,previousY, lastX, lastY,paint.getColor());
						if(MODE!=MyInfo.MODE_PEN){
							// Counts up with wrap-around: 9 becomes 10 and is kept; 10 becomes 11,
							// then 21, then 1 after modulo.
							displaySize++;//序号加1
							if(displaySize!=10){//保留10，超过10后从1重新计数
								displaySize+=10;
								displaySize%=10;
							}
							drawStep(canvasParent,previousX,previousY,event.getX(),event.getY(),displaySize);
						}else if(xPoints!=null&&yPoints!=null){
							// 记录路径
							xPoints.add(new Float(event.getX()));
							yPoints.add(new Float(event.getY()));
						}
						//存储该次记忆
						this.storePath();
						imageViewParent.invalidate();
					}else if(MODE==MyInfo.MODE_TEXT){//当选择文字按钮时
						// In text mode, release ends the box sizing. A box whose drag diagonal is
						// under 10 px stays hidden.
						lastX=event.getX();
						lastY=event.getY();
						if(this.getTextStatus()==MyInfo.TEXT_BUILDING_AREA){
							this.setTextStatus(MyInfo.TEXT_BUILDING_COMPLETE);
							editText.requestFocus();
							if(this.getTwoPointLength(previousX, previousY, event.getX(), event.getY())<10){//拖动的框太小时不显示
								editText.setVisibility(View.INVISIBLE);
							}
						}
					}
					break;
				}
			}else if((v==this.imageViewParent||v==this.imageViewSon)&&!this.isInArea((int)event.getX(), (int)event.getY())){
				//手势移出绘图区域时，按区域边界结束这次绘制
				if(inArea&&actionInArea==MotionEvent.ACTION_MOVE){
					int nowX=(int)event.getX();
					int nowY=(int)event.getY();
					// Only an axis that is out of range is clamped. The other axis keeps the last
					// inside value. Example: region x 100..500 and finger at x 600 gives x 500.
					if(nowX<transparentAX){
						xInArea=transparentAX;
					}else if(nowX>transparentBX){
						xInArea=transparentBX;
					}
					if(nowY<transparentAY){
						yInArea=transparentAY;
					}else if(nowY>transparentBY){
						yInArea=transparentBY;
					}
					if(MODE!=MyInfo.MODE_TEXT){
						if(canvasSon_mode!=-1){
							this.eraseOnCanvasSon(canvasSon_previousX, canvasSon_previousY, canvasSon_getX, canvasSon_getY, Color.TRANSPARENT);
							canvasSon_mode=-1;
							imageViewSon.invalidate();
						}
						lastX=xInArea;
						lastY=yInArea;
						drawPic(MODE,canvasParent,previousX,previousY, lastX, lastY,paint.getColor());
						if(MODE!=MyInfo.MODE_PEN){
							displaySize++;//序号加1
							if(displaySize!=10){//保留10，超过10后从1重新计数
								displaySize+=10;
								displaySize%=10;
							}
							drawStep(canvasParent,previousX,previousY,xInArea,yInArea,displaySize);
						}
						//存储该次记忆
						this.storePath();
						imageViewParent.invalidate();
					}else if(MODE==MyInfo.MODE_TEXT&&this.getTextStatus()==MyInfo.TEXT_BUILDING_AREA){
						this.setTextStatus(MyInfo.TEXT_BUILDING_COMPLETE);
						if(this.getTwoPointLength(previousX, previousY, xInArea, yInArea)<10){//拖动的框太小时不显示
							editText.setVisibility(View.INVISIBLE);
						}
					}
				}
				// A press outside the region closes any open text box, as a press inside does.
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					//隐藏键盘
					this.hideKeyboard();
					if(MODE==MyInfo.MODE_TEXT){
						if(this.getTextStatus()==MyInfo.TEXT_EDIT&&editText!=null){//点击区域外，结束写字
							editText.setBackgroundColor(Color.TRANSPARENT);
							editText.setCursorVisible(false);
							editText.setBackgroundColor(Color.TRANSPARENT);
							this.hideKeyboard();
							this.drawEditTextToCanvas(editText, canvasParent);
							this.storePath();
							this.setTextStatus(MyInfo.TEXT_NO_AREA);
							imageViewParent.invalidate();
						}
					}else if(editText!=null&&editText.getVisibility()!=View.INVISIBLE){
						editText.setBackgroundColor(Color.TRANSPARENT);
						editText.setCursorVisible(false);
						if(editText.getText().toString()!=null&&editText.getText().toString().equals("")==false){
							this.drawEditTextToCanvas(editText, canvasParent);
							this.storePath();
						}else{
							relativeLayoutText.removeView(editText);
							this.setTextStatus(MyInfo.TEXT_COMPLETE);
							editText.setText("");
							editText.setTextColor(Color.TRANSPARENT);
							editText.setVisibility(View.INVISIBLE);
						}
						imageViewParent.invalidate();
					}
				}
				// Ends the gesture, so moving back into the region draws nothing until the next
				// press.
				inArea=false;
			}
		}
		return false;
	}
	/** ********************** 以下是自定义的函数 *************************** **/
	//求两点间距离
	private int getTwoPointLength(float x, float y,float newX,float newY){
		float deltaX=newX-x;
		float deltaY=newY-y;
		float length = (float) Math.sqrt(deltaX*deltaX+deltaY*deltaY);
		return (int)length;
	}
	//自定义Math.min
	private int getMin(int a,int b){
		// Equal inputs return b, which has the same value.
		return a>=b?b:a;
	}
	//自定义Math.max
	private int getMax(int a,int b){
		return a<=b?b:a;
	}
	//绘制透明EditText到Canvas上
	private void drawEditTextToCanvas(EditText edit, Canvas can){
		// Renders the box into canvasParent at the box's position and hides the live view, so the
		// text becomes part of the bitmap.
		int xx=edit.getLeft();
		int yy=edit.getTop();
		//画至Canvas上
		canvasParent.translate(xx, yy);
		edit.draw(canvasParent);
		canvasParent.translate(-xx, -yy);
		//隐藏
		edit.setVisibility(View.INVISIBLE);
		imageViewParent.invalidate();//显示到Parent上
		//记录步骤
		OLD_MODE=MyInfo.MODE_TEXT;
	}
	private void setTextStatus(int value){
		TextStatus=value;
	}
	private int getTextStatus(){
		return TextStatus;
	}
	//设置用户所选的颜色
	private void setSelection(int i) {//将选择的颜色由整型转化为指定的颜色
		// Changes only myR, myG and myB. paint picks up the color when the dialog's OK button
		// applies it.
		selection = i;
		switch (i){
		case 0:
			myR=255;myG=0;myB=0;
			break;
		case 1:
			myR=253;myG=181;myB=21;
			break;
		case 2:
			myR=255;myG=255;myB=0;
			break;
		case 3:
			myR=0;myG=255;myB=0;
			break;
		case 4:
			myR=0;myG=0;myB=255;
			break;
		case 5:
			myR=0;myG=0;myB=0;
			break;
		// Indexes outside 0..5 leave the current color unchanged.
		default:
			break;
		}
	}
	//显示颜色选择的对话框
	private void showColorDialog(){
		// Avoids showing the same dialog a second time while it is open.
		if(colorDialog.isShowing()==false){
			colorDialog.show();//弹出一个对话框，提供用户选择
		}
	}
	//设置选中的绘图工具
	private void setDrawMode(View v) {
		// Handles a toolbar button press: updates the highlight, sets MODE for tool buttons, and
		// runs the Save and Exit paths.
		if(v==this.toolBar||v==null){
			return;
		}
		View oldTool=currentTool;//保存上一次工具
		//颜色、撤销、保存和退出不变换工具
		if(v!=this.btnColor&&v!=this.btnDrawBack&&v!=this.btnSave&&v!=this.btnExit){
			currentTool=v;
		}
		//旧按钮恢复白色
		if(oldTool!=null){
			oldTool.setBackgroundColor(Color.WHITE);
		}
		//新按钮背景变为灰色
		if(currentTool!=null){
			currentTool.setBackgroundColor(Color.GRAY);
		}
		//设置图片按钮被点击时的绘画状态
		if(v==btnPen){//画笔按钮
			MODE=MyInfo.MODE_PEN;
		}else if(v==btnRectangle){//画矩形按钮
			MODE=MyInfo.MODE_RECTANGLE;
		}else if(v==btnOval){
			MODE=MyInfo.MODE_OVAL;
		}else if(v==btnArrow){
			MODE=MyInfo.MODE_ARROW;
		}else if(v==btnText){//文字按钮
			MODE=MyInfo.MODE_TEXT;
		}else if(v==btnSave){
			//隐藏工具栏
			toolBar.setVisibility(View.INVISIBLE);
			bitmapResult=this.takeScreenShot();//返回截图
			//获得当前时间（文件名）
			Time time=new Time();
			time.setToNow();
			// The name is the time as yyyyMMddHHmmss, each field padded to its width.
			saveFileName=MyInfo.PROGRAM_FOLDER+"/"+time.format("%Y%m%d%H%M%S")+".png";
			//存储图片
			storeBitmap(bitmapResult,saveFileName);
			// The name is only reported when storeBitmap actually left a file there.
			if(!new File(Environment.getExternalStorageDirectory(), saveFileName).exists()){
				saveFileName="";//没有存下图片时不报告文件名
			}
			//隐藏本身
			frame.setVisibility(View.INVISIBLE);
			frame.setClickable(false);
			//清空画笔痕迹
			mypathsDrawBack=null;
			isExit=true;
			//回收此次制造的Bitmap
			recycleBitmapMemory();
			// Appends a plain Button to this LinearLayout after the now-hidden frame.
			addChildView();
		}else if(v==btnExit){
			//隐藏本身
			frame.setVisibility(View.INVISIBLE);
			frame.setClickable(false);
			//清空画笔痕迹
			mypathsDrawBack=null;
			isExit=true;
			//回收此次制造的Bitmap
			recycleBitmapMemory();
			addChildView();
		}
		// The region can only be moved while no drawing mode is set.
		if(MODE==-1||MODE==MyInfo.MODE_NULL){
			transparentAllowedMove=true;
		}else{//选择绘图工具后不能再移动选择区域
			transparentAllowedMove=false;
		}
	}
	//添加一个按钮
	private void addChildView(){
		Button button=new Button(con);
		addView(button);
	}
	//更新位图上的内容
	private void drawPic(int mode,Canvas myCanvas,float x,float y, float newX, float newY,int mColor) {
		//保存现用的颜色（用临时变量oldColor）
		int oldColor=paint.getColor();
		//根据传进去的颜色更新画笔
		paint.setColor(mColor);
		// Sorts the corners so shapes drawn in any drag direction get a valid rect.
		rect.left = getMin(x,newX);
		rect.top = getMin(y,newY);
		rect.bottom = getMax(y,newY);
		rect.right = getMax(x,newX);
		switch (mode) {
		case MyInfo.MODE_RECTANGLE:
			myCanvas.drawRect(rect, paint);
			break;
		case MyInfo.MODE_OVAL:
			myCanvas.drawOval(rect, paint);
			break;
		case MyInfo.MODE_ARROW:
			//求单位向量的两个分量
			float FX=newX-x;
			float FY=newY-y;
			float length = (float) Math.sqrt(FX*FX+FY*FY);
			float unitX=FX/length;//单位向量第一个分量
			float unitY=FY/length;//单位向量第二个分量
			float headX=arrowLength*unitX;
			float wingX=arrowHalfWidth*unitY;
			float headY=arrowLength*unitY;
			float wingY=arrowHalfWidth*unitX;
			//求箭头两翼端点的坐标
			float Xa=newX-headX-wingX;
			float Ya=newY-headY+wingY;
			float Xb=newX-headX+wingX;
			float Yb=newY-headY-wingY;
			arrowPath.reset();
			arrowPath.moveTo(newX, newY);
			arrowPath.lineTo(Xa, Ya);
			arrowPath.moveTo(newX, newY);
			arrowPath.lineTo(Xb, Yb);
			myCanvas.drawLine(x, y, newX, newY, paint);
			// Arrows no longer than the head get only the shaft.
			if(length>arrowLength){//线段比箭头长时才画箭头
				myCanvas.drawPath(arrowPath, paint);
			}
			break;
		}
		//更新old_mode
		if(mode!=MyInfo.MODE_TEXT){//当为4时在drawEditTextToCanvas里设置OLD_MODE=4;
			OLD_MODE=mode;
		}
		//恢复颜色
		paint.setColor(oldColor);
	}
	//控制窗口消失
	public boolean isExit(){
		return isExit;
	}
	//画分步序号的小圆圈和数字
	private void drawStep(Canvas myCanvas,float x,float y, float newX, float newY, int num) {
		// Prints the step number in a circle near the shape's start corner, shifted one radius
		// away from the end point and kept inside the region.
		if (OLD_MODE != -1) {//OLD_MODE是刚画的图形的模式（撤销重画时是该步的模式）
			//画小圆圈的中心
			if(OLD_MODE==MyInfo.MODE_PEN){
				x=xPen;
				y=yPen;
			}
			// Example: start (100,100) and end (200,50) put the centre at (80,120) before
			// clamping.
			if (newX > x) {
				x -= Radius;
			}else{
				x += Radius;
			}
			if (newY > y) {
				y -= Radius;
			}else{
				y += Radius;
			}
			// Pulls the circle back so it does not cross the region's edges.
			if (x + Radius > transparentBX) {
				x = transparentBX - Radius;
			}else if (x -Radius < transparentAX) {
				x = transparentAX + Radius;
			}
			if (y + Radius > transparentBY) {
				y = transparentBY - Radius;
			}else if (y -Radius < transparentAY) {
				y = transparentAY + Radius;
			}
			myCanvas.drawCircle(x, y, Radius, paint);
			// With Radius 20, one digit is shifted left about 5.3 px and two digits 12 px, so the
			// number sits roughly centred.
			if(num<=9){
				//1个字符时的调整
				myCanvas.drawText((""+num), x-Radius*4/15, y+Radius*1/3, paint);
			}else{
				//2个字符时的调整
				myCanvas.drawText((""+num), x-Radius*3/5, y+Radius*1/3, paint);
			}
			// 10 is the last number before the count restarts, so a toast announces it.
			if(num==10){
				showMessage("重新计数");
			}
		}
	}
	private float getMin(float a,float b){
		return a>b?b:a;
	}
	private float getMax(float a,float b){
		return a>b?a:b;
	}
	private boolean isInArea(int x,int y){
		// Bounds are inclusive on all four sides.
		return x>=transparentAX&&x<=transparentBX&&y>=transparentAY&&y<=transparentBY;
	}
	private void setUpLayout(){
		//定义填充父类的LayoutParams
		FrameLayout.LayoutParams lfParent=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
		//定义自适应大小WRAP_CONTENT的LayoutParams(用于工具栏)
		LayoutParams lwWrap=new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// The frame is clickable, so touches on it are consumed by this overlay.
		frame=new FrameLayout(con);
		frame.setClickable(true);
		addView(frame,lfParent);
		imageViewParent=new ImageView(con);
		imageViewParent.setBackgroundColor(Color.TRANSPARENT);
		frame.addView(imageViewParent,lfParent);
		//预览当前操作
		imageViewSon=new ImageView(con);
		imageViewSon.setBackgroundColor(Color.TRANSPARENT);
		frame.addView(imageViewSon,lfParent);
		//创建工具栏的外层线性布局
		linearLayoutForToolBar = new LinearLayout(con);
		frame.addView(linearLayoutForToolBar,lfParent);
		//开始加载工具栏
		toolBar=new LinearLayout(con);//水平线性布局
		toolBar.setVisibility(View.INVISIBLE);//初始是隐藏的
		toolBar.setOrientation(LinearLayout.HORIZONTAL);//设置为横向
		//创建按钮
		btnColor=new ImageView(con);
		btnColor.setBackgroundColor(Color.WHITE);//初始是白色背景
		btnRectangle=new ImageView(con);
		btnRectangle.setBackgroundColor(Color.WHITE);//初始是白色背景
		btnOval=new ImageView(con);
		btnOval.setBackgroundColor(Color.WHITE);//初始是白色背景
		btnArrow=new ImageView(con);
		btnArrow.setBackgroundColor(Color.WHITE);//初始是白色背景
		btnPen=new ImageView(con);
		btnPen.setBackgroundColor(Color.WHITE);//初始是白色背景
		btnText=new ImageView(con);
		btnText.setBackgroundColor(Color.WHITE);//初始是白色背景
		btnDrawBack=new ImageView(con);
		btnDrawBack.setBackgroundColor(Color.WHITE);//初始是白色背景
		btnSave=new ImageView(con);
		btnSave.setBackgroundColor(Color.WHITE);//初始是白色背景
		btnExit=new ImageView(con);
		btnExit.setBackgroundColor(Color.WHITE);//初始是白色背景
		//toolBar添加按钮
		toolBar.addView(btnColor,lwWrap);
		toolBar.addView(btnRectangle,lwWrap);
		toolBar.addView(btnOval,lwWrap);
		toolBar.addView(btnArrow,lwWrap);
		toolBar.addView(btnPen,lwWrap);
		toolBar.addView(btnText,lwWrap);
		toolBar.addView(btnDrawBack,lwWrap);
		toolBar.addView(btnSave,lwWrap);
		toolBar.addView(btnExit,lwWrap);
		//toolBar添加至linearLayoutForToolBar
		linearLayoutForToolBar.addView(toolBar,lwWrap);
		//管理输入框的布局器
		relativeLayoutText = new RelativeLayout(con);
		relativeLayoutText.setBackgroundColor(Color.TRANSPARENT);
		frame.addView(relativeLayoutText,lfParent);
		//设置监听器
		toolBar.setOnTouchListener(this);
		// The same listener serves every layer and button; onTouch tells them apart by comparing
		// v.
		imageViewParent.setOnTouchListener(this);
		imageViewParent.setOnTouchListener(this);
		imageViewSon.setOnTouchListener(this);
		btnPen.setOnTouchListener(this);
		btnColor.setOnTouchListener(this);
		btnRectangle.setOnTouchListener(this);
		btnOval.setOnTouchListener(this);
		btnArrow.setOnTouchListener(this);
		btnText.setOnTouchListener(this);
		btnDrawBack.setOnTouchListener(this);
		btnSave.setOnTouchListener(this);
		btnExit.setOnTouchListener(this);
		//定义colorDialog
		colorDialog=new AlertDialog.Builder(con).setTitle("选择颜色").setSingleChoiceItems(colorSelection, indexColor, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {//点击列表项的监听触发方法
				setSelection(which);//记录用户选择的颜色序号
			}
		}).setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				paint.setARGB(200, myR, myG, myB);
				indexColor=selection;//保持列表选中项与所选颜色一致
			}
		}).setNegativeButton("取消", null).create();
	}
	//隐藏键盘
	private void hideKeyboard(){
		// Any failure is swallowed, including a null current focus or missing input service, so
		// hiding the keyboard never stops the touch handling.
		try{
			 InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
		     imm.hideSoftInputFromWindow(act.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}catch(Exception e){
			
		}catch(Error e){
			
		}
	     
	}
	//相同的消息两秒内只显示一次
	private void showMessage(String msg){
		boolean topFlag=false;
		if(msg.equals(messageContent)){
			int t=this.getCurrentTime();
			if(t-messageTime>2){
				topFlag=true;
			}
		}else{
			topFlag=true;
		}
		if(topFlag){
			Toast.makeText(con, msg, Toast.LENGTH_SHORT).show();
			messageTime=getCurrentTime();
			messageContent=msg;//记录上一个消息内容
		}
	}
	private int getCurrentTime(){
		Time t=new Time();
		t.setToNow();
		int hour=t.hour;
		int minute=t.minute;
		int second=t.second;
		// Seconds since midnight. Example: 10:15:30 gives 36930.
		return (hour*60+minute)*60+second;
	}
	//防止截图时截到UI的上下状态栏区域
	private void setTopNullLength(int x){
		// Values of 0 or less, or of the full screen height or more, are ignored.
		if(x>0&&x<this.getScreenHeight()){
			this.TopNullLength=x;
		}
	}
	private void setBottomNullLength(int x){
		if(x>0&&x<this.getScreenHeight()){
			this.BottomNullLength=x;
		}
	}
	private int getTopNullLength(){
		return this.TopNullLength;
	}
	private int getBottomNullLength(){
		return this.BottomNullLength;
	}
	//截图
	private Bitmap takeScreenShot(){
		// 获取屏幕
	    View dView = act.getWindow().getDecorView();
	    dView.setDrawingCacheEnabled(true);
	    dView.buildDrawingCache();
	    Bitmap bmp = dView.getDrawingCache();
	    Bitmap myBitmap=null;
	    if(bmp!=null){
		    Rect frame = new Rect();
		    act.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		    //得到宽度和高度
		    int part_width=transparentBX-transparentAX;
		    int part_height=transparentBY-transparentAY;
		    // The region's y values are relative to the mask, which starts below the top strip, so
		    // the crop adds TopNullLength. Each size and bound is checked first, and the result is
		    // null if any check fails.
		    if(part_width>0&&part_width<=this.getScreenWidth()&&part_height>0&&part_height<=this.getScreenHeight()-this.getTopNullLength()-this.getBottomNullLength()){
		    	if(transparentAX+part_width<bmp.getWidth()&&transparentAY+this.getTopNullLength()+part_height<bmp.getHeight()){
		    		 // 截取选择的区域
				    myBitmap = Bitmap.createBitmap(bmp, transparentAX, transparentAY+this.getTopNullLength(), part_width, part_height);
		    		}
		    }
		    // 销毁缓存，以减少内存消耗
		    dView.destroyDrawingCache();
		    if(myBitmap==null){
		    	this.showMessage("截图失败");
		    }
	    }
		return myBitmap;
	}
	//获取分辨率宽
	private int getScreenWidth(){
		DisplayMetrics dm=new DisplayMetrics();
		act.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Pixel sizes of the default display, read fresh on each call.
		return dm.widthPixels;
	}
	//获取分辨率高
	private int getScreenHeight(){
		DisplayMetrics dm=new DisplayMetrics();
		act.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.heightPixels;
	}
	// 获取状态栏高度 
	private int getStatusBarHeight() {
	     Rect frame = new Rect();
	     act.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame); 
	     // The top of the visible display frame is used as the status bar height.
	     return frame.top;
	}
	// 获取标题栏高度 
	private int getTiltleBarHeight() {
		int contentTop = act.getWindow().findViewById(Window.ID_ANDROID_CONTENT).getTop();
		// Returns 0 when the content top is 0 or above the status bar.
		if(contentTop==0||(contentTop-this.getStatusBarHeight()<0)){
			return 0;
		}else{
			return contentTop-this.getStatusBarHeight();
		}
	}
	//把区域内的像素设置为指定颜色
	private void setAreaColor(int x,int y,int newX,int newY,int theColor){
		if(bitmapParent!=null){
			setAreaColorTime++;
			if(setAreaColorTime>1000){
				setAreaColorTime=100;
			}
			if(transparentAllowedMove&&theColor==Color.TRANSPARENT){
				Paint myPaint=new Paint();
				myPaint.setColor(Color.TRANSPARENT);
				canvasParent.drawLine(x, y, newX, newY, myPaint);
			}
			// Example: (250,180) and (200,100) become from (200,100) to (250,180), so 50x80 pixels
			// are written.
			int fromX=getMin(x,newX);
			int fromY=getMin(y,newY);
			int toX=getMax(x,newX);
			int toY=getMax(y,newY);
			//限制在位图范围内
			fromX=getMax(fromX,0);
			fromY=getMax(fromY,0);
			toX=getMin(bitmapParent.getWidth(),toX);
			toY=getMin(bitmapParent.getHeight(),toY);
			int widthPart=toX-fromX;
			int heightPart=toY-fromY;
			// Zero-width or zero-height areas are skipped, so collapsed strips from the move cases
			// write nothing.
			if(fromX>=0&&fromY>=0&&widthPart>0&&heightPart>0&&toX<=this.getScreenWidth()&&toY<=this.getScreenHeight()){
				int[] mypixels=new int[(toX-fromX)*(toY-fromY)];
				for(int i=0;i<mypixels.length;i++){
					mypixels[i]=theColor;
				}
				// setPixels replaces pixels without blending, which is how TRANSPARENT cuts a real
				// hole in the gray.
				bitmapParent.setPixels(mypixels, 0, widthPart, fromX, fromY, widthPart, heightPart);
			}
			// Reassigned and redrawn with postInvalidate.
			imageViewParent.setImageBitmap(bitmapParent);
			//提示重新刷新绘图界面
			imageViewParent.postInvalidate();
		}
	}
	//去除预览层区域内的画笔痕迹
	private void eraseOnCanvasSon(float x1, float y1,float x2, float y2,int theColor){//x1不一定小于x2,y1和y2相比也一样
		// Adds 10 px on each side so the stroke width and arrow wings just outside the endpoints'
		// box are cleared as well.
		float leftTopX=this.getMin(x1, x2)-10;
		float leftTopY=this.getMin(y1, y2)-10;
		float rightBottomX=this.getMax(x1, x2)+10;
		float rightBottomY=this.getMax(y1, y2)+10;
		//防止超出范围
		if(leftTopX<transparentAX){
			leftTopX=transparentAX;
		}
		if(leftTopY<transparentAY){
			leftTopY=transparentAY;
		}
		if(rightBottomX>transparentBX){
			rightBottomX=transparentBX;
		}
		if(rightBottomY>transparentBY){
			rightBottomY=transparentBY;
		}
		if((int)leftTopX<0){
			leftTopX=0;
		}
		if((int)leftTopY<0){
			leftTopY=0;
		}
		//颜色为theColor
		int[] mypixels=new int[((int)rightBottomX-(int)leftTopX)*((int)rightBottomY-(int)leftTopY)];
		for(int i=0;i<mypixels.length;i++){
			mypixels[i]=theColor;
		}
		// Replacing pixels rather than drawing means a transparent color really erases the
		// preview.
		nullBitmap.setPixels(mypixels, 0, ((int)rightBottomX-(int)leftTopX), (int)leftTopX, (int)leftTopY, ((int)rightBottomX-(int)leftTopX), ((int)rightBottomY-(int)leftTopY));
		imageViewSon.setImageBitmap(nullBitmap);
		// The canvas is rebuilt on the same nullBitmap after the erase.
		canvasSon=new Canvas(nullBitmap);
		//提示重新刷新绘图界面
		imageViewSon.invalidate();
	}
	//返回截图的bitmap
	public Bitmap getBitmapResult(){
		// Null until Save runs, and also null when the crop failed.
		return this.bitmapResult;
	}
	//记录是否按下了颜色按钮
	private boolean colorFlag;
	public String getSaveFileName(){
		return this.saveFileName;
	}
	public void setBitmapColor(Bitmap bt){
		// The icon setters only set button images; the layout does not depend on them.
		btnColor.setImageBitmap(bt);
	}
	public void setBitmapPen(Bitmap bt){
		btnPen.setImageBitmap(bt);
	}
	public void setBitmapRectangle(Bitmap bt){
		btnRectangle.setImageBitmap(bt);
	}
	public void setBitmapOval(Bitmap bt){
		btnOval.setImageBitmap(bt);
	}
	public void setBitmapArrow(Bitmap bt){
		btnArrow.setImageBitmap(bt);
	}
	public void setBitmapText(Bitmap bt){
		btnText.setImageBitmap(bt);
	}
	public void setBitmapDrawBack(Bitmap bt){
		btnDrawBack.setImageBitmap(bt);
	}
	public void setBitmapSave(Bitmap bt){
		btnSave.setImageBitmap(bt);
	}
	public void setBitmapExit(Bitmap bt){
		btnExit.setImageBitmap(bt);
	}
	private TextWatcher textWatcher=new TextWatcher(){
    	@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    		// Before every edit the newest box takes the current paint color, so a color change
    		// applies to the next typed text.
    		if(relativeLayoutText.getChildCount()>0){
				EditText editText=(EditText) relativeLayoutText.getChildAt(relativeLayoutText.getChildCount()-1);
				//设置文字颜色
				editText.setTextColor(paint.getColor());
    		}
		}
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
						
		}
		@Override
		public void afterTextChanged(Editable s) {
			// The first typed change moves a sized box to EDIT, which is the state that presses
			// elsewhere commit.
			if(NewFace.this.getTextStatus()==MyInfo.TEXT_BUILDING_COMPLETE){
				NewFace.this.setTextStatus(MyInfo.TEXT_EDIT);//已经有内容
			}
			//判断写字的框框是否足够插入文字（写满则加以限制）
			if(relativeLayoutText.getChildCount()>0){
				EditText editText=(EditText) relativeLayoutText.getChildAt(relativeLayoutText.getChildCount()-1);
				//内容超出框的高度时加高一行
				if((editText.getLineCount()+0.5)*editText.getLineHeight()>editText.getHeight()){
					RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					rl.leftMargin=editText.getLeft();
					rl.topMargin=editText.getTop();
					rl.rightMargin=NewFace.this.getScreenWidth()-editText.getLeft()-editText.getWidth();
					rl.bottomMargin=bitmapParent.getHeight()-editText.getTop()-editText.getHeight()-editText.getLineHeight();
					// The larger box is kept only if its bottom stays above the region's bottom.
					// Otherwise the last typed character is removed and a toast is shown.
					if(rl.bottomMargin>bitmapParent.getHeight()-transparentBY){//仍在区域内
						editText.setLayoutParams(rl);
					}else{
						//超出区域下边缘，删掉最后一个字符
						NewFace.this.showMessage("超过屏幕下方边缘");
						String text=editText.getText().toString();
						if(text!=null&&text.length()>=1){
							editText.setText(text.substring(0, text.length()-1));
							editText.setSelection(editText.length());//光标移到末尾
						}
					}
				}
			}
		}
    };
    //回收此次制造的Bitmap
    private void recycleBitmapMemory(){
    	// Called only on the save and exit paths, after which none of these bitmaps may be drawn
    	// again.
    	if(bitmapParent!=null)
    	bitmapParent.recycle();
    	if(bitmapBackup!=null)
    	bitmapBackup.recycle();
    	if(nullBitmap!=null)
    	nullBitmap.recycle();
    }
    //存储截图到外部存储
	public void storeBitmap(Bitmap bt,String fileName){
		// Writes the bitmap as PNG to external storage under fileName, creating its folder.
		// Nothing is written when the bitmap is null or the file already exists.
		if(bt==null){
			return;
		}
		// The folder part is everything up to the last slash of the name.
		File dir=new File(Environment.getExternalStorageDirectory().getAbsolutePath()+ "/"+fileName.substring(0, fileName.lastIndexOf('/')+1));
		if(!dir.exists())
		{
			dir.mkdirs();
		}
		File file=new File(Environment.getExternalStorageDirectory().getAbsolutePath()+ "/"+fileName);
		if(!file.exists()){
			try {
				//创建截图文件
				FileOutputStream fos=new FileOutputStream(file);
				try {
					//将bitmap以png格式写入文件
					bt.compress(Bitmap.CompressFormat.PNG, 100, fos);
					fos.flush();
				} finally {
					fos.close();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				//图片写失败，删除无效数据
				file.delete();
				showMessage("截图保存失败");
			} catch (IOException e) {
				e.printStackTrace();
				//图片写失败，删除无效数据
				file.delete();
				showMessage("截图保存失败");
			}
		}
	}
}
