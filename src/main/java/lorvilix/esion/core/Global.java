/*
 * Holds the app's server base addresses, URLs derived from them, mutable login and session state,
 * storage paths and request templates as static fields. Several URLs join a host base with a path
 * that Des.decrypt(String) recovers from a hex constant using its fixed key. The derived URLs are
 * first computed during class initialization from the same bases setService picks when
 * isTestService is false. setService reads isTestService, assigns one of two host sets and
 * recomputes each derived URL it lists, while fields not rebuilt there keep their initialization
 * values.
 */
package lorvilix.esion.core;

import android.os.Environment;

public class Global {
	public final static String SPFILENAME = "EsionHD_M";
	public final static String SP_ISFOLLOWSYSTEM = "ISFOLLOWSYSTEM";
	public final static String SP_USERNAME = "USERNAME";
	public final static String SP_PWD = "PWD";
	public final static String SP_SCREENBRIGHTNESS = "SCREENBRIGHTNESS";
	public final static String SP_TAG = "TAG";
	public final static String SP_INDEX = "INDEX";
	public final static String SP_ISFIRSTINSTALLATION = "ISFIRSTINSTALLATION";
	public final static String SP_ISSHOWGUIDEPAGE = "ISSHOWGUIDEPAGE";
	public final static String SP_ISSHOWGUIDEPAGE0 = "ISSHOWGUIDEPAGE0";
	public final static String SP_LASTVERSION = "LASTVERSION";
	public final static String SP_ISENCRYPT = "ISENCRYPT";
	public final static String SP_MAC = "MAC";

	public final static String SP_CHECKFORGUIDEPAGESTIME = "CHECKFORGUIDEPAGESTIME";
	public final static String SP_ISTESTSERVICE = "SP_ISTESTSERVICE";

	/**
	 * Read only by setService in this class; changing it alters no URL until setService runs.
	 */
	public static boolean isTestService = false;
	/**
	 * These initial hosts equal the ones setService assigns when isTestService is false, so the
	 * derived fields below start out on that host set.
	 */
	public static String EAPHOST = "http://eap.vendor.example";
	public static String FDMAILHOST = "http://mail.vendor.example:8002";
	public static String EAPADDRESS = EAPHOST + "/bws/resource/page/homepage/main.jsp";
	public static String HOSTADDRESSOUT = "https://sso.vendor.example/";
	public static final String HOSTADDRESSTICKETOUTTEST = "http://192.168.4.200:8080/";
	public static String HOSTADDRESSTICKETOUT = "http://eap.vendor.example/";
	/**
	 * The ENCRYPTED constant is declared on the next line but is a compile-time constant, so this
	 * forward reference already sees its value. If it were made non-constant it would still be
	 * null here, and Des.decrypt would fail during class initialization.
	 */
	public static String HOSTADDRESSMAINOUT = HOSTADDRESSTICKETOUT + Des.decrypt(Global.HOSTADDRESSMAINOUTENCRYPTED);
	public final static String HOSTADDRESSMAINOUTENCRYPTED = "88D741FB59D2A055680F3793420FD3ECC546025EDD3C920F37AE1DF6C0E36DFEA4C14B8DFF6EC4F72CB6CE7C2246642D866EC16700A571890DBE539B4491F0DE";
	public final static String HOSTADDRESSTICKETOUTENCRYPTED = "40CD6DD5820AE6AA9FB81C824408F264925C0C133704C752A593F89AE1E2AA6E0DBE539B4491F0DE";

	public final static String HOSTADDRESSOUTENCRYPTED = "CA7318395910A05F51035999E79D3969DCCA1906F6E73CAF0DBE539B4491F0DE";
	public final static String UPDATAADDRESSOUT = "http://3g.vendor.example/";
	public final static String HOSTADDRESSOUTTEST = "http://192.168.4.200:8080/";
	public final static String HOSTADDRESS = "http://3g.vendor.example/";
	public final static String ServiceLoginURLOUTENCRYPTED = "FC5C83DE178A677E47D2C4127B420563E5DADA48B19D9EFF0DBE539B4491F0DE";
	public final static String ServiceURLOUTENCRYPTED = "88D741FB59D2A05552AD98B9BCCF56C5B32C8CDD98C558354A14D3AAB0A52086F50543EAB3E908C6FCF9C25B30CE790CD9B72FCA4EBAD1090DBE539B4491F0DE";

