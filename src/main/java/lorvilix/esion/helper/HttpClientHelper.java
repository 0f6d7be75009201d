/*
 * Creates an Apache HTTP client with a 20-second connect timeout and a 30-second socket read
 * timeout.
 */
package lorvilix.esion.helper;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import android.content.Context;

public class HttpClientHelper {

	/**
	 * 一次登录的每一步都用同一个客户端，Cookie 因此得以保留
	 */
	public static DefaultHttpClient getHttpClient(Context context) {
		HttpParams params = new BasicHttpParams();
		// Both timeouts are in milliseconds, and each call builds a new parameter set and a new
		// client.
		HttpConnectionParams.setConnectionTimeout(params, 20000);
		HttpConnectionParams.setSoTimeout(params, 30000);
		return new DefaultHttpClient(params);
	}
}
