/*
 * Shows the browser's downloads as a two-group expandable list: group 0 holds the downloads in
 * progress and group 1 the finished ones. Each time the screen starts, getData rebuilds both lists
 * from the database and the static in-progress list. The screen then listens for
 * "action.updateDownloadProgress" broadcasts until it stops. Taps pause, resume or open an entry;
 * long presses open a small popup menu whose actions delete or rename entries. Deleting or
 * renaming acts on the downloaded file under Global.DLPATH and on its database row together, both
 * matched by file name, and then refreshes the adapter.
 */
package lorvilix.esion.browser;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import lorvilix.esion.browser.components.DownloadItem;
import lorvilix.esion.core.Base;
import lorvilix.esion.core.Global;
import lorvilix.esion.helper.BrowserDBHelper;

import com.ixretro.esionhd.R;

import java.io.File;
import java.text.DecimalFormat;
import java.util.LinkedList;
import java.util.List;

public class DownloadListActivity extends Base {

	ExpandableListView expandableListView;
	List<LinkedList<DownloadItem>> downloadItems;
	MyExpandableListAdapter expandableListAdapter;
	/**
	 * Static, so it is shared by every instance of this screen and outlives it; getData prunes
	 * finished entries from it rather than rebuilding it.
	 */
	public static LinkedList<DownloadItem> downloadingItems = new LinkedList<DownloadItem>();
	LinkedList<DownloadItem> downloadedItems;