	/**
	 * Computed once at class load from the current HOSTADDRESSTICKETOUT; a later change to that
	 * host reaches this field only through setService.
	 */
	public static String ServiceLoginURLOUT = HOSTADDRESSTICKETOUT + Des.decrypt(Global.ServiceLoginURLOUTENCRYPTED);
	public static String MailServiceLoginURLOUT = EAPHOST + "/bws/system/xtgn/webyj/yjxt-query/bizFunction.open.bws";
	public static String MAILADDRESSOUT = FDMAILHOST + "/webmail/newMobile/view/mailList.jsp?type=personnlmail";
	public static String MAILADDRESSTEST = FDMAILHOST;
	public static String ServiceURLOUT = HOSTADDRESSTICKETOUT + Des.decrypt(Global.ServiceURLOUTENCRYPTED);

	/**
	 * Mutable values shared through static access; nothing in this class resets them.
	 */
	public static String JSESSIONID = "";
	public static String userName;
	/**
	 * version is mutable and starts equal to VERSION2, and VERSION holds the same digits without
	 * dots.
	 */
	public static String version = "2.5.2";
	public static String strUserID = "";
	public static String strPassWord = "";
	public static String UserMailPWD = "";
	public static int loginError = 0;
	public static int reLoginError = 0;
	public static int ThreePWDError = 0;
	public static boolean bolLogout = false;
	public static boolean bolIsMailLogin = false;
	public static String DESKey = "DES_KEY_PLACEHOLDER";
	public static final String USERID = "userid";

	public static String MailAddress = HOSTADDRESSTICKETOUT + Des.decrypt(Global.MailAddressENCRYPTED);
	public final static String MailAddressENCRYPTED = "8DC3D9295698222858EA41D9D8E3688DC23D2185FE461D68F4DAD1CFEE3FDB818CB9E57C55E18BB5F6614B613E987061152149A9583700588ED578FCC467408D01F80DED2D3DC7E6439A9F2E5150EC474A329AF5167960370DBE539B4491F0DE";
	public static String MailGetTicket = HOSTADDRESSTICKETOUT + Des.decrypt(Global.MailGetTicketEncrypted);
	public final static String MailGetTicketEncrypted = "21FE29EFCF9638E516E6A7F1F2041801FF9385E6D3127789116439C9C7F93917B002C7592455489EC3C63FB7AEF95C850DBE539B4491F0DE";
	public static String LogoutAddress = HOSTADDRESSTICKETOUT + "bws/resource/page/logout.jsp";
	public static String LoginAddress = HOSTADDRESSTICKETOUT + "bws/auth/login.jsp";
	public static String LoginURL;

	/**
	 * Each path is built once when the class loads, from the external storage directory at that
	 * moment, and ends with a slash so file names can be appended directly.
	 */
	public static final String GUIDEPAGEPATH = Environment.getExternalStorageDirectory() + "/esionphone/guidepage/";
	public static final String OsName = "FANDTABLET";
	public static final String VERSION2 = "2.5.2";
	public static final String VERSIONDisplay = VERSION2;
	public static final String VERSION = "252";
	public static final String AIHOST = "ai.vendor.example:12580";
	public static final String DEVICE = "AndroidPhone";
	public static final String POSTSCREENSHOT = "http://ai.vendor.example:12580/botAssist/upload.jsp";
	public static final String FLAG = "flag";
	/**
	 * JSON request body for page 1 with a page size of 20, the size written as a string.
	 */
	public static final String BODY = "{\"ps\":{\"FUNCID\":{\"type\":\"string\",\"value\":\"botyjfkfunc\"},\"__pageIndex\":{\"type\":\"int\",\"value\":1},\"__pageSize\":{\"type\":\"int\",\"value\":\"20\"}},\"store\":\"qdhdataset\"}";
	public static final String _BODY = "__body";

