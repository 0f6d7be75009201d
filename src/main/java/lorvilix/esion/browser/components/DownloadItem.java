/*
 * Tracks one file download: its URL, file name, MIME type, byte counts, progress and state flags,
 * and mirrors each change into a download table, a status-bar notification and a progress
 * broadcast. startDownload hands the item to a DownloadRunnable on a new thread, which calls back
 * onStart, onProgress, onFinished or setErrorMessage, while stopDownload flags that runnable to
 * quit. Table rows are added by addDownloadItemToDB and later updated by matching mFileName, so
 * the name must be settled before the row is added and stay fixed. A finished APK goes to the
 * installer, and a file listed as a guide page is unpacked as a zip.
 */
package lorvilix.esion.browser.components;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.webkit.CookieManager;
import android.widget.Toast;

import lorvilix.esion.browser.DownloadListActivity;
import lorvilix.esion.core.Global;
import lorvilix.esion.helper.BrowserDBHelper;
import lorvilix.esion.helper.GuidePageDBHelper;

import com.ixretro.esionhd.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DownloadItem 
{
	/**
	 * Set by onFinished or setIsFinished; startDownload does not clear it.
	 */
	private boolean mIsFinished;
    /**
     * Set by stopDownload, which setErrorMessage also calls, so a failed item reads as aborted
     * too; cleared by startDownload.
     */
    private boolean mIsAborted;
	private boolean mIsDownloading;
    private boolean mIsFailed;

	private String mUrl;
	/**
	 * Percent complete, 0 to 100; onFinished forces 100, which also makes the broadcast carry the
	 * item's list index.
	 */
	private int mProgress;
	
	private Context mContext;
	/**
	 * Worker of the current run; null before the first start and after onFinished. startDownload
	 * and stopDownload flag it to stop through this reference.
	 */
	private DownloadRunnable mRunnable;
	/**
	 * Random id used by every notification this item posts, so each new notice replaces or cancels
	 * the previous one.
	 */
	private int mNotificationId;
	private Notification mNotification;
	private NotificationManager mNotificationManager;	
	private String mFileName;
	private String mMimeType;
	private String mErrorMessage;
    /**
     * Bytes written so far; DownloadRunnable sends it as the start of its Range header to resume,
     * and it is stored in the table on stop and on finish.
     */
    private int downloadedSize;
    /**
     * Full file size in bytes; 0 means not yet known, in which case the runnable takes it from the
     * response's content length.
     */
    private int totalSize;
    private String downloadDate;
    private BrowserDBHelper mDownloadDBHelper;
    
    /**
     * Leaves every field at its default, mContext included; the methods that post notifications or
     * open the database use mContext and so need the other constructor.
     */
    public DownloadItem()
    {
    }

    public DownloadItem(Context context, String url)
    {
    	mContext = context;
    	mUrl = url;

    	mProgress = 0;
    	downloadedSize = 0;
    	totalSize = 0;
    	mRunnable = null;
    	mErrorMessage = null;
    	mIsFinished = false;
        mIsAborted = false;
        mIsDownloading = false;
        mIsFailed = false;
        
        Random r = new Random();
    	mNotificationId = r.nextInt();
    	mNotification = null;
    	mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }
    
    /**设置文件名*/
    public void setFileName()
    {
        mFileName = mUrl.substring(mUrl.lastIndexOf("/") + 1);
        if(!isValidFileName())        
        	getFileNameFromUrl();
    }
    
    /**利用http协议，从下载url中获取文件名*/
    private void getFileNameFromUrl()
    {
        URL myUrl;
        HttpURLConnection conn = null;
        try
        {
            // Makes a network request on the calling thread, sending the WebView cookie store's
            // cookies for this URL so a download behind a login gets the same answer.
            myUrl = new URL(mUrl);
            CookieManager cookieManager = CookieManager.getInstance();
            String urlCookie = cookieManager.getCookie(mUrl);
            conn = (HttpURLConnection) myUrl.openConnection();
            conn.setRequestProperty("Cookie",urlCookie);
            conn.connect();
            // Reading the response code makes sure the response headers have arrived before the
            // header is read.
            conn.getResponseCode();
            String headerField = conn.getHeaderField("content-disposition");
            // Without filename= in the header, or on any exception, mFileName keeps the name cut
            // from the URL.
            if (headerField != null && headerField.indexOf("filename=") != -1) 
            {
                String str =  "filename=";
                // Example: attachment; filename="a.zip"; size=9 puts start just after filename=
                // and end at the next semicolon, giving "a.zip" with its quotes, which are
                // stripped below.
                int start = headerField.indexOf(str) + str.length();
                int end = headerField.indexOf(";", start);
                if (end != -1)
                    mFileName = headerField.substring(start, end);
                else
                    mFileName = headerField.substring(start);
                // The header's bytes arrive decoded as ISO-8859-1; taking those bytes back and
                // decoding them as GBK recovers a Chinese name sent as raw GBK.
                mFileName = new String(mFileName.getBytes("ISO8859-1"),"GBK");
                mFileName = mFileName.replaceAll("\"", "");
                // Keeps only the part after the last slash or backslash, so ../../x.apk becomes
                // x.apk; a bare . or .. is then blanked.
                mFileName = mFileName.substring(Math.max(mFileName.lastIndexOf('/'), mFileName.lastIndexOf('\\')) + 1);
                if(mFileName.equals("..") || mFileName.equals("."))
                    mFileName = "";
            }
        } 
        catch (MalformedURLException e)
        {
            e.printStackTrace();
        } 
        catch (IOException e) 
        {
            e.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (conn != null)
                conn.disconnect();
        }
    }
    
    /**检查文件名是否具有合法性，如果不合法，则需用http方法重新获取相应文件名*/
    private boolean isValidFileName()
    {
        // Any one of these characters in the name makes it invalid at once.
        String inValidStr = "\\/:*?\"<>|";
        for(int i = 0;i < inValidStr.length();i++)
        {
            char curChar = inValidStr.charAt(i);
            if(mFileName.indexOf(curChar) != -1)
                return false;
        }
        // A name with none of them is valid only if it ends with one of the entries in
        // R.array.fileEndings.
        String[] fileEndings = mContext.getResources().getStringArray(R.array.fileEndings); 
        return checkEndsWithInStringArray(mFileName, fileEndings);
    }

    /**检查某将文字的ending是不是已知的格式，如果不是，则需要判断舍弃*/
    private boolean checkEndsWithInStringArray(String checkItsEnd,
            String[] fileEndings)
    {
        // Plain suffix test, and endsWith is case-sensitive, so a name ending in .APK does not
        // match an entry .apk.
        for(String aEnd:fileEndings)
        {
            if(checkItsEnd.endsWith(aEnd))
                return true;
        }
        return false;
    }
    
    /**开始下载时，将文件存入数据库*/
    public void addDownloadItemToDB()
    {
    	// Opens a helper for this call and closes it at the end; the row starts in state 0 with
    	// zero byte counts, the same state stopDownload writes for an unfinished item.
    	mDownloadDBHelper = new BrowserDBHelper(mContext);
        ContentValues values = new ContentValues();
        values.put(BrowserDBHelper.DownloadUrl, mUrl);
        values.put(BrowserDBHelper.FileName, mFileName);
        values.put(BrowserDBHelper.MimeType, mMimeType);
        values.put(BrowserDBHelper.DownloadState, 0);
        // The date string carries no year; it is also cached in downloadDate for getDownloadDate.
        SimpleDateFormat sdf = new SimpleDateFormat("MM月dd日", Locale.getDefault()); 
        String date = sdf.format(new Date()); 
        setDownloadDate(date);
        values.put(BrowserDBHelper.DownloadDate, date);
        values.put(BrowserDBHelper.TotalBytes, 0);
        values.put(BrowserDBHelper.CurrentBytes, 0);
        mDownloadDBHelper.insertDownloadItem(values);
        mDownloadDBHelper.close();
    }
    
    /**下面是一些重要的get、set方法******************************************************************************/
    public String getUrl()
    {
        return mUrl;
    }
    
    public String getFileName()
    {
        return mFileName;
    }
    
    public int getProgress()
    {
    	return this.mProgress;
    }

    public void setProgress(int progress)
    {
        mProgress = progress;
    }
    
    /**
     * Called by the runnable on any failure: stopDownload saves the byte counts, flags the worker
     * and cancels the notice, then the failure notice is posted under the same id. Because
     * stopDownload runs first, isAborted is also true afterwards.
     */
    public void setErrorMessage(String errorMessage)
    {
    	stopDownload();
    	mIsFailed = true;
    	mErrorMessage = errorMessage;
    	updateDownloadProgress();
    	updateNotificationOnFailure(errorMessage);
    }
    
    public String getErrorMessage()
    {
    	return mErrorMessage;
    }
    
    /**文件下载开始*/
    public void onStart()
    {
    	// Called by DownloadRunnable on the download thread before it connects.
    	createNotification();
    }
    
    /**文件下载结束*/
    public void onFinished()
    {
    	// Runs on the download thread once the byte count matches the total; state 1 marks the row
    	// complete, found by file name.
    	mProgress = 100;
    	mRunnable = null;
    	mIsFinished = true;
    	mIsDownloading = false;
    	
    	ContentValues values = new ContentValues();
        values.put(BrowserDBHelper.DownloadState, 1);
        values.put(BrowserDBHelper.TotalBytes, totalSize);
        values.put(BrowserDBHelper.CurrentBytes, downloadedSize);
        
        mDownloadDBHelper = new BrowserDBHelper(mContext);
        mDownloadDBHelper.updateDownloadItemByFileName(values, mFileName);
        mDownloadDBHelper.close();
    	
    	updateDownloadProgress();
    	// Posts the completion notice, then may launch the installer and unpack a guide-page
    	// archive, all still on the download thread.
    	updateNotificationOnEnd();
    	
    }

    /**文件下载中*/
    public void onProgress(int progress)
    {
    	// Called by the runnable at most about once a second with the whole percent.
    	mProgress = progress;
    	updateDownloadProgress();
    }
    
    
    /**将下载进度广播出去*/
    private void updateDownloadProgress()
    {
    	// Receivers of action.updateDownloadProgress get the percentage under progress; at 100
    	// they also get this item's position in DownloadListActivity.downloadingItems under index.
    	Intent intent = new Intent();
    	intent.setAction("action.updateDownloadProgress");
    	Bundle data = new Bundle();
    	data.putInt("progress", mProgress);
		if(mProgress == 100){
			int index = DownloadListActivity.downloadingItems.indexOf(this);
			data.putInt("index", index);
		}
		intent.putExtras(data);
		mContext.sendBroadcast(intent);
    }
    
    /**停止该下载任务*/
    public void stopDownload()
    {
    	// Saves state 0 with the current byte counts so a later start can resume from
    	// downloadedSize.
    	ContentValues values = new ContentValues();
        values.put(BrowserDBHelper.DownloadState, 0);
        values.put(BrowserDBHelper.TotalBytes, totalSize);
        values.put(BrowserDBHelper.CurrentBytes, downloadedSize);
        
        mDownloadDBHelper = new BrowserDBHelper(mContext);
        mDownloadDBHelper.updateDownloadItemByFileName(values, mFileName);
        mDownloadDBHelper.close();
    	
    	// The runnable sees the flag on its next loop pass and ends without calling onFinished or
    	// setErrorMessage; the partial file stays on disk.
    	if(mRunnable != null)
    		mRunnable.abort();
        mIsAborted = true;
        mIsDownloading = false;
        cancelNotification();
    }
    
    /**重新开始下载任务*/
    public void startDownload()
    {
    	// Flags any earlier worker to stop before a new one starts; the new worker resumes from
    	// downloadedSize.
    	if(mRunnable != null)
    		mRunnable.abort();
    	
    	mIsAborted = false;
    	mIsFailed = false;
    	mIsDownloading = true;

    	// Each start makes a fresh runnable, since an aborted one keeps its flag set.
    	mRunnable = new DownloadRunnable(this);
    	new Thread(mRunnable).start();
    }
    
    /**下载任务是否已完成*/
    public boolean isFinished()
    {
    	return mIsFinished;
    }
    
    /**下载任务是否被终止*/
    public boolean isAborted()
    {
        return mIsAborted;
    }

    /**下载任务是否失败*/
    public boolean isFailed()
    {
        return mIsFailed;
    }
    
    /**建立下载通知对象*/
    private void createNotification()
    {
    	// The ongoing flag keeps the notice in place while the file downloads; tapping it opens
    	// the download list.
    	mNotification = new Notification(R.anim.download_anim, mContext.getString(R.string.DownloadNotification_DownloadStart), System.currentTimeMillis());
    	mNotification.flags = Notification.FLAG_ONGOING_EVENT;
    	
    	Intent notificationIntent = new Intent(mContext.getApplicationContext(), DownloadListActivity.class);
    	notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	PendingIntent contentIntent = PendingIntent.getActivity(mContext.getApplicationContext(), 0, notificationIntent, 0);
    	
    	mNotification.setLatestEventInfo(mContext.getApplicationContext(), mContext.getString(R.string.DownloadNotification_DownloadInProgress), mFileName, contentIntent);
    	mNotificationManager.notify(mNotificationId, mNotification); 
    }
    
    /**文件下载失败时，更新下载通知*/
    private void updateNotificationOnFailure(String message)
    {	
    	// Cancels the old notice first; the new one reuses the id and disappears when tapped.
    	if(mNotification != null)
    	{
    		mNotificationManager.cancel(mNotificationId);
    	}

    	mNotification = new Notification(R.drawable.stat_sys_download, message, System.currentTimeMillis());
    	mNotification.flags |= Notification.FLAG_AUTO_CANCEL;

    	Intent notificationIntent = new Intent(mContext.getApplicationContext(), DownloadListActivity.class);
    	PendingIntent contentIntent = PendingIntent.getActivity(mContext.getApplicationContext(), 0, notificationIntent, 0);

    	mNotification.setLatestEventInfo(mContext.getApplicationContext(), mFileName, message, contentIntent);
    	mNotificationManager.notify(mNotificationId, mNotification);
    }
    
    /**文件下载完成/取消时，更新下载通知*/
    private void updateNotificationOnEnd()
    {	    	
    	if(mNotification != null)
    	{
    		mNotificationManager.cancel(mNotificationId);
    	}
    	
    	String message;
    	
    	if(mIsAborted)
    	{
    		message = mContext.getString(R.string.DownloadNotification_DownloadCanceled);
    	}
    	else
    	{	    		
    		message = mContext.getString(R.string.DownloadNotification_DownloadComplete);
    	}
    	
    	mNotification = new Notification(R.drawable.stat_sys_download, message, System.currentTimeMillis());
    	mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
    	
    	Intent notificationIntent = new Intent(mContext.getApplicationContext(), DownloadListActivity.class);
    	PendingIntent contentIntent = PendingIntent.getActivity(mContext.getApplicationContext(), 0, notificationIntent, 0);
    	
    	mNotification.setLatestEventInfo(mContext.getApplicationContext(), mFileName, message, contentIntent);    	
    	mNotificationManager.notify(mNotificationId, mNotification);	    	
    	
    	// mMimeType must be set before this point, since equalsIgnoreCase is called on it. The APK
    	// is opened from the same EsionDownload folder DownloadRunnable writes to, and NEW_TASK
    	// lets a non-activity context start the installer.
    	if(mMimeType.equalsIgnoreCase("application/vnd.android.package-archive"))
    	{
    		String downloadSubPath = "/EsionDownload/" + mFileName;
        	String fileName = Environment.getExternalStorageDirectory() + downloadSubPath;
        	Intent intent = new Intent(Intent.ACTION_VIEW);
        	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
        	intent.setDataAndType(Uri.fromFile(new File(fileName)), mMimeType);
        	mContext.startActivity(intent);
    	}
    	
		// Runs for every completed download; unZip does nothing unless the URL is in the
		// guide-page table.
		unZip();
    }
    
    public boolean isDownloading()
    {
        return mIsDownloading;
    }
    
    public void setIsFinished(boolean isFinished)
    {
    	mIsFinished = isFinished;
    }
    
    /**
     * Does nothing until a notice has been created by onStart or by a failure.
     */
    public void cancelNotification()
    {
    	if(mNotification != null)
    	{
    		mNotificationManager.cancel(mNotificationId);
    	}
    }
    
    public void setDownloadDate(String date)
    {
    	downloadDate = date;
    }
    
    public String getDownloadDate()
    {
    	return downloadDate;
    }
    
    public void setFileName(String fileName)
    {
    	mFileName = fileName;
    }
    
    public void setMimeType(String mimetype)
    {
    	mMimeType = mimetype;
    }
    
    public String getMimeType()
    {
    	return mMimeType;
    }
    
    public int getDownloadedSize()
    {
    	return downloadedSize;
    }
    
    public void setDownloadedSize(int downloaded)
    {
    	downloadedSize = downloaded;
    }
    
    public void setTotalSize(int size)
    {
    	totalSize = size;
    }
    
    public int getTotalSize()
    {
    	return totalSize;
    }
    
    public Context getContext()
    {
    	return mContext;
    }
    
    /**
     * For a URL found in the guide-page table, unpacks the file at Global.DLPATH plus the file
     * name once for each type stored for it, into GUIDEPAGEPATH plus that type; a failure for one
     * type shows a toast and moves on to the next.
     */
    public void unZip(){
    	GuidePageDBHelper guidePageDBHelper = new GuidePageDBHelper(mContext);
    	if(guidePageDBHelper.has("url",mUrl)){
    		String[] types = guidePageDBHelper.getTypeByUrl(mUrl);
    		for(int i = 0;i < types.length;i++){
    			File fileDir = new File(Global.GUIDEPAGEPATH + types[i]);
    			if (!fileDir.exists()) {
					fileDir.mkdirs();
				}
    			String zipFilePath = Global.DLPATH + mFileName;
    			String outPath = fileDir.getPath();
    			try {
					DownloadItem.unZip(zipFilePath,outPath);
				} catch (Exception e) {
					Toast.makeText(mContext, "解压失败\n" + e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
    		}
    	}
    	guidePageDBHelper.close();
    }
    
	/**
	 * Walks the entries in archive order; for each file entry, read returns -1 at the end of that
	 * entry rather than of the whole archive, so the inner loop copies exactly one entry in 1 KB
	 * chunks.
	 */
	public static void unZip(String zipFilePath, String outPath) throws Exception
	{
		ZipInputStream inZip = new ZipInputStream(new FileInputStream(
				zipFilePath));

		ZipEntry zipEntry;
		String szName = "";
		
		while((zipEntry = inZip.getNextEntry()) != null)
		{
			szName = zipEntry.getName();

			Log.v("痴",szName);
			
			if(zipEntry.isDirectory())
			{
				// strip the trailing slash of the directory entry
				szName = szName.substring(0, szName.length() - 1);
				File folder = new File(outPath + File.separator + szName);
				// skip entries that would land outside the output directory
				if(!isInsideDirectory(folder, outPath))
					continue;
				folder.mkdirs();
			}
			else
			{

				File file = new File(outPath + File.separator + szName);
				// skip entries that would land outside the output directory
				if(!isInsideDirectory(file, outPath))
					continue;
				// an archive need not hold an entry for each subfolder of its files
				file.getParentFile().mkdirs();
				file.createNewFile();
				// get the output stream of the file
				FileOutputStream out = new FileOutputStream(file);
				int len;
				byte[] buffer = new byte[1024];
				// read (len) bytes into buffer
				while((len = inZip.read(buffer)) != -1)
				{
					// write (len) byte from buffer at the position 0
					out.write(buffer, 0, len);
					out.flush();
				}
				out.close();
			}
		}
		inZip.close();
	}

	/**
	 * Compares canonical paths, so . and .. segments and symbolic links are resolved first; the
	 * appended separator stops a sibling such as /out2/x passing for /out. Example: outPath /out
	 * with entry ../etc/x resolves to /etc/x and fails.
	 */
	private static boolean isInsideDirectory(File file, String dirPath) throws IOException
	{
		String dir = new File(dirPath).getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(dir);
	}
}
