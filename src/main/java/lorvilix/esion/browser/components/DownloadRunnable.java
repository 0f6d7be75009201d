/*
 * Downloads the item's URL on a background thread into a file named after the item in the
 * EsionDownload folder on external storage, resuming from the item's downloadedSize through an
 * HTTP Range request. It reads the body in chunks, stores the byte count on the item after each
 * chunk and reports the percentage at most once a second. At the end it calls onFinished when the
 * count matches the expected size, or setErrorMessage on a short read or an exception. abort,
 * called from another thread, only sets a flag the read loop checks.
 */
package lorvilix.esion.browser.components;

import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class DownloadRunnable implements Runnable 
{
	private static final int BUFFER_SIZE = 4096;

	private DownloadItem mParent;
	/**
	 * volatile so that a flag set by abort on another thread is seen by the read loop.
	 */
	private volatile boolean mAborted;

	public DownloadRunnable(DownloadItem parent)
	{
		mParent = parent;
		mAborted = false;
	}
	
	/**获取文件存储路径*/
	private File getFile()
	{
		File file = null;
		
		try
		{
			File downloadFolder = new File(Environment.getExternalStorageDirectory() + "/EsionDownload/");
			if(!downloadFolder.exists())
			{
				downloadFolder.mkdir();
			}

			file = new File(downloadFolder, mParent.getFileName());
		}
		catch(Exception e)
		{
			mParent.setErrorMessage("Unable to get download folder from SD Card.");
		}

		return file;
	}
	
	@Override
	public void run() 
	{
		File file = getFile();
		// getFile has already reported its own error, so the run just ends.
		if(file == null) return;
        URL urlCon;
		HttpURLConnection conn = null;
		InputStream is = null;
		RandomAccessFile oSavedFile = null;
		try 
		{
			mParent.onStart();
			urlCon = new URL(mParent.getUrl());
			CookieSyncManager.createInstance(mParent.getContext())  
               .startSync();
			CookieManager cookieManager = CookieManager.getInstance();
			String urlCookie = cookieManager.getCookie(mParent.getUrl());
			conn = (HttpURLConnection) urlCon.openConnection();
            conn.setRequestProperty("Cookie",urlCookie);
            // Asks for the bytes from downloadedSize onward, e.g. bytes=5000- after 5000 bytes
            // were saved.
            conn.setRequestProperty("Range", "bytes=" + mParent.getDownloadedSize() + "-");
			is = conn.getInputStream();
			// get total file size
			int size;
			// A total of 0 means unknown; getContentLength gives -1 when the server sends no
			// length.
			if(mParent.getTotalSize() == 0){
				size = conn.getContentLength();
				mParent.setTotalSize(size);
			}else
				size = mParent.getTotalSize();
			double oldCompleted = mParent.getProgress();
			double completed = oldCompleted;
			long newTime;
			long oldTime = System.currentTimeMillis();
			boolean downLoading = true;
			byte[] buffer = new byte[BUFFER_SIZE];
			int downloaded = mParent.getDownloadedSize();
			// a server that ignores the Range (no 206) sends the whole file: write it from the start
			if(conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL)
				downloaded = 0;
			oSavedFile = new RandomAccessFile(file.getPath(), "rw");  
        	long nPos = downloaded;  
        	oSavedFile.seek(nPos);
			while(downLoading && !mAborted)
			{	
				// Shrinks the buffer to what remains so no read goes past size, e.g. 1808 bytes
				// left gives a 1808-byte buffer; with an unknown size the difference is negative
				// and the full buffer is kept.
				if(size - downloaded < BUFFER_SIZE && size - downloaded > 0){
					buffer = new byte[size - downloaded];
				}
				int read = is.read(buffer, 0, buffer.length);
				if(read > 0)
				{
					oSavedFile.write(buffer,0,read);
					downloaded += read;

					// percentage of the file downloaded so far (none while the size is unknown)
					if(size > 0)
						completed = (downloaded * 100.0f/ size);
					mParent.setDownloadedSize(downloaded);
				}
				else
				{
					downLoading = false;
				}

				newTime = System.currentTimeMillis();
				
				// Reports at most once a second to limit broadcasts; the final 100 comes from
				// onFinished.
				if((newTime - oldTime) > 1000)
				{
					mParent.onProgress((int) completed);
					oldTime = newTime;
				}
			}
			
			// An aborted run leaves the state that stopDownload has already written.
			if(!mAborted)
			{
				// with no length given (e.g. chunked), the end of the stream is the end of the file
				if(size < 0)
					mParent.setTotalSize(size = downloaded);
				// Example: a stream that ends at 9000 of 10000 bytes is a failure; the saved count
				// of 9000 lets a later start resume.
				if(downloaded == size)
				{
					mParent.onFinished();
				}
				else
				{
					mParent.setErrorMessage("下载失败");
				}
			}
                              
		} 
		catch(MalformedURLException mue) 
		{
			mParent.setErrorMessage(mue.getMessage());
		} 
		catch(IOException ioe) 
		{
			mParent.setErrorMessage(ioe.getMessage());
		}
		finally
		{
			try
			{
				if(oSavedFile != null)
					oSavedFile.close();
				if(is != null)
					is.close();
			}
			catch(IOException e)
			{
			}
			if(conn != null)
				conn.disconnect();
		}
	}
	
	public void abort()
	{
		mAborted = true;
	}
}