	public static final String FNote = "FandroidPad";
	public static final int FType = 1;

	public static String strMac = "";

	public static String POSTFNUMBER = EAPHOST + "/bws/system/xtgn/djbmwh/qdh-tabulate/bizFunction.fetch.bws?__clinetType=richweb";
	public static final String getVersionMethod = "Esion/GetVer";

	public static final String DEFAULTPATH = Environment.getExternalStorageDirectory() + "/EsionHD/";
	public static final String AUDIOPATH = Environment.getExternalStorageDirectory() + "/esionphone/audio/";
	public static final String DLPATH = Environment.getExternalStorageDirectory() + "/EsionDownload/";
	public static final String CAMERAIMAGEPATH = Environment.getExternalStorageDirectory() + "/esionphone/image/";
	public static final String CACHEPATH = Environment.getExternalStorageDirectory() + "/esionphone/cache/";
	public static final String COMPRESSPATH = Environment.getExternalStorageDirectory() + "/esionphone/compress/";

	public static String AUDIOADDRESS = MAILADDRESSTEST + "/webmail/file.do?method=getEapAudioFilePath&file=";

	public static boolean isFullScreen = false;

	public static String EAPCOOKIE = null;
	public static String MAILCOOKIE = null;

	/**
	 * Template for String.format with four %s slots, filled in the order their labels show: the
	 * logged-in user, the function version, the image file name appended to the upload path, and
	 * the caption text. %% yields a literal percent sign in the width styles, and each escaped
	 * quote keeps a backslash in front of it so the HTML can sit inside a JSON string.
	 */
	public static final String feedBackContent = "<div style=\\\"margin: 0px; padding: 0px; width: 100%%;\\\"><div style=\\\"background: rgb(229, 229, 229); margin: 0px auto 5px; width: 100%%; height: 25px; line-height: 25px;\\\"><span style=\\\"font-weight: bold;\\\">当前操作环境</span>(<font style=\\\"color: rgb(255, 91, 0);\\\">以下信息非常重要，若非必要请勿删除！</font>)</div><div style=\\\"margin: 0px auto; width: 100%%; line-height: 24px; overflow: hidden;\\\"><div style=\\\"width: 50%%; float: left;\\\"><span>当前登录用户：</span><span>%s&nbsp;</span></div><div style=\\\"width: 49%%; float: left;\\\"><span>当前功能版本：</span><span>%s</span></div></div><div style=\\\"margin: 0px auto; width: 100%%; line-height: 24px; overflow: hidden;\\\"><div style=\\\"width: 50%%; float: left;\\\"><span>当前浏览器版本：</span><span\\\">平板esion&nbsp;</span\\\"></div><div style=\\\"width: 49%%; float: left;\\\"><span>当前操作系统：</span><span>APAD</span></div></div><br /><p>&nbsp;</p><div style=\\\"padding: 5px; border: 1px solid rgb(41, 40, 41); display: inline-block; background-color: rgb(173, 170, 173);\\\"><img alt=\\\"\\\" src=\\\"http://ai.vendor.example:12580/botAssist/%s\\\" style=\\\"border: 1px solid rgb(255, 255, 255);\\\" /></div><p>&nbsp;</p><br /><p><strong><span style=\\\"color: rgb(255, 0, 0);\\\"><strong><span style=\\\"color: rgb(255, 0, 0);\\\">图片说明</span></strong><span style=\\\"color: rgb(255, 0, 0);\\\">（请在下面输入）：</span></span></strong><br />%s<br />&nbsp;</p></div>";

