/*
 * Runs the sign-in screen: it reads saved credentials and a letter tag from shared preferences,
 * shows a register mode where the user picks a tag letter and a login mode that asks for a
 * password. The login button posts MESSAGETYPE_Login to the handler, which starts a worker thread.
 * That thread splits the password at spaces and calls loginMethod for each candidate; loginMethod
 * calls eapLogin for the network steps. eapLogin posts handler messages back for any dialog or
 * notice, and a successful login finishes the activity with the validation URL as its result.
 * Login state is shared with other screens through static Global fields.
 */
package lorvilix.esion.eap;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import lorvilix.esion.browser.HomeActivity;
import lorvilix.esion.core.Base;
import lorvilix.esion.core.Base64;
import lorvilix.esion.core.DataConnect;
import lorvilix.esion.core.Des;
import lorvilix.esion.core.Global;
import lorvilix.esion.helper.HttpClientHelper;

import com.ixretro.esionhd.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.impl.client.DefaultHttpClient;

public class Login extends Base {
	private ImageView btnLogin, btnCancel;
	private EditText txtUserID, txtPwd;
	private boolean bolDisErr = false;// 三重密码验证码错误 true:错误
	/**
	 * Halves of the typed password split at spaces by the login thread; a non-empty mailPWD makes
	 * eapLogin also fetch a mail ticket.
	 */
	private String eapPWD = "";
	private String mailPWD = "";
	/**
	 * Cleared while the login thread tries intermediate password splits, so failed attempts stay
	 * silent; only the final attempt reports errors.
	 */
	private boolean bolNotify = true;
	private ProgressDialog progressDialog;// 等待提示框
	private CheckBox cBRememberPWD, cBRememberUser;// 记住密码、记住用户
	private TextView txtTitle, txtTag;
	private Spinner spinnnerTag;
	/**
	 * Results passed between the worker thread and the handler: strMessage is the text shown for
	 * MESSAGETYPE_Notify, and the tickets and strGetTicketURL are read by loginMethod after
	 * eapLogin succeeds.
	 */
	private String strUser, strPwd, strMessage, TicketValue, MailTicket,
			strTag, strToastMessage, strGetTicketURL;
	private Animation anim;
	private LinearLayout layout_check;
	private TableRow pwd_row;// 密码所在行
	/**
	 * Message codes for the handler's switch; MESSAGE_TOAST shows strToastMessage.
	 */
	private final static int MESSAGETYPE_Login = 0;
	private final static int MESSAGETYPE_Notify = 1;
	private static final int MESSAGE_REGISTER=4;
	private static final int MESSAGETYPE_EXITTS=5;
	private static final int MESSAGE_THREEPWD = 6;
	private static final int MESSAGE_TOAST = 7;
	/**
	 * Choices for the tag spinner; the saved SP_INDEX is a position in this array, 0 to 25.
	 */
	private String[] strSPTag = new String[] { "A", "B", "C", "D", "E", "F",
			"G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S",
			"T", "U", "V", "W", "X", "Y", "Z" };
	/**
	 * Spinner position, persisted under SP_INDEX and read again when the login button is pressed
	 * in register mode.
	 */
	private int index;
	/**
	 * True while the spinner is shown instead of the password row, which makes the login button
	 * apply a tag instead of logging in.
	 */
	private boolean bolRegister = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login);
		final Resources res = getResources();
		txtTitle = (TextView) findViewById(R.id.title_txt);
		if (Global.bolIsMailLogin)
			txtTitle.setText(res.getString(R.string.mail));
		else
			txtTitle.setText(res.getString(R.string.eap));

		txtUserID = (EditText) findViewById(R.id.EditTextUserName);
		txtUserID.setInputType(InputType.TYPE_CLASS_PHONE);
		txtPwd = (EditText) findViewById(R.id.EditTextPassword);

		btnLogin = (ImageView) findViewById(R.id.ImageButtonLogin);
		btnCancel = (ImageView) findViewById(R.id.ImageButtonCancel);
		cBRememberUser = (CheckBox) findViewById(R.id.cBRememberUser);
		cBRememberPWD = (CheckBox) findViewById(R.id.cBRememberPWD);
		txtTag = (TextView) findViewById(R.id.TextTag);
		layout_check = (LinearLayout) findViewById(R.id.layout_check);
		pwd_row = (TableRow) findViewById(R.id.pwd_row);
		anim = AnimationUtils.loadAnimation(this, R.anim.translate);
		// Any touch on the user field wipes both fields and both remember boxes. It returns false
		// so the field still takes focus and the keyboard.
		txtUserID.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				txtUserID.setText("");
				txtPwd.setText("");
				cBRememberUser.setChecked(false);
				cBRememberPWD.setChecked(false);
				return false;
			}
		});
		txtPwd.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				txtPwd.setText("");
				return false;
			}
		});
		cBRememberPWD
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// 记住密码一定记住用户
						if (isChecked)
							cBRememberUser.setChecked(isChecked);
					}
				});

		cBRememberUser
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// 取消记住用户就一定取消记住密码
						if (!isChecked)
							cBRememberPWD.setChecked(isChecked);
					}
				});
		txtTag.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				setRegisterVisible();
			}
		});

		// Credentials are stored Des-encrypted with Global.DESKey when SP_ISENCRYPT is set, which
		// saveLoginInfo always sets.
		SharedPreferences sp = getSharedPreferences(Global.SPFILENAME,
				MODE_APPEND);
		strTag = sp.getString(Global.SP_TAG, "");
		String username = sp.getString(Global.SP_USERNAME, "");
		String pwd = sp.getString(Global.SP_PWD, "");
		boolean isEncrypt = sp.getBoolean(Global.SP_ISENCRYPT, false);
		if (isEncrypt) {
			username = Des.decrypt(username, Global.DESKey).trim();
			pwd = Des.decrypt(pwd, Global.DESKey).trim();
		}
		txtUserID.setText(username);
		txtPwd.setText(pwd);
		index = sp.getInt(Global.SP_INDEX, 0);
		// A restored non-empty field pre-checks its remember box, so the next save keeps the same
		// choice.
		if (!txtUserID.getText().toString().equals(""))
			cBRememberUser.setChecked(true);
		if (!txtPwd.getText().toString().equals(""))
			cBRememberPWD.setChecked(true);

		// In register mode the button commits the spinner's current letter; otherwise it checks
		// the fields, shows a progress dialog and hands the login to the handler thread.
		btnLogin.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if(bolRegister){
					String tag = strSPTag[index];
					setVisible(tag);
				}else{
						if(ValidateLogin()){
							progressDialog = ProgressDialog.show(Login.this, "", "正在登录...", true,true);
							handler.sendEmptyMessage(MESSAGETYPE_Login);
						}
				}
			}
		});

		// Clears the mail-login flag so the home screen does not treat the next login as mail.
		btnCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Global.bolIsMailLogin = false;
				Intent intent = new Intent();
				intent.setClass(Login.this, HomeActivity.class);
				setResult(Activity.RESULT_CANCELED, intent);
				finish();
			}
		});
		spinnnerTag = (Spinner) findViewById(R.id.spinnerTag);
		ArrayAdapter<String> adpter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, strSPTag);
		adpter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnnerTag.setAdapter(adpter);
		spinnnerTag.setSelection(index);
		// On each press the spinner can be opened only when a user ID is typed, since the tag is
		// built from it; returning false lets the spinner handle the touch.
		spinnnerTag.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (txtUserID.getText().toString().equals(""))
						spinnnerTag.setClickable(false);
					else
						spinnnerTag.setClickable(true);
				}
					return false;
			}
		});

		// Persists the chosen position and applies the letter at once, the same way the login
		// button does in register mode.
		spinnnerTag
				.setOnItemSelectedListener(new OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						SharedPreferences sp = getSharedPreferences(
								Global.SPFILENAME, MODE_APPEND);
						SharedPreferences.Editor editor = sp.edit();
						editor.putInt(Global.SP_INDEX, position);
						editor.commit();
						index = position;
						String tag = ((TextView) view).getText().toString();
						setVisible(tag);

					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
		// With a saved tag the screen starts in login mode; otherwise it keeps the layout's
		// default visibility.
		if(!strTag.equals(""))
		{
			txtTag.setText(strTag);
			
			setLoginVisible();
		}
	}
	/**
	 * The tag is the trimmed user ID followed by the letter, e.g. user 1234 and letter C give
	 * 1234C. A length of 1 means the user ID is empty, so the screen stays in register mode and
	 * nothing is saved.
	 */
	private void setVisible(String tag) {
		txtTag.setText(txtUserID.getText().toString().trim() + tag);
		if (txtTag.getText().length() == 1) {
			setRegisterVisible();
		} else {
			setLoginVisible();
			strTag=txtTag.getText().toString().trim();
			SharedPreferences sp=getSharedPreferences(Global.SPFILENAME, MODE_APPEND);
			SharedPreferences.Editor editor=sp.edit();
			editor.putString(Global.SP_TAG,strTag);
			editor.commit();
		}
	}
	
	/**
	 * The two methods below are opposites: login mode shows the password row, the tag and the
	 * remember boxes and hides the spinner; register mode does the reverse.
	 */
	private void setLoginVisible() {
		bolRegister=false;
		pwd_row.setVisibility(View.VISIBLE);
		txtTag.setVisibility(View.VISIBLE);
		spinnnerTag.setVisibility(View.GONE);
		layout_check.setVisibility(View.VISIBLE);
	}
	
	private void setRegisterVisible() {
		bolRegister=true;
		pwd_row.setVisibility(View.GONE);
		txtTag.setVisibility(View.GONE);
		spinnnerTag.setVisibility(View.VISIBLE);
		layout_check.setVisibility(View.GONE);
	}

	/**
	 * Runs on a worker thread. It requests the remote login URL, checks the reply for error
	 * markers, then fetches a proxy ticket and, when a mail password was split off or this is a
	 * mail login, a mail ticket. It returns true only when the tickets it needs were parsed.
	 * Errors are posted to the handler as messages, and most of them only when bolNotify is set.
	 */
	private boolean eapLogin(String PWD)
	{
		boolean execMail=false;
		if(!mailPWD.equals(""))
		{
			execMail=true;
			Global.UserMailPWD=mailPWD;
		}
		strUser = txtUserID.getText().toString().trim();
		strPwd = PWD;
		Global.strUserID=strUser;
		Global.strPassWord=PWD;
		// 获取mac
		Global.strMac=getMacAddress();
		// Login needs a MAC from getMacAddress; a null or the text null leads to the WiFi notice
		// instead.
		if(Global.strMac!=null && !Global.strMac.equals("null")){
			Calendar c = Calendar.getInstance();
			int mYear = c.get(Calendar.YEAR); // 获取当前年份
			int mMonth = c.get(Calendar.MONTH);// 获取当前月份
			int mDay = c.get(Calendar.DAY_OF_MONTH);// 获取当前月份的日期号码
			String strYear=String.valueOf(mYear);
			String strDay=String.valueOf(mDay);
			// Calendar.MONTH counts from 0, so it is incremented; month index 2 becomes 3 and is
			// padded to 03, and day 5 becomes 05. These parts build the mail key below.
			mMonth++;
			String strMonth=String.valueOf(mMonth);
			if(mMonth<10){
				strMonth="0"+strMonth;
			}
			if(mDay<10){
				strDay="0"+strDay;
			}
			SimpleDateFormat sDateFormat = new   SimpleDateFormat("yyyy-MM-dd   HH:mm:ss");       
			String date = sDateFormat.format(new Date());
			
			Des.encrypt("CPU:" + Global.strMac + ";MAC:" + Global.strMac + ";NC:" + Build.BRAND + "-" + Build.CPU_ABI + ";HD:", Global.DESKey);
			String strHardInfo="751528457EB1C5347411BB9E3386F76A98503561761CF8B64BF6F6CA5E418D81DC729ABD7A50299651F65755AA06BD09510D5524BFECBF04DAA65F09A5E2B5FF";
			String strInfo = "0010000000|FandroidPad"+strTag+"|"+strHardInfo;

			String URL = "%s%s?renew=true&submit1=true&cs=true&service=%s&loginUrl=%s&username=%s&password=%s&hardinfo=%s&loginStartTime=%s&osName=FANDTABLET&FNote=FandroidPad";
			String strServiceLoginURLOUT;
			if(Global.bolIsMailLogin)
				strServiceLoginURLOUT=Global.MailServiceLoginURLOUT;
			else
				strServiceLoginURLOUT=Global.ServiceLoginURLOUT;
			try {
				URL = String.format(
						URL,
						Global.HOSTADDRESSOUT,
						"ssoAuth/remoteLogin",
						URLEncoder.encode(Global.ServiceURLOUT, "UTF-8"),
						URLEncoder.encode(strServiceLoginURLOUT, "UTF-8"),
						URLEncoder.encode(strUser, "UTF-8"),
						URLEncoder.encode(strPwd, "UTF-8"),
						URLEncoder.encode(strInfo),
						URLEncoder.encode(date));
				
			} catch (UnsupportedEncodingException e) {}
			// The test-service URL sends no hardware info or start time, and swaps which address
			// goes into service and loginUrl.
			if(Global.isTestService)
			{
				URL = "%s%s?renew=true&submit1=true&cs=true&service=%s&loginUrl=%s&username=%s&password=%s&osName=FANDTABLET&FNote=FandroidPad";
				try {
					if(Global.bolIsMailLogin)
						strServiceLoginURLOUT=Global.MailServiceLoginURLOUT;
					else
						strServiceLoginURLOUT=Global.ServiceLoginURLOUT;
					URL = String.format(
								URL,
								Global.HOSTADDRESSOUT,
								"ssoAuth/remoteLogin",
								URLEncoder.encode(strServiceLoginURLOUT, "UTF-8"),
								URLEncoder.encode(Global.EAPHOST, "UTF-8"),
								URLEncoder.encode(strUser, "UTF-8"),
								URLEncoder.encode(strPwd, "UTF-8"));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
			}
			// Kept in Global.LoginURL so code elsewhere can reuse the exact login request.
			Global.LoginURL=URL;
			DefaultHttpClient httpClient=HttpClientHelper.getHttpClient(Login.this);
			String strResult = DataConnect.getinstance().getHttpContent(URL,httpClient);
			// 保存数据到服务器
			strMessage = strResult;
			DataConnect.getinstance().AddNote(Global.strUserID);

			if (strResult == null) {
				if(bolNotify)
				{
					strMessage="登录异常，请检查网络连接是否正常。Error_Code:101";
					handler.sendEmptyMessage(MESSAGETYPE_Notify);
				}
				return false;
			} else {
				// An error reply is counted in Global.loginError; once the counter has reached 4,
				// the next error shows the exit dialog without being counted.
				if(strResult.indexOf("</cas:remoteErroBack>")!=-1){
					if(Global.loginError==4){
						handler.sendEmptyMessage(MESSAGETYPE_EXITTS);
						return false;
					}
					else
						Global.loginError++;
					// The reply asks for the third password. The first such reply opens the dialog
					// without an error mark; from the second on, ThreePWDError above 1 shows the
					// input as wrong.
					if(strResult.indexOf("请输入三重密码登录")!=-1){
						Global.ThreePWDError++;
						if(Global.ThreePWDError>1)
							bolDisErr=true;
						if(bolNotify)
							handler.sendEmptyMessage(MESSAGE_THREEPWD);
						return false;
						
					}else{
						int i=strResult.indexOf("value='");
						int codeIndex=strResult.indexOf("<cas:code");
						// The text starts 7 characters after value=', the length of that marker,
						// and ends 9 characters before <cas:code. Line breaks and tabs are then
						// removed, so the message shows on one line.
						strMessage=strResult.substring(i+7,codeIndex-9);
						strMessage=strMessage.replaceAll("\r","");
						strMessage=strMessage.replaceAll("\n","");
						strMessage=strMessage.replaceAll("\t","");
						if(bolNotify)
							handler.sendEmptyMessage(MESSAGETYPE_Notify);
						return false;
					}
					
				}
				// The ticket request reuses the session id kept in Global.JSESSIONID and the same
				// HTTP client as the login request.
				String ticketURL="%s%s;jsessionid=%s?proxyService=%s";
				try {
					ticketURL=String.format(ticketURL, Global.HOSTADDRESSTICKETOUT,"bws/uploadSysFile.fetchTicket.bws",Global.JSESSIONID,URLEncoder.encode(Global.HOSTADDRESSMAINOUT,"UTF-8"));
				} catch (UnsupportedEncodingException e) {}
				TicketValue = DataConnect.getinstance().getHttpContent(ticketURL,httpClient);
				if (TicketValue != null && TicketValue.indexOf("proxyTicket") != -1) {
					int i = TicketValue.indexOf("<proxyTicket>");
					// 13 is the length of <proxyTicket>, so the substring is the text between the
					// opening and closing tags.
					TicketValue = TicketValue.substring(i + 13,TicketValue.indexOf("</proxyTicket>"));
					if(execMail || Global.bolIsMailLogin)
					{
						String strValue = DataConnect.getinstance().getHttpContent(Global.MailAddress,httpClient);
					// For a plain login with a mail password split off, a mail reply without
					// succeed:true fails the attempt as a wrong second password; for a mail login
					// that check is skipped.
					if((strValue == null || strValue.indexOf("succeed:true")==-1) && !Global.bolIsMailLogin)
					{	
						if(bolNotify)
						{
							strMessage="二重密码出错";
							handler.sendEmptyMessage(MESSAGETYPE_Notify);
						}
						return false;
					}

					// The mail key is the Base64 of userID,yyyyMMdd, e.g. 1234 with month 03 and
					// day 05 gives 1234,yyyy0305 before encoding.
					byte[] b = Base64.encode((Global.strUserID + "," + strYear+strMonth+strDay).getBytes());
					String strBaseData = new String(b);
					strGetTicketURL=URLEncoder.encode(Global.FDMAILHOST
							+ "/webmail/login.do?key=" + strBaseData);
	
					String GetTicketURL = Global.MailGetTicket + strGetTicketURL;
					MailTicket = DataConnect.getinstance().getHttpContent(GetTicketURL,httpClient);
					// If no mail ticket is parsed, control reaches the final return false and no
					// message is posted.
					if (MailTicket != null && MailTicket.indexOf("proxyTicket") != -1) {
						int Mindex = MailTicket.indexOf("<proxyTicket>");
						MailTicket = MailTicket.substring(Mindex + 13,	MailTicket.indexOf("</proxyTicket>"));
						return true;
					}
					}
					else
						return true;
				} else {
					strMessage = "用户未登录";
					progressDialog.cancel();
					handler.sendEmptyMessage(MESSAGETYPE_Notify);
					return false;
				}

			}
		}else{
			strMessage="无法获取到您的WIFI-MAC地址，请开启WIFI!";
			handler.sendEmptyMessage(MESSAGETYPE_Notify);
		}
		return false;
	}
	/**
	 * Saves the remember choices: a remembered password always stores the user too, user-only
	 * blanks the password, and neither blanks both. SP_ISENCRYPT is set so onCreate decrypts on
	 * the next start.
	 */
	private void saveLoginInfo()
	{
		SharedPreferences sp = getSharedPreferences(Global.SPFILENAME,MODE_APPEND);
		SharedPreferences.Editor editor = sp.edit();
		// 是否记住密码
		if (cBRememberPWD.isChecked()) {
			editor.putString(Global.SP_USERNAME, Des.encrypt(txtUserID.getText().toString().trim(), Global.DESKey));
			editor.putString(Global.SP_PWD, Des.encrypt(txtPwd.getText().toString(), Global.DESKey));
		} else if (cBRememberUser.isChecked()) {
			editor.putString(Global.SP_USERNAME, Des.encrypt(txtUserID.getText().toString().trim(), Global.DESKey));
			editor.putString(Global.SP_PWD, "");
		} else {
			editor.putString(Global.SP_USERNAME, "");
			editor.putString(Global.SP_PWD, "");
		}
		editor.putBoolean(Global.SP_ISENCRYPT, true);
		editor.commit();
	}
	
	
	/**
	 * Calls eapLogin and, on success, builds the loginValidate URL that HomeActivity receives as
	 * the url extra. The mail ticket is used when a mail password was split off or this is a mail
	 * login; otherwise the main proxy ticket is used. The progress dialog is closed on both
	 * outcomes.
	 */
	private boolean loginMethod(String password) {
		String strURL;
		if(eapLogin(password)){
			if(!mailPWD.equals("")||Global.bolIsMailLogin){
				strURL=Global.HOSTADDRESSOUT+"ssoAuth/loginValidate?service="+strGetTicketURL+"&ticket="+MailTicket;
				Global.bolIsMailLogin=true;
			}
			else{
				String strMain="";
				try {
					strMain=URLEncoder.encode(Global.HOSTADDRESSMAINOUT,"UTF-8");
				} catch (UnsupportedEncodingException e) {}
				strURL=Global.HOSTADDRESSOUT+"ssoAuth/loginValidate?service="+strMain+"&ticket="+TicketValue;
				Global.bolIsMailLogin=false;
			}
			saveLoginInfo();
			Global.bolLogout=true;
			// 将登录地址返回给主页
			Intent intent = new Intent(this, HomeActivity.class);
			intent.putExtra("url", strURL);
			setResult(RESULT_OK, intent);
			Global.ThreePWDError=0;
			progressDialog.cancel();
			finish();
			return true;
		}else{
			progressDialog.cancel();
			return false;
		}
	}
	/**
	 * Asks for the third password. Its value goes to loginMethod as the whole password, while
	 * mailPWD keeps whatever the last split left in it.
	 */
	private void ShowThreePWD(boolean bolDisError) {
		final EditText input;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("该账户已设置限制电脑登录");
		input = new EditText(this);
		input.setHint("请输入三重密码");
		if(bolDisError)
			input.setError("密码错误");
		input.setTransformationMethod(PasswordTransformationMethod.getInstance());
		builder.setView(input);

		builder.setPositiveButton("确定",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// An empty entry reopens the dialog with the error mark; a filled one logs
						// in on a new thread because eapLogin blocks on the network.
						if (!input.getText().toString().trim().equals("")) {
							progressDialog = ProgressDialog.show(Login.this, "", "正在验证...", true,true);
						progressDialog.setCancelable(true);
						new Thread() {
					        @Override
					        public void run() {
					        	loginMethod(input.getText().toString().trim());
					        }
							}.start();
						}
						else
						{
							input.setError("请输入密码");
							ShowThreePWD(true);
						}
					}
				});
		builder.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				});
		builder.show();
	}
	/**
	 * Checks the trimmed fields are non-empty, but the untrimmed password is what the login thread
	 * splits.
	 */
	private boolean ValidateLogin() {
		if (txtUserID.getText().toString().trim().length() == 0) {
			txtUserID.setAnimation(anim);
			txtUserID.startAnimation(anim);
			Toast.makeText(this, "请输入工号", Toast.LENGTH_LONG).show();
			txtUserID.requestFocus();
			return false;
		}
		if (txtPwd.getText().toString().trim().length() == 0) {
			txtPwd.setAnimation(anim);
			txtPwd.startAnimation(anim);
			Toast.makeText(this, "请输入密码", Toast.LENGTH_LONG).show();
			txtPwd.requestFocus();
			return false;
		}
		return true;
	}
		

	/**
	 * The MAC is read from WiFi once and cached under SP_MAC. Dots and colons are stripped, e.g.
	 * 00:11:22:33:44:55 becomes 001122334455.
	 */
	private String getMacAddress() {
		SharedPreferences sp =getSharedPreferences(Global.SPFILENAME, MODE_APPEND);
		String strMac=sp.getString(Global.SP_MAC, "");
		if(strMac.equals("")){
			try{
				WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
				WifiInfo info = wifi.getConnectionInfo();
				strMac = info.getMacAddress();
				strMac = strMac.replaceAll("\\.", "");
				strMac = strMac.replaceAll(":", "");
			}catch(Exception e){
				
			}finally{
				// The finally block writes strMac even when the lookup threw, so whatever value
				// was obtained is cached.
				SharedPreferences.Editor editor =getSharedPreferences(Global.SPFILENAME, MODE_APPEND).edit();
				editor.putString(Global.SP_MAC,strMac);
				editor.commit();
			}
		}
		return strMac;
	}
	
	/**
	 * Built when the activity is created, so it handles messages on the UI thread; the worker
	 * threads post to it to show dialogs.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGETYPE_Login:
				new Thread() {
					@Override
					public void run() {
						// count ends as the number of spaces plus one, the number of login
						// attempts. E.g. a b c gives 3 tries: eap a with mail b c, then eap a b
						// with mail c, then a b c alone with notices on again. The first success
						// returns at once.
						String strPWD = txtPwd.getText().toString();
						String strBlank = " ";
						char[] charValue = strPWD.toCharArray();
						int count = 0;
						for (int i = 0; i < charValue.length; i++) {
							if (charValue[i] == 32) {
								count++;
							}
						}
						count++;
						// 验证方式改为截取前部分循环验证 直至验证成功或者以整串中没有空格短登陆验证
						if (strPWD.indexOf(strBlank) != -1) {
							for (int len = 0; len < count; len++) {
								if (len == 0) {
									if (count > 1)
										bolNotify = false;
									int index = strPWD.indexOf(strBlank);
									eapPWD = strPWD.substring(0, index);
									mailPWD = strPWD.substring(index + 1);
								} else {
									if (len == count - 1) {
										bolNotify = true;
										eapPWD = strPWD;
										mailPWD = "";
									} else {
										bolNotify = false;
										int index = mailPWD.indexOf(" ");
										eapPWD += " "+ mailPWD.substring(0, index);
										mailPWD = mailPWD.substring(index + 1);
									}
								}
								if (loginMethod(eapPWD)) {
									return;
								}
							}
						} else {
							eapPWD = strPWD;
							mailPWD = "";
							// 直接用原eap验证登陆账号
							if (loginMethod(eapPWD)) {
								return;
							}
						}
					}
				}.start();
				break;
			// Skipped once the activity is finishing, e.g. after a successful login has already
			// called finish.
			case MESSAGETYPE_Notify:
				// 提示信息
				if(!isFinishing())
					ShowMessage(Login.this, "", strMessage);
				break;
			case MESSAGE_REGISTER:
				AlertDialog.Builder builder = new AlertDialog.Builder(Login.this);
				builder.setTitle("提示")
						.setMessage("您的硬件信息未注册，系统自动提交了注册申请,请通知上级流转开通!")
						.setCancelable(true)
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,	int id) {
										dialog.cancel();
									}
								});
				AlertDialog alert = builder.create();
				alert.show();
				break;
			// The dialog's button ends the whole app process.
			case MESSAGETYPE_EXITTS:
				AlertDialog.Builder builderts = new AlertDialog.Builder(Login.this);
				builderts.setTitle("提示")
						 .setMessage("您连续输入错误超过三次!")
						 .setCancelable(true)
						 .setPositiveButton("确定",
								 			new DialogInterface.OnClickListener() {
								 				public void onClick(DialogInterface dialog,	int id) {
								 					android.os.Process.killProcess(android.os.Process.myPid());
								 				}
								 			});
				AlertDialog alertts = builderts.create();
				alertts.show();
				break;
			case MESSAGE_THREEPWD:
				ShowThreePWD(bolDisErr);
				break;
			case MESSAGE_TOAST:
				Toast.makeText(Login.this, strToastMessage, Toast.LENGTH_LONG)
				.show();
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * Leaving by back, like the cancel button, clears the mail-login flag.
	 */
	public void onBackPressed() {
		Global.bolIsMailLogin=false;
		super.onBackPressed();
	}
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
