/*
 * Provides a singleton that sends HTTP POST requests and returns the response body as a string on
 * status 200, or null otherwise or on any exception. The first getHttpContent uses the caller's
 * client and, after each request, stores the JSESSIONID cookie with path /bws in
 * Global.JSESSIONID. For mail-related URLs it also posts an MD5 hex hash of the stored mail
 * password. The second getHttpContent, used by the JSON helpers, builds its URL from a fixed base
 * address, the method name and a URL-encoded parameter, and uses a new client for each call.
 */
package lorvilix.esion.core;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class DataConnect {
	
	/**
	 * 创建一个DataConnect对象
	 */
	private static DataConnect instance = new DataConnect();
	
	public static DataConnect getinstance(){
		return instance;
	}
		
	/**
	 * Uppercase hex digits indexed by nibble value.
	 */
	private static final char HEX_DIGITS[] = {'0', '1', '2', '3', '4', '5',
		'6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
	
	/**
	 * Writes two characters per byte, high nibble first, so byte 0xA7 becomes "A7"; masking before
	 * the shift keeps negative bytes in range 0–15.
	 */
	private String toHexString(byte[] b) {
		StringBuilder sb = new StringBuilder(
		b.length * 2);
		for (int i = 0; i < b.length; i++) {
			sb.append(HEX_DIGITS[(b[i] & 0xf0) >>> 4]);
			sb.append(HEX_DIGITS[b[i] & 0x0f]);
		}
		return sb.toString();
	}
	
	/**
	 * 获取http请求的内容
	 * @param URLAddress 请求的地址
	 * @return 返回结果
	 */
	public String getHttpContent(String URLAddress, DefaultHttpClient httpClient) {		
		// The same client is reused for the call, so its cookie store holds the cookies scanned
		// below.
		String strResult = null;
		
    	try {
                // 请求HTTP连接
                HttpPost httpPost = new HttpPost(URLAddress);
                // URLs containing Global.MailAddress get a form body in the field named by
                // Global._BODY. It carries a JSON-like request text with the password hash and
                // level "2".
                if (URLAddress.indexOf(Global.MailAddress)!=-1) {//如果为邮件相关，post方式修改                    	
            		List<NameValuePair> params = new ArrayList<NameValuePair>();
            		 //先对邮箱密码做MD5
            		 MessageDigest md5 = MessageDigest.getInstance("MD5");
            		 md5.update(Global.UserMailPWD.getBytes());
            		 String strMD5 = toHexString(md5.digest());
                	 params.add(new BasicNameValuePair(Global._BODY, "{'method':'levelCheck','ps':{'password':{'type':'string','value':'" + strMD5 + "'},'level':{'type':'string','value':'2'}}}"));
                	 HttpEntity entity=new UrlEncodedFormEntity(params, HTTP.UTF_8);
                	 httpPost.setEntity(entity);
                }

                HttpResponse httpResponse = httpClient.execute(httpPost);  
               //查找JSESSIONID并赋值给全局变量
                CookieStore cookies =httpClient.getCookieStore();
                List<Cookie> c= cookies.getCookies();
				try{							
					for(int i=0;i<c.size();i++)
					{
						if(c.get(i).getName().toUpperCase().equals("JSESSIONID"))
						{
							if(c.get(i).getPath().equalsIgnoreCase("/bws"))
							{
								Global.JSESSIONID=c.get(i).getValue();
								break;
							}
						}					
				    }
				}
				catch(Exception ex){				
				}          	
                
                 //若状态码为200 ok
                if(httpResponse.getStatusLine().getStatusCode() == 200)
                {
                     //读返回数据 
                     strResult = EntityUtils.toString(httpResponse.getEntity());

                } 
        } catch (Exception e) { }
        
        return strResult;
	}
	
	/**
	 * Sends the JSON text as a URL-encoded p query parameter; the request body is empty.
	 */
	public String getHttpContent(String methodName, String strParameter, boolean bolZipDepress) {
		String URLAddress = "http://3g.service.example/" + methodName + "?p=";
		 
	    try
	    {
	      // UTF-8 URL encoding turns {"a":1} into %7B%22a%22%3A1%7D.
	      URLAddress += URLEncoder.encode(strParameter, "UTF-8");
	    }
	    catch (UnsupportedEncodingException e)
	    { 
		    return null;
	    }
		
		String strResult = null;
      try {
              // 请求HTTP连接
              DefaultHttpClient httpClient = new DefaultHttpClient();
              HttpPost httpPost = new HttpPost(URLAddress);
              HttpResponse httpResponse = httpClient.execute(httpPost);  
              
               //若状态码为200 ok
              if(httpResponse.getStatusLine().getStatusCode() == 200)
              {
                   //读返回数据 
                   strResult = EntityUtils.toString(httpResponse.getEntity());
              } 
              // Closes this call's client connections once the body has been read.
              httpClient.getConnectionManager().shutdown();
      } catch (Exception e) { }
      return strResult;
	}	
	
		/**
	 * 检查版本信息
	 * return: 返回json数据集
	 */
	public String Update() {
		// Sends the current version together with type 1 and returns the server's JSON text, or
		// null.
		String jsonResult = null;	
	    String fVer = Global.VERSION;     
	    String fType = "1";
       
        try {
            // 封装json数据
           JSONObject jsonObject = new JSONObject();
           jsonObject.put("fver", fVer);
           jsonObject.put("ftype", Integer.parseInt(fType));
                        
     		jsonResult = DataConnect.getinstance().getHttpContent(Global.getVersionMethod, jsonObject.toString(), false);		
			
        } catch (Exception e) {
              
        }
        return jsonResult;
	}
	
	/**
	 * 登录用户细节统计
	 * return: 返回json数据集
	 */
	public String AddNote(String strUserID) {
		// Reports the user id, OS release, brand and model joined without a separator, app version
		// and local IP address.
		String jsonResult = null;
        try {
            // 封装json数据
           JSONObject jsonObject = new JSONObject();
           jsonObject.put("FUserID", strUserID);       
           jsonObject.put("FHardVer", android.os.Build.VERSION.RELEASE);
           jsonObject.put("FHardMode", android.os.Build.BRAND+android.os.Build.MODEL);
           jsonObject.put("FSoftVer", Global.VERSION2);
           jsonObject.put("FIp", getLocalIpAddress());

     	   jsonResult = DataConnect.getinstance().getHttpContent("Esion/androidphone", jsonObject.toString(), false);					
        } catch (Exception e) { }    
        return jsonResult;
	}
	
	public static String  getLocalIpAddress() {      
        try {      
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();en.hasMoreElements();) {      
                NetworkInterface intf = en.nextElement();      
                
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();   enumIpAddr.hasMoreElements();) {      
                    InetAddress inetAddress = enumIpAddr.nextElement();      
                    if (!inetAddress.isLoopbackAddress()) { 
                    	return inetAddress.getHostAddress().toString();
                    }      
                }      
            }      
        } catch (SocketException ex){      
        }
       
        return "127.0.0.1";
    } 
	
	/**
	 * 检查引导页信息
	 * return: 返回json数据集
	 */
	public String checkForGuidePages(String fgtype, String fver, String device) {
		// Asks the server for guide page data for the given type, version and device, and returns
		// its JSON text or null.
		String jsonResult = null;
		
        try {
            // 封装json数据
           JSONObject jsonObject = new JSONObject();
           jsonObject.put("FGtype", fgtype);
           jsonObject.put("FVer", fver);
           jsonObject.put("Fdevice", device);
           
     	   jsonResult = DataConnect.getinstance().getHttpContent("Esion/checkForGuidePages", jsonObject.toString(), false);		
			
        } catch (Exception e) { }
        return jsonResult;
	}
	
}
