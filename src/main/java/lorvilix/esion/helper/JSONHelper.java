/*
 * Fetches version data from an update service over HTTP and reads the response body into a string.
 * getVersionInfoFromService posts the app's version and passes the response stream to
 * convertStreamToString, which decodes it as UTF-8.
 */
package lorvilix.esion.helper;

import android.util.Log;

import lorvilix.esion.core.Global;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class JSONHelper {

	public static String convertStreamToString(InputStream is) {
		String line = null;
		BufferedReader reader = null;
		try {
			// The buffer size is 8*1024*8*8 = 524288 characters.
			reader = new BufferedReader(new InputStreamReader(is,"utf-8"), 8*1024*8*8);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		StringBuilder sb = new StringBuilder();
		try {
			while ((line = reader.readLine()) != null) {
				// readLine drops line breaks, so multi-line input comes back joined on one line.
				sb.append(line);
			}
		} catch (IOException e) {
			Log.e("DataProvier convertStreamToString", e.getLocalizedMessage(), e);
		} finally {
			try {
				// The stream is closed whether reading succeeds or fails.
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}
	
	public static String  getVersionInfoFromService(){
		// Dots are removed, so a version "1.2.3" is sent as "123".
		String fver=Global.version.replaceAll("\\.", "");
		String disUrl="http://updates.example/Esion/GetVer?p=%7BFVer:"+fver+",FType:1%7D";
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(disUrl);
		HttpResponse response;
		HttpEntity entity;
		
		String jsonString = "";
		try {
			response = httpclient.execute(httppost);
			entity = response.getEntity();
			if (entity != null) {
				InputStream is = entity.getContent();
				jsonString = JSONHelper.convertStreamToString(is);
			}

		} catch (ClientProtocolException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}finally{
			httpclient.getConnectionManager().shutdown();
		}

		// Returns "" when the request fails or the response has no body; the connection manager is
		// shut down in both cases.
		return jsonString;	
		
	}
    
	
}