	int count = 0;
	Button btnBack, btnClear;
	BroadcastReceiver mBroadcastReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_downloadlist);
		init();
	}
	/**
	 * Data is reloaded and the receiver registered here, not in onCreate, so every return to the
	 * screen shows fresh state; onStop unregisters the same receiver.
	 */
	@Override
	protected void onStart() {

		super.onStart();
		getData();
		expandableListAdapter.notifyDataSetChanged();

		// Opens the in-progress group when it has entries; otherwise it opens the finished group,
		// and only when that one has entries.
		if (downloadingItems.size() != 0) {
			expandableListView.expandGroup(0);
		} else if (downloadedItems.size() != 0) {
			expandableListView.expandGroup(1);
		}

		// The receiver is created once and reused, so onStop can unregister the same object that
		// was registered here.
		if (mBroadcastReceiver == null) {
			mBroadcastReceiver = new DownloadBroadcast();
		}
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("action.updateDownloadProgress");
		// 注册广播
		registerReceiver(mBroadcastReceiver, myIntentFilter);
	}

	/**
	 * Order matters: views are found first, then downloadedItems and the adapter are created, and
	 * only then does setViews attach the adapter. The adapter reads downloadedItems, so the list
	 * must exist before the first layout pass. getData fills it later, in onStart.
	 */
	private void init() {

		findViews();
		// init data
		String[] groupNames = getResources().getStringArray(R.array.group_names);

		downloadedItems = new LinkedList<DownloadItem>();
		expandableListAdapter = new MyExpandableListAdapter(
				DownloadListActivity.this, groupNames);

		setViews();
	}

	/**
	 * Rebuilds the finished list from the database every time. It adds rows to the in-progress
	 * list only when the list's size differs from the database's in-progress row count, so the
	 * existing task objects survive repeated visits.
	 */
	private void getData() {

		// Finished tasks leave the shared list first; i is stepped back after each removal so the
		// element that shifts into slot i is not skipped.
		for (int i = 0; i < downloadingItems.size(); i++) {
			DownloadItem downloadingItem = downloadingItems.get(i);
			if (downloadingItem.isFinished()) {
				downloadingItems.remove(i);
				i--;
			}
		}

		downloadedItems.clear();
		BrowserDBHelper mDownloadDBHelper = new BrowserDBHelper(this);
		Cursor cursor = mDownloadDBHelper.selectDownloadedItem();
		if (cursor.moveToFirst()) {

			do {
				String downloadUrl;
				String downloadDate, fileName, mimetype;
				int totalBytes, currentBytes;

				int index = cursor.getColumnIndex(BrowserDBHelper.DownloadUrl);
				downloadUrl = cursor.getString(index);
				index = cursor.getColumnIndex(BrowserDBHelper.DownloadState);

				index = cursor.getColumnIndex(BrowserDBHelper.DownloadDate);
				downloadDate = cursor.getString(index);
				index = cursor.getColumnIndex(BrowserDBHelper.FileName);
				fileName = cursor.getString(index);
				index = cursor.getColumnIndex(BrowserDBHelper.MimeType);
				mimetype = cursor.getString(index);
				index = cursor.getColumnIndex(BrowserDBHelper.TotalBytes);
				totalBytes = cursor.getInt(index);
				index = cursor.getColumnIndex(BrowserDBHelper.CurrentBytes);
				currentBytes = cursor.getInt(index);

				// Rows from the finished query are always marked finished; their progress is never
				// set, because the finished group does not show a progress bar.
				DownloadItem downloadItem = new DownloadItem(
						DownloadListActivity.this, downloadUrl);
				downloadItem.setIsFinished(true);
				downloadedItems.add(downloadItem);
				downloadItem.setFileName(fileName);
				downloadItem.setMimeType(mimetype);
				downloadItem.setDownloadDate(downloadDate);
				downloadItem.setDownloadedSize(currentBytes);
				downloadItem.setTotalSize(totalBytes);
			} while (cursor.moveToNext());

		}
		cursor.close();

		cursor = mDownloadDBHelper.selectDownloadindItem();
		// Example: two tasks in memory and two in-progress rows in the database skip the reload,
		// while three rows against two tasks re-read every row and add only the missing ones.
		if (downloadingItems.size() != cursor.getCount()) {

			if (cursor.moveToFirst()) {
				do {
					String downloadUrl;
					String downloadDate, fileName, mimetype;
					int index = cursor.getColumnIndex(BrowserDBHelper.DownloadUrl);
					downloadUrl = cursor.getString(index);
					index = cursor.getColumnIndex(BrowserDBHelper.DownloadState);

					index = cursor.getColumnIndex(BrowserDBHelper.DownloadDate);
					downloadDate = cursor.getString(index);
					index = cursor.getColumnIndex(BrowserDBHelper.FileName);
					fileName = cursor.getString(index);
					index = cursor.getColumnIndex(BrowserDBHelper.MimeType);
					mimetype = cursor.getString(index);

					DownloadItem downloadItem = new DownloadItem(
							DownloadListActivity.this, downloadUrl);

					// A row becomes a new task only if the freshly built item reports it is not
					// downloading and no task with the same file name is already listed; this
					// keeps a file name from appearing twice.
					if (!downloadItem.isDownloading()
							&& !inDownloadinglist(fileName)) {
						downloadingItems.add(downloadItem);
						downloadItem.setFileName(fileName);
						downloadItem.setMimeType(mimetype);
						downloadItem.setDownloadDate(downloadDate);

						int currentBytes, totalBytes;
						index = cursor.getColumnIndex(BrowserDBHelper.TotalBytes);
						totalBytes = cursor.getInt(index);
						index = cursor
								.getColumnIndex(BrowserDBHelper.CurrentBytes);
						currentBytes = cursor.getInt(index);
						downloadItem.setDownloadedSize(currentBytes);
						downloadItem.setTotalSize(totalBytes);
						if (totalBytes != 0) {// 防止被0除
							// The multiplication is done in long, so large files do not overflow
							// int. Example: 512 of 2048 bytes gives 512*100/2048 = 25, which is
							// stored as 25 percent.
							int progress = (int) (currentBytes * 100L / totalBytes);
							downloadItem.setProgress(progress);
						}
					}
				} while (cursor.moveToNext());
			}
		}
		cursor.close();
		mDownloadDBHelper.close();
	}

	/**
	 * Matches by exact, case-sensitive file name and stops at the first hit; an empty list returns
	 * false.
	 */
	private boolean inDownloadinglist(String fileName) {
		boolean in = false;
		for (int i = 0; i < downloadingItems.size(); i++) {
			DownloadItem downloadingItem = downloadingItems.get(i);
			String name = downloadingItem.getFileName();

			if (name.equals(fileName)) {
				in = true;
				break;
			}
		}
		return in;
	}

	private void findViews() {

		expandableListView = (ExpandableListView) findViewById(R.id.expandableListView);
		btnClear = (Button) findViewById(R.id.btn_clear);
		btnBack = (Button) findViewById(R.id.btn_back);
	}

	private void setViews() {

		expandableListView.setAdapter(expandableListAdapter);

		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				DownloadListActivity.this.finish();
			}
		});

		// Clearing asks first. The confirming OK label sits in the negative-button slot and Cancel
		// in the positive slot, so only the negative button runs clearAll.
		btnClear.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				AlertDialog.Builder builder = new AlertDialog.Builder(
						DownloadListActivity.this);
				builder.setTitle("清空下载文件");
				builder.setMessage("是否清空所有下载文件");
				builder.setNegativeButton(R.string.ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {

								clearAll();
							}
						});
				builder.setPositiveButton(R.string.cancel, null);
				builder.create().show();
			}
		});
	}

	/**
	 * Opens the file in whatever app handles its MIME type. A null path or a path that is not a
	 * regular file only shows a message. Any exception thrown while starting the viewer, such as
	 * having no matching app, is caught and turned into the install-an-app message.
	 */
	private void openFile(File currentPath, String mimetype) {

		if (currentPath == null || !currentPath.isFile()) {
			showMessage("对不起，这不是文件！");
		} else {
			/* 以下是用Android应用浏览本机的一些资源 */
			try {

				Intent intent = new Intent();
				/* 设置intent的Action属性 */
				intent.setAction(Intent.ACTION_VIEW);
				Uri uri = Uri.fromFile(currentPath);
				intent.setDataAndType(uri, mimetype);
				// The new-task flag lets the viewer start in its own task.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			} catch (Exception e) {
				showMessage("无法打开，请安装相应的软件！");
			}
		}
	}

	/**
	 * The target's name comes from the item_name text of the pressed row, not from the list data.
	 * In group 0 every menu item leads to the delete-task dialog. In group 1, item id 0 deletes
	 * and id 1 renames; any other id does nothing here.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		ExpandableListView.ExpandableListContextMenuInfo menuInfo = (ExpandableListView.ExpandableListContextMenuInfo) item
				.getMenuInfo();

		int groupPos = ExpandableListView
				.getPackedPositionGroup(menuInfo.packedPosition);
		TextView tvName = ((TextView) menuInfo.targetView
				.findViewById(R.id.item_name));
		final String fileName = tvName.getText().toString();
		final int childPos = ExpandableListView
				.getPackedPositionChild(menuInfo.packedPosition);

		if (groupPos == 0) {
			showDeleteDownloadingDialog(fileName, childPos);
		}

		else {
			switch (item.getItemId()) {
			case 0: {
				showDeleteDownloadedDialog(fileName, childPos);
				break;
			}
			case 1: {
				showRenameDialog(fileName, childPos);
				break;
			}
			default:
				break;
			}
		}
		return super.onContextItemSelected(item);
	}

	private void showRenameDialog(final String fileName, final int childPos) {

		// The item is taken now: a download ending meanwhile puts a new item at the list's front.
		final DownloadItem downloadedItem = downloadedItems.get(childPos);
		final AlertDialog.Builder reNameBuilder = new AlertDialog.Builder(
				DownloadListActivity.this);
		final EditText etName = new EditText(DownloadListActivity.this);
		etName.setSingleLine();
		etName.setText(fileName);
		reNameBuilder.setTitle(R.string.rename).setView(etName);
		reNameBuilder.setNegativeButton(R.string.ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The old file is looked up under Global.DLPATH, and the new path stays in
						// the same directory, so a rename never moves the file elsewhere.
						File oldFile = new File(Global.DLPATH, fileName);

						String newFileName = etName.getText().toString();
						File newPath = new File(oldFile.getParent(),
								newFileName);
						// An existing target name or a failed rename aborts the rename with a toast
						// and leaves the file, the item and the database as they were.
						if (newPath.exists() || !oldFile.renameTo(newPath)) {
							Toast toast = Toast.makeText(
									DownloadListActivity.this, "重命名失败",
									Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();

							dialog.dismiss();
						} else {
							// The item, the database row (matched by the old name) and the list
							// are updated only after the file itself has been renamed, so all
							// three stay in step with the disk.
							downloadedItem.setFileName(newFileName);
							// update database
							BrowserDBHelper mDownloadDBHelper = new BrowserDBHelper(
									DownloadListActivity.this);
							ContentValues values = new ContentValues();
							values.put(BrowserDBHelper.FileName, newFileName);
							mDownloadDBHelper.updateDownloadItemByFileName(
									values, fileName);
							mDownloadDBHelper.close();
							expandableListAdapter.notifyDataSetChanged();
							dialog.dismiss();
						}

					}
				});
		reNameBuilder.setPositiveButton(R.string.cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						dialog.dismiss();
					}
				});
		reNameBuilder.create().show();

	}

	/**
	 * Confirming deletes the database row and the file by name, then removes the exact item object
	 * taken above rather than whatever now sits at childPos.
	 */
	private void showDeleteDownloadedDialog(final String fileName,
			final int childPos) {

		// The item is taken now: a download ending meanwhile puts a new item at the list's front.
		final DownloadItem downloadedItem = downloadedItems.get(childPos);
		AlertDialog.Builder delBuilder = new AlertDialog.Builder(
				DownloadListActivity.this);
		delBuilder.setTitle(R.string.deletefile);
		delBuilder.setMessage(fileName);
		delBuilder.setPositiveButton(R.string.cancel, null);
		delBuilder.setNegativeButton(R.string.ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						deleteRecordAndFile(fileName);
						downloadedItems.remove(downloadedItem);
						expandableListAdapter.notifyDataSetChanged();
						dialog.dismiss();
					}
				});
		delBuilder.create().show();
	}

	private void showDeleteDownloadingDialog(final String fileName,
			final int childPos) {

		// The task is taken now: a download ending meanwhile leaves the list and shifts the others.
		final DownloadItem downloadingItem = downloadingItems.get(childPos);
		AlertDialog.Builder delBuilder = new AlertDialog.Builder(
				DownloadListActivity.this);
		delBuilder.setTitle(R.string.deletetask);
		delBuilder.setMessage(fileName);
		delBuilder.setPositiveButton(R.string.cancel, null);
		delBuilder.setNegativeButton(R.string.ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						deleteRecordAndFile(fileName);
						// An active download is stopped before the entry leaves the list.
						if (downloadingItem.isDownloading()) {
							downloadingItem.stopDownload();
						}
						downloadingItems.remove(downloadingItem);
						expandableListAdapter.notifyDataSetChanged();
						dialog.dismiss();
					}
				});
		delBuilder.create().show();
	}

	/**
	 * Removes the database row for this name and the file of the same name under Global.DLPATH. It
	 * then broadcasts "action.updateFileList" so any file list listening for that action can
	 * refresh; the delete's result is not checked.
	 */
	private void deleteRecordAndFile(final String fileName) {

		BrowserDBHelper mDownloadDBHelper = new BrowserDBHelper(
				DownloadListActivity.this);
		mDownloadDBHelper.deleteDownloadItem(fileName);
		mDownloadDBHelper.close();
		File file = new File(Global.DLPATH, fileName);
		if (file != null) {
			file.delete();
			Intent intent = new Intent();
			intent.setAction("action.updateFileList");
			sendBroadcast(intent);
		}
	}

	/**
	 * Divides by 1024 recursively, raising the unit index each time, until the value is below
	 * 1024; then it formats with at most one decimal. Example: 1536 gives 1.5 at index 1, which is
	 * "1.5KB"; 500 gives "500Bytes".
	 */
	private String getFileLength(double length, int i) {

		String result = null;
		if (length < 1024) {
			DecimalFormat df = new DecimalFormat(".#");
			result = df.format(length) + getUnit(i);
		} else {
			result = getFileLength((length / 1024), i + 1);
		}
		return result;
	}

	/**
	 * Maps the recursion depth from getFileLength to a unit name, from 0 for Bytes up to 4 for TB.
	 */
	private String getUnit(int i) {

		String unit = null;
		switch (i) {
		case 0:
			unit = "Bytes";
			break;
		case 1:
			unit = "KB";
			break;
		case 2:
			unit = "MB";
			break;
		case 3:
			unit = "GB";
			break;
		case 4:
			unit = "TB";
			break;
		default:
			break;
		}
		return unit;
	}

	/**
	 * The first category whose suffix list matches decides the icon, so the order of the checks
	 * matters when a suffix appears in more than one array. Inside the compressed category, ".apk"
	 * gets its own icon. Names matching no list get the unknown icon.
	 */
	private Drawable getCurrentIcon(String fileName) {

		Drawable currentIcon;
		if (checkEndsWithInStringArray(fileName,
				getResources().getStringArray(R.array.fileEndingWebText))) {
			currentIcon = getResources().getDrawable(R.drawable.ic_web);
		} else if (checkEndsWithInStringArray(fileName, getResources()
				.getStringArray(R.array.fileEndingText))) {
			currentIcon = getResources().getDrawable(R.drawable.ic_text);
		} else if (checkEndsWithInStringArray(fileName, getResources()
				.getStringArray(R.array.fileEndingImage))) {
			currentIcon = getResources().getDrawable(R.drawable.ic_image);
		} else if (checkEndsWithInStringArray(fileName, getResources()
				.getStringArray(R.array.fileEndingAudio))) {
			currentIcon = getResources().getDrawable(R.drawable.ic_audio);
		} else if (checkEndsWithInStringArray(fileName, getResources()
				.getStringArray(R.array.fileEndingVideo))) {
			currentIcon = getResources().getDrawable(R.drawable.ic_video);
		} else if (checkEndsWithInStringArray(fileName, getResources()
				.getStringArray(R.array.fileEndingCompress))) {
			if (fileName.endsWith(".apk")) {
				currentIcon = getResources().getDrawable(R.drawable.ic_apk);
			} else {
				currentIcon = getResources().getDrawable(R.drawable.ic_compress);
			}
		} else {
			currentIcon = getResources().getDrawable(R.drawable.ic_unknow);
		}
		return currentIcon;
	}

	// function that can check fileName With fileEndings
	private boolean checkEndsWithInStringArray(String checkItsEnd,
			String[] fileEndings) {

		// String.endsWith is case-sensitive, so a suffix only matches in the exact case stored in
		// the resource array. An empty array returns false.
		boolean end = false;
		for (String aEnd : fileEndings) {
			if (checkItsEnd.endsWith(aEnd)) {
				end = true;
				break;
			}
		}
		return end;
	}

	/**
	 * Reads the activity's two lists directly instead of keeping its own copy, so every change to
	 * them must be followed by notifyDataSetChanged.
	 */
	private class MyExpandableListAdapter extends BaseExpandableListAdapter {

		Context context;
		String[] groupNames;

		public MyExpandableListAdapter(Context context, String[] groupNames) {

			super();
			this.context = context;
			this.groupNames = groupNames;
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {

			// A null observer is ignored rather than passed on to the base class.
			if (observer != null) {
				super.unregisterDataSetObserver(observer);
			}
		}

		@Override
		public int getGroupCount() {

			return groupNames.length;
		}

		@Override
		public int getChildrenCount(int groupPosition) {

			// An empty group still reports one child, so getChildView can show the "no items"
			// placeholder row under its header.
			int count = 1;
			if (groupPosition == 0) {
				if (downloadingItems.size() != 0) {
					count = downloadingItems.size();
				}
			} else {
				if (downloadedItems.size() != 0) {
					count = downloadedItems.size();
				}
			}
			return count;
		}

		@Override
		public Object getGroup(int groupPosition) {

			return null;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {

			return null;
		}

		@Override
		public long getGroupId(int groupPosition) {

			return 0;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {

			return 0;
		}

		@Override
		public boolean hasStableIds() {

			return true;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {

			if (convertView == null)
				convertView = LayoutInflater.from(context).inflate(
						R.layout.item_dl_group, null);
			TextView tvName = (TextView) convertView
					.findViewById(R.id.item_name);

			// The header uses the real list size, so it shows "(0)" even while the single
			// placeholder row is listed.
			int childCount;
			if (groupPosition == 0) {
				childCount = downloadingItems.size();
			} else {
				childCount = downloadedItems.size();
			}

			tvName.setText(groupNames[groupPosition] + "(" + childCount + ")");
			ImageView ivIndicator = (ImageView) convertView
					.findViewById(R.id.item_icon);
			if (isExpanded) {
				ivIndicator.setImageResource(R.drawable.arrow_down);
			} else {
				ivIndicator.setImageResource(R.drawable.arrow_right);
			}
			return convertView;
		}

		@Override
		public View getChildView(final int groupPosition,
				final int childPosition, boolean isLastChild, View convertView,
				ViewGroup parent) {

			// A new row view is inflated on every call, so no state carries over between rows. For
			// each group, an empty list yields the placeholder layout, and childPosition is used
			// only when its list has entries.
			View view = null;
			if (groupPosition == 0) {
				if (downloadingItems.size() == 0) {
					view = LayoutInflater.from(context).inflate(
							R.layout.item_dl_no, null);
				} else {
					final DownloadItem downloadItem = downloadingItems
							.get(childPosition);

					view = LayoutInflater.from(context).inflate(
							R.layout.item_dl_child, null);
					TextView tvName = (TextView) view
							.findViewById(R.id.item_name);

					final String fileName = downloadItem.getFileName();
					tvName.setText(downloadItem.getFileName());
					TextView tvProgress = ((TextView) view
							.findViewById(R.id.item_txt));
					ImageView imageView = ((ImageView) view
							.findViewById(R.id.item_img));
					TextView tvState = (TextView) view
							.findViewById(R.id.item_state);
					ProgressBar progressBar = (ProgressBar) view
							.findViewById(R.id.item_pb);

					// The state text, icon and progress drawable follow the task's flags:
					// downloading first, then failed, and any other state is shown as paused.
					if (downloadItem.isDownloading()) {

						tvState.setText("正在下载");
						imageView.setImageResource(R.drawable.dl_start);
						Drawable d = context
								.getResources()
								.getDrawable(
										R.drawable.dl_progressbar_horizontal_downloading);
						progressBar.setProgressDrawable(d);

					} else if (downloadItem.isFailed()) {
						tvState.setText("下载失败");
						imageView.setImageResource(R.drawable.dl_failed);
						Drawable d = context
								.getResources()
								.getDrawable(
										R.drawable.dl_progressbar_horizontal_downloading_failed);
						progressBar.setProgressDrawable(d);
					}

					// 下载暂停
					else {
						tvState.setText("下载已停止");
						imageView.setImageResource(R.drawable.dl_pause);
						Drawable d = context
								.getResources()
								.getDrawable(
										R.drawable.dl_progressbar_horizontal_downloading_pause);
						progressBar.setProgressDrawable(d);
					}

					int progress = downloadItem.getProgress();
					progressBar.setProgress(progress);
					tvProgress.setText(Integer.toString(progress) + "%");
					TextView tvSize = ((TextView) view
							.findViewById(R.id.item_size));
					// Shows the bytes received over the total, each scaled by getFileLength, for
					// example "1.5KB/3.0MB".
					String size = getFileLength(
							downloadItem.getDownloadedSize(), 0) + "/"
							+ getFileLength(downloadItem.getTotalSize(), 0);
					tvSize.setText(size);
					view.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							// A tap toggles the task: a running download stops, and a stopped one
							// restarts unless it has already finished. The list is refreshed
							// either way so the new state is drawn.
							if (downloadItem.isDownloading()) {
								downloadItem.stopDownload();
								expandableListAdapter.notifyDataSetChanged();
							} else {
								if (!downloadItem.isFinished()) {
									downloadItem.startDownload();
								}
								expandableListAdapter.notifyDataSetChanged();
							}
						}
					});

					view.setOnLongClickListener(new View.OnLongClickListener() {

						@Override
						public boolean onLongClick(View v) {
							showDownloadingPop(v, childPosition, fileName);
							// Returning false leaves the long press unconsumed, so the framework
							// goes on with its own long-press handling after the popup opens.
							return false;
						}
					});
				}
			} else {
				if (downloadedItems.size() == 0) {
					view = LayoutInflater.from(context).inflate(
							R.layout.item_dl_no, null);
				} else {
					final DownloadItem downloadItem = downloadedItems
							.get(childPosition);

					view = LayoutInflater.from(context).inflate(
							R.layout.item_dl_child, null);
					ImageView imageView = (ImageView) view
							.findViewById(R.id.item_img);
					imageView.setImageDrawable(getCurrentIcon(downloadItem
							.getFileName()));

					TextView textView = (TextView) view
							.findViewById(R.id.item_name);
					final String fileName = downloadItem.getFileName();
					textView.setText(fileName);

					ProgressBar progressBar = (ProgressBar) view
							.findViewById(R.id.item_pb);
					// Finished rows hide the progress bar and the info layout, and reuse item_txt
					// to show the total size.
					progressBar.setVisibility(View.GONE);

					LinearLayout laytime = (LinearLayout) view
							.findViewById(R.id.layout_info);
					laytime.setVisibility(View.GONE);

					TextView tvSize = (TextView) view
							.findViewById(R.id.item_txt);
					tvSize.setText(getFileLength(downloadItem.getTotalSize(), 0));

					view.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							// 删除下载的通知
							downloadItem.cancelNotification();
							// 打开文件
							File file = new File(Global.DLPATH, fileName);
							String mimetype = downloadItem.getMimeType();
							openFile(file, mimetype);
						}
					});

					view.setOnLongClickListener(new View.OnLongClickListener() {

						@Override
						public boolean onLongClick(View v) {

							showDownloadedPop(v, childPosition, fileName);
							return false;
						}
					});
				}
			}
			return view;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {

			return true;
		}
	}

	/**
	 * Matches the registration in onStart, so broadcasts stop arriving while the screen is not
	 * visible.
	 */
	@Override
	protected void onStop() {

		super.onStop();
		if (mBroadcastReceiver != null) {
			unregisterReceiver(mBroadcastReceiver);
		}
	}

	/**
	 * Every in-progress task is stopped before its file is deleted, then both lists are emptied in
	 * memory. Database rows and files are removed by file name; the results of the file deletes
	 * are not checked.
	 */
	private void clearAll() {

		BrowserDBHelper mDownloadDBHelper = new BrowserDBHelper(this);
		for (int i = 0; i < downloadingItems.size(); i++) {
			DownloadItem downloadingItem = downloadingItems.get(i);
			String fileName = downloadingItem.getFileName();
			mDownloadDBHelper.deleteDownloadItem(fileName);

			if (downloadingItem.isDownloading()) {
				downloadingItem.stopDownload();
			}
			File file = new File(Global.DLPATH, fileName);
			if (file != null) {
				file.delete();
			}
		}
		for (int i = 0; i < downloadedItems.size(); i++) {
			DownloadItem downloadedItem = downloadedItems.get(i);
			String fileName = downloadedItem.getFileName();
			mDownloadDBHelper.deleteDownloadItem(fileName);

			File file = new File(Global.DLPATH, fileName);
			if (file != null) {
				file.delete();
			}
		}
		mDownloadDBHelper.close();

		downloadingItems.clear();
		downloadedItems.clear();
		expandableListAdapter.notifyDataSetChanged();
	}

	/**
	 * A broadcast with no extras triggers a full reload through getData. With extras, only
	 * progress 100 acts: the task at "index" moves from the in-progress list to the front of the
	 * finished list, and the finished group is expanded. Any other progress value only redraws the
	 * list.
	 */
	class DownloadBroadcast extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			Bundle data = intent.getExtras();
			if (data != null) {
				int progress = data.getInt("progress");
				if (progress == 100) {
					int index = data.getInt("index");
					try {
						DownloadItem downloadItem = downloadingItems.get(index);
						downloadingItems.remove(index);
						downloadedItems.addFirst(downloadItem);
						expandableListView.expandGroup(1);
					} catch (Exception e) {
					}
				}
			} else {
				getData();
			}
			expandableListAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * A touch-down left or right of the list, less than 20 pixels below its top, or below the back
	 * button's bottom edge closes the screen. Every event still goes to the base handler.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (event.getAction() == MotionEvent.ACTION_DOWN) {

			int x = (int) event.getX();
			int y = (int) event.getY();
			if (x < expandableListView.getLeft()
					|| x > expandableListView.getRight()
					|| y < expandableListView.getTop() + 20
					|| y > btnBack.getBottom()) {
				finish();
			}
		}
		return super.onTouchEvent(event);
	}

	private void showDownloadingPop(View v, final int position,
			final String fileName) {

		// 一个自定义的布局，作为显示的内容
		View contentView = getLayoutInflater()
				.inflate(R.layout.pop_file, null);
		// 创建PopupWindow对象，指定宽度和高度
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// The size is given in density-independent units and scaled to pixels. Example: at density
		// 2.0 this popup is 240 by 100 pixels.
		final PopupWindow popupWindow = new PopupWindow(contentView,
				(int) (120 * dm.density), (int) (50 * dm.density));

		// Setting a background together with focusable lets the popup close on an outside touch or
		// on Back.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		// 设置可以获得焦点
		popupWindow.setFocusable(true);

		TextView fileDelete = (TextView) contentView
				.findViewById(R.id.file_delete);
		TextView fileRename = (TextView) contentView
				.findViewById(R.id.file_rename);
		// Only the delete action is offered for a task in progress; rename and info are hidden.
		fileRename.setVisibility(View.GONE);
		TextView fileInfo = (TextView) contentView.findViewById(R.id.file_info);
		fileInfo.setVisibility(View.GONE);
		fileDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				popupWindow.dismiss();
				showDeleteDownloadingDialog(fileName, position);
			}
		});
		// getWidth()和getHeight()都需要在onCreate方法执行完毕后才动
		popupWindow.showAsDropDown(v, (v.getWidth() / 2), -v.getHeight() / 2);
	}

	/**
	 * Offers delete and rename for a finished download, which is why this popup is twice as tall
	 * as the one for in-progress tasks. Both actions dismiss the popup first and then open the
	 * matching confirmation dialog with the row's position and name.
	 */
	private void showDownloadedPop(View v, final int position,
			final String fileName) {

		// 一个自定义的布局，作为显示的内容
		View contentView = getLayoutInflater().inflate(R.layout.pop_file, null);
		// 创建PopupWindow对象，指定宽度和高度
		DisplayMetrics dm = getResources().getDisplayMetrics();
		final PopupWindow popupWindow = new PopupWindow(contentView,
				(int) (120 * dm.density), (int) (100 * dm.density));

		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		// 设置可以获得焦点
		popupWindow.setFocusable(true);

		TextView fileDelete = (TextView) contentView
				.findViewById(R.id.file_delete);
		TextView fileRename = (TextView) contentView
				.findViewById(R.id.file_rename);

		fileDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				popupWindow.dismiss();
				showDeleteDownloadedDialog(fileName, position);
			}
		});
		fileRename.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				popupWindow.dismiss();
				showRenameDialog(fileName, position);
			}
		});// getWidth()和getHeight()都需要在onCreate方法执行完毕后才动
		popupWindow.showAsDropDown(v, (v.getWidth() / 2), -v.getHeight() / 2);
	}
}