	public static String FEEDBACKSUBMITURL = EAPHOST + "/bws/nbygyyxt/zcpt/yjfk/yjfk/botyjfkfunc-tabulate/bizFunction.update.bws?__clinetType=richweb";
	/**
	 * Format template with ten %s slots, filled in order: FGUID, FNUMBER, FOPERATOR, FSUBJECT,
	 * FNAME, FWRITETIME, the version inside FC3, FCONTENT, FSOUPPRT and FTYPE. EAPHOST is joined
	 * in when the class initializes, and because this field is final, setService cannot rebuild
	 * it, so it keeps the initial host.
	 */
	public final static String feedbackSubmitBody = "{\"dataPacks\":[{\"store\":\"yjfk\",\"rows\":[{\"state\":\"rsInsert\",\"inputMode\":\"automatic\",\"FGUID\":\"%s\",\"FNUMBER\":\"%s\",\"FOPERATOR\":\"%s\",\"FSUBJECT\":\"%s\",\"FSTATE\":0,\"FNAME\":\"%s\",\"FWRITETIME\":\"%s\",\"FAUDITPOINT\":1,\"FDELETED\":0,\"FC3\":\"Browser:平板esion|System:APAD|FuncVer:%s|Server:" + EAPHOST + "|\",\"FC4\":\"\",\"FCONTENT\":\"%s\",\"FUNCURL\":\"system/xtgn/xtzy/xzzx\",\"FSOUPPRT\":\"%s\",\"FTYPE\":\"%s\",\"FBGUID\":\"27432180-1CA7-BCB0-0BCE-4B884BC8F72D\"}]}]}";

	public final static String SP_WIDGET_USERNAME = null;

	/**
	 * Both branches assign the four base hosts before any derived URL is built, since every line
	 * after the if reads them. MAILADDRESSTEST must likewise be set before AUDIOADDRESS. Each call
	 * runs Des.decrypt again for the encrypted paths.
	 */
	public static void setService() {
		System.out.println("isTest:" + Global.isTestService);
		if (Global.isTestService) {
			EAPHOST = "http://test8.vendor.example:7778";
			FDMAILHOST = "http://192.168.4.200:8001";
			HOSTADDRESSOUT = "https://passport.vendor.example:7777/";
			HOSTADDRESSTICKETOUT = "http://test8.vendor.example:7778/";
		} else {
			EAPHOST = "http://eap.vendor.example";
			FDMAILHOST = "http://mail.vendor.example:8002";
			HOSTADDRESSOUT = "https://sso.vendor.example/";
			HOSTADDRESSTICKETOUT = "http://eap.vendor.example/";
		}
		EAPADDRESS = EAPHOST + "/bws/resource/page/homepage/main.jsp";
		HOSTADDRESSMAINOUT = HOSTADDRESSTICKETOUT + Des.decrypt(Global.HOSTADDRESSMAINOUTENCRYPTED);
		ServiceLoginURLOUT = HOSTADDRESSTICKETOUT + Des.decrypt(Global.ServiceLoginURLOUTENCRYPTED);
		MailServiceLoginURLOUT = EAPHOST + "/bws/system/xtgn/webyj/yjxt-query/bizFunction.open.bws";
		MAILADDRESSOUT = FDMAILHOST + "/webmail/newMobile/view/mailList.jsp?type=personnlmail";
		MAILADDRESSTEST = FDMAILHOST;
		ServiceURLOUT = HOSTADDRESSTICKETOUT + Des.decrypt(Global.ServiceURLOUTENCRYPTED);
		MailAddress = HOSTADDRESSTICKETOUT + Des.decrypt(Global.MailAddressENCRYPTED);
		MailGetTicket = HOSTADDRESSTICKETOUT + Des.decrypt(Global.MailGetTicketEncrypted);
		LogoutAddress = HOSTADDRESSTICKETOUT + "bws/resource/page/logout.jsp";
		LoginAddress = HOSTADDRESSTICKETOUT + "bws/auth/login.jsp";
		POSTFNUMBER = EAPHOST + "/bws/system/xtgn/djbmwh/qdh-tabulate/bizFunction.fetch.bws?__clinetType=richweb";
		AUDIOADDRESS = MAILADDRESSTEST + "/webmail/file.do?method=getEapAudioFilePath&file=";
		FEEDBACKSUBMITURL = EAPHOST + "/bws/nbygyyxt/zcpt/yjfk/yjfk/botyjfkfunc-tabulate/bizFunction.update.bws?__clinetType=richweb";
	}
}
