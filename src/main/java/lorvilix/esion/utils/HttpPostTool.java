/*
 * Sends HTTP POST requests and returns the response body decoded as UTF-8, or an empty string.
 * postParams sends a URL-encoded form, catches every exception, and gives an empty string for any
 * status other than 200. post streams a multipart body with files and lets I/O errors escape; it
 * checks the upload's cancel flag between file chunks and once more after the body is sent. Both
 * use read to drain the reply.
 */
package lorvilix.esion.utils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.UUID;

import lorvilix.esion.browser.views.CustomWebView;

public class HttpPostTool {

	/**
	 * 表单提交，返回 200 应答的内容，失败时返回 ""
	 */
	public static String postParams(String url, Map<String, String> params, String cookie) {
		try {
			StringBuilder body = new StringBuilder();
			for (Map.Entry<String, String> entry : params.entrySet()) {
				if (body.length() > 0)
					body.append('&');
				// Keys and values are encoded as UTF-8 and joined in the map's iteration order, so
				// q="a b" then n="1" gives q=a+b&n=1; an empty map sends an empty body.
				body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
			}
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(20000);
			conn.setReadTimeout(30000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			if (cookie != null)
				conn.setRequestProperty("Cookie", cookie);
			OutputStream out = conn.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			// A non-200 status returns before any body is read, so callers get the same empty
			// string as for an exception.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return "";
			return read(conn.getInputStream());
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * multipart/form-data 上传参数和文件，info 取消时停止并返回 ""
	 */
	public static String post(String url, Map<String, String> params, Map<String, File> files, CustomWebView.UploadInfo info) throws IOException {
		// A random UUID separates the parts, which makes a clash with a value or file content
		// unlikely.
		String boundary = UUID.randomUUID().toString();
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(20000);
		conn.setReadTimeout(30000);
		conn.setDoOutput(true);
		conn.setUseCaches(false);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Charset", "UTF-8");
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		DataOutputStream out = new DataOutputStream(conn.getOutputStream());
		for (Map.Entry<String, String> entry : params.entrySet()) {
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey() + "\"\r\n\r\n"
					+ entry.getValue() + "\r\n").getBytes("UTF-8"));
		}
		if (files != null) {
			for (Map.Entry<String, File> entry : files.entrySet()) {
				// Every file part goes under the field name file, the map key becomes the filename
				// the server sees, and the content is always declared as octet-stream.
				out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + entry.getKey()
						+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
				InputStream in = new FileInputStream(entry.getValue());
				byte[] buffer = new byte[4096];
				int len;
				while ((len = in.read(buffer)) != -1) {
					// Cancel is checked before each 4096-byte chunk is written, so it takes effect
					// within one chunk; the file stream is closed and the connection dropped
					// before the empty string is returned.
					if (info != null && info.isCancel()) {
						in.close();
						conn.disconnect();
						return "";
					}
					out.write(buffer, 0, len);
				}
				in.close();
				out.write("\r\n".getBytes());
			}
		}
		out.write(("--" + boundary + "--\r\n").getBytes());
		out.flush();
		out.close();
		// A cancel that arrives after the last chunk still skips reading the response.
		if (info != null && info.isCancel()) {
			conn.disconnect();
			return "";
		}
		return read(conn.getInputStream());
	}

	/**
	 * Reads to end of stream into memory, closes the stream, then decodes the whole buffer as
	 * UTF-8.
	 */
	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		while ((len = in.read(buffer)) != -1)
			bytes.write(buffer, 0, len);
		in.close();
		return bytes.toString("UTF-8");
	}
}
