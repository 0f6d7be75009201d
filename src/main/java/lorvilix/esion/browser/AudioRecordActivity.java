/*
 * Records a microphone clip to an AMR file and returns its path to the calling screen, or, when
 * the "isOnline" extra is true, fetches a comma-separated series of named recordings over HTTP and
 * plays them one after another. Worker threads for loading, recording time and playback position
 * post message codes to mHandler, which updates the views on the main thread. The flags
 * isRecording, isPlaying and isClosed are shared between those threads and the UI thread, and
 * clearing them is what ends each worker loop. Closing the screen through closeRecord sets
 * isClosed, which stops further loading and any queued playback start.
 */
package lorvilix.esion.browser;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import lorvilix.esion.core.Base;
import lorvilix.esion.core.Global;
import lorvilix.esion.helper.JSONHelper;

import com.ixretro.esionhd.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AudioRecordActivity extends Base implements OnClickListener {
	private TextView record_title;
	private TextView record_showName;
	private ImageButton record_stop;
	private ImageButton record_start;
	private ImageButton record_play;
	private ImageButton record_pause;
	private ImageButton record_close;
	private ImageButton record_ok;
	private SeekBar record_progress;
	private SeekBar record_volume;
	private TextView record_time;
	private TextView play_time;
	private AudioManager audioManager;

	/**
	 * Read by the counter thread started in updateRecordBar; clearing it ends that loop, which
	 * then posts UPDATEPROGRESSBAR once.
	 */
	private boolean isRecording = false;
	private MediaRecorder mRecorder;
	private MediaPlayer mediaPlayer = new MediaPlayer();
	private File recPath;
	private File mRecordedFile;
	/**
	 * Whole seconds recorded so far, ticked by the counter thread; it is also returned to the
	 * caller as "tapeTime".
	 */
	private int processTime;
	/**
	 * Progress bar maximum in seconds while recording; toTime widens it in 360-second steps and
	 * startRecord resets it to 360.
	 */
	private int record_max = 360;
	private boolean isPlaying = false;

	private boolean isOnline;// 是否为在线播放模式
	private String getFilePathUrl; // 取得录音路径地址
	private String showName;
	private String showNames;// 录音名称列表（逗号分隔）
	private String codec;
	private String codecs;// 录音编码列表（逗号分隔，接在url后面使用）
	private String[] names;
	private String[] fileCodecs;
	/**
	 * One playable URL, or an empty string for a failed fetch, per entry of names and in the same
	 * order; synchronized because the loader thread adds to it while the UI thread reads it.
	 */
	private List<String> recordList;
	/**
	 * Zero-based index into recordList and names.
	 */
	private int recordLocation = 0;
	/**
	 * Seconds of playback shown on the bar; the position thread increments it and user seeks
	 * overwrite it.
	 */
	private int play_process;

	private final int MAX = 100000;
	private final int HINTSECONDS = 60 * 2;// 允许开始录音的时间，到这个时间后，会在录音名称上添加提示
	private final String HINT = "（录音已超过2分钟，请先上传再录音，以免上传失败）";
	private boolean isHinted = false;// 是否已经添加过提示
	private boolean isClosed = false;// 录音界面是否已经被关闭
	boolean isFirstResume = true;// 判断是不是第一次运行onResume()

	private List<File> files;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// requestWindowFeature has to run before setContentView, which is why the title is removed
		// before the layout is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.audio_record);
		Intent intent = getIntent();
		isOnline = intent.getBooleanExtra("isOnline", false);
		// Must run before the online branch below, which writes to record_title.
		getView();
		if (isOnline) {
			record_title.setText("播放语音");
			getFilePathUrl = intent.getStringExtra("getFilePathUrl");
			showName = intent.getStringExtra("showName");
			codec = intent.getStringExtra("codec");
			showNames = intent.getStringExtra("showNames");
			codecs = intent.getStringExtra("codecs");
			// The "index" extra is one-based, so the default of 1 starts at entry 0.
			recordLocation = intent.getIntExtra("index", 1) - 1;
			recordList = Collections.synchronizedList(new ArrayList<String>());
		}
		// initViewStyle reads audioManager, which getView has just fetched.
		initViewStyle();
		bindViewEvent();
		files = new ArrayList<File>();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Only the first resume starts loading, so coming back to this screen later does not fetch
		// the list again.
		if (isFirstResume && isOnline) {
			isFirstResume = false;
			if (recordList.size() == 0) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						addRecordList();
					}
				}).start();
			}
		}
	}

	private void addRecordList() {
		// names[i] and fileCodecs[i] are paired by position.
		names = showNames.split(",");
		fileCodecs = codecs.split(",");
		for (int i = 0; i < names.length; i++) {
			// Stops fetching as soon as the screen has been closed.
			if (isClosed) {
				break;
			}
			try {
				// The random rnd parameter makes each request URL differ.
				URL url = new URL(Global.AUDIOADDRESS + fileCodecs[i]
						+ "&test=0&rnd=" + Math.random());
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.setRequestMethod("GET");
				conn.setRequestProperty("CharSet", "UTF-8");
				// Only an HTTP 200 reply is parsed; its JSON "fileName" value is joined to
				// Global.MAILADDRESSTEST to form the playable URL.
				if (conn.getResponseCode() == 200) {
					InputStream inStream = conn.getInputStream();
					String json = JSONHelper.convertStreamToString(inStream);
					String filePath = new JSONObject(json)
							.optString("fileName");
					recordList.add(Global.MAILADDRESSTEST + filePath);
					// View changes must run on the UI thread, so enabling the play button is
					// posted to it.
					record_play.post(new Runnable() {
						@Override
						public void run() {
							record_play.setEnabled(true);
						}
					});
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// A failed fetch adds an empty entry, so each recording keeps its name's position; playing
			// it fails and moves on to the next.
			if (recordList.size() == i) {
				recordList.add("");
			}
		}
		// Playback starts on the main thread through the handler once every entry has been tried,
		// unless the screen was closed meanwhile.
		if (!isClosed) {
			mHandler.sendEmptyMessage(PLAYONLINERECORD);// 将录音加载开始播放
		}
	}

	// 获得页面上的实例
	private void getView() {
		record_title = (TextView) findViewById(R.id.record_title);
		record_showName = (TextView) findViewById(R.id.record_showName);
		record_stop = (ImageButton) findViewById(R.id.record_stop);
		record_start = (ImageButton) findViewById(R.id.record_start);
		record_play = (ImageButton) findViewById(R.id.record_play);
		record_pause = (ImageButton) findViewById(R.id.record_pause);
		record_close = (ImageButton) findViewById(R.id.record_close);
		record_progress = (SeekBar) findViewById(R.id.record_progress);
		record_volume = (SeekBar) findViewById(R.id.record_volume);
		record_ok = (ImageButton) findViewById(R.id.record_ok);
		record_time = (TextView) findViewById(R.id.record_time);
		play_time = (TextView) findViewById(R.id.play_time);
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
	}

	// 设置页面式样
	private void initViewStyle() {
		record_showName.setSelected(true);
		// The volume bar uses the music stream's own range, so its progress is passed straight to
		// setStreamVolume.
		int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		record_volume.setMax(maxVolume);
		record_volume.setProgress(currentVolume);
		// Online mode only plays, so recording and stopping stay disabled.
		if (isOnline) {
			// 设置录音按钮的初始状态
			record_stop.setEnabled(false);
			record_play.setEnabled(true);
			record_pause.setEnabled(false);
			record_start.setEnabled(false);
		} else {// 设置录音按钮的初始状态
			record_stop.setEnabled(false);
			record_play.setEnabled(false);
			record_pause.setEnabled(false);
			record_start.setEnabled(true);
		}
	}

	// 给视图中的组件添加事件
	private void bindViewEvent() {
		record_start.setOnClickListener(this);
		record_stop.setOnClickListener(this);
		record_play.setOnClickListener(this);
		record_pause.setOnClickListener(this);
		record_close.setOnClickListener(this);
		record_ok.setOnClickListener(this);

		// 为进度条绑定监听事件
		record_progress.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		record_progress.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
				// Only user drags during playback seek; the bar counts seconds and seekTo takes
				// milliseconds, so progress 5 seeks to 5000.
				if (isPlaying && fromTouch) {
					play_process = progress;
					mediaPlayer.seekTo(progress * 1000);
				}
			}
		});
		// 为音量进度条绑定监听事件
		record_volume.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
				// Flags 0 changes the volume without showing any system volume UI.
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
						progress, 0);
			}
		});

		if (isOnline) {
			// 设置网络缓冲进度更新监听事件
			mediaPlayer.setOnBufferingUpdateListener(new OnBufferingUpdateListener() {
				@Override
				public void onBufferingUpdate(MediaPlayer mp, int percent) {
					int max = record_progress.getMax();
					// Buffered percent is scaled to the bar's range: 40 percent of a 90-second bar
					// gives 36.
					int secondProcess = (percent * max) / 100;
					record_progress.setSecondaryProgress(secondProcess);
				}
			});
		}

		// 设置播放完成后的监听器
		mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				isPlaying = false;
				if (isOnline) {
					// Moves on to the next recording; at the end of the list it steps back so
					// recordLocation stays a valid index and pressing play replays the last one.
					recordLocation++;
					if (recordLocation < recordList.size()) {
						mp.reset();
						playOnlineRecord();
					} else {
						record_play.setEnabled(true);
						record_pause.setEnabled(false);
						recordLocation--;
					}
				} else {
					// 设置录音按钮的初始状态
					record_play.setEnabled(true);
					record_pause.setEnabled(false);
					record_start.setEnabled(true);
					isPlaying = false;
					record_time.setText("00:00");
					// After UPDATEPROGRESSBAR the bar's max equals processTime, so this fills the
					// bar to the full length again.
					record_progress.setProgress(processTime);
					mp.reset();
				}
			}
		});
	}

	/**
	 * Message codes for mHandler; it is created with the activity and handles them on the main
	 * thread.
	 */
	private final int UPDATERECORDBAR = 0x01;
	private final int UPDATEPROGRESSBAR = 0x02;
	private final int UPDATEPLAYBAR = 0x03;
	private final int PLAYONLINERECORD = 0x04;
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATERECORDBAR:
				// toTime may raise record_max, so it must run before setMax and the total label
				// read that field.
				record_time.setText(toTime(processTime));
				record_progress.setMax(record_max);
				play_time.setText(toTime(record_max));
				record_progress.setProgress(processTime);
				// The hint is appended only once, on the first tick past 120 seconds.
				if (processTime > HINTSECONDS && !isHinted) {
					isHinted = true;
					record_showName.append(HINT);
				}
				break;
			case UPDATEPROGRESSBAR:
				// After recording ends the bar spans the recorded length, the right label shows
				// that length and the elapsed label resets.
				play_time.setText(toTime(processTime));
				record_time.setText("00:00");
				record_progress.setMax(processTime);
				record_progress.setProgress(processTime);
				break;
			case UPDATEPLAYBAR:
				record_time.setText(toTime(play_process));
				record_progress.setProgress(play_process);
				break;
			case PLAYONLINERECORD:
				if (!isClosed) {
					// Skipped once closed, in case this message was already being handled when
					// closeRecord removed pending ones.
					playOnlineRecord();
				}
				break;
			}
		}
	};

	// 更新录音进度条
	private void updateRecordBar() {
		if (isRecording) {
			// Starting at -1 makes the first tick show 00:00 immediately.
			processTime = -1;
			new Thread() {
				public void run() {
					while (isRecording) {
						processTime++;
						mHandler.sendEmptyMessage(UPDATERECORDBAR);
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
						}
					}
					mHandler.sendEmptyMessage(UPDATEPROGRESSBAR);
				};
			}.start();
		}
	}

	// 更新播放进度条
	private void updatePlayBar() {
		// During playback the bar becomes draggable again for seeking.
		record_progress.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});
		if (mediaPlayer.isPlaying()) {
			// The loop advances play_process only after the player position passes play_process
			// seconds, so from -1 it shows 0 at once and then 1 after about 1000 ms.
			play_process = -1;
			new Thread() {
				public void run() {
					while (isPlaying) {
						if (mediaPlayer.isPlaying()
								&& mediaPlayer.getCurrentPosition() > (play_process * 1000)) {
							play_process++;
							mHandler.sendEmptyMessage(UPDATEPLAYBAR);
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
							}
						}
					}
				};
			}.start();
		}
	}

	private void startRecord() {
		// Clearing isPlaying ends any playback position thread.
		isPlaying = false;
		// 设置录音按钮的初始状态
		record_start.setEnabled(false);
		record_stop.setEnabled(true);
		record_play.setEnabled(false);
		record_pause.setEnabled(false);
		record_max = 360;
		record_progress.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		record_title.setText("添加语音");
		// Recording only proceeds when external storage is mounted; otherwise only a message is
		// shown.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			String strPath = Global.AUDIOPATH; // 存放录音文件的路径
			File file = new File(strPath);
			if (!file.exists()) {
				file.mkdirs();
			}
			recPath = file;

			// An existing recorder is reset and reused; source, format, encoder, output file and
			// then prepare must be set in this order.
			if (mRecorder == null) {
				mRecorder = new MediaRecorder();
			} else {
				mRecorder.reset();
			}
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			// getFile names the file inside recPath, which was set just above.
			mRecordedFile = getFile("amr");
			mRecorder.setOutputFile(mRecordedFile.getPath());
			try {
				mRecorder.prepare();
			} catch (IllegalStateException | IOException e) {
				e.printStackTrace();
				// 准备失败时不开始录音，按钮回到录音前的状态
				Toast.makeText(AudioRecordActivity.this, "录音失败", Toast.LENGTH_LONG).show();
				mRecordedFile = null;
				record_start.setEnabled(true);
				record_stop.setEnabled(false);
				return;
			}
			mRecorder.start();
			isRecording = true;
			updateRecordBar();
			files.clear();
		} else {
			Toast.makeText(AudioRecordActivity.this, "没有找到SD存储卡", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Names the file from the current time as year, month, day, hour, minute and second digits
	 * plus the extension, so two recordings started within one second get the same name.
	 */
	private File getFile(String extesionName) {
		Time time = new Time();
		time.setToNow();
		return new File(recPath, time.format("%Y%m%d%H%M%S") + "." + extesionName);
	}

	private void stopRecord() {
		// 设置录音按钮的初始状态
		record_start.setEnabled(true);
		record_stop.setEnabled(false);
		record_play.setEnabled(true);
		record_pause.setEnabled(false);
		// MediaRecorder.stop throws when the recorder is not running, hence the isRecording check.
		if (mRecorder != null && isRecording ) {
			mRecorder.stop();
			isRecording = false;
		}
	}

	private void sureRecord() {
		// While still recording, OK does nothing; with a finished file the result is set before
		// closing, and with no file the screen just closes.
		if (mRecordedFile != null) {
			if (isRecording) {
				return;
			}
			try {
				upLoadFile();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		closeRecord();
	}

	private void closeRecord() {
		if (mediaPlayer != null) {
			if (isPlaying) {
				mediaPlayer.stop();
				isPlaying = false;
			}
			// Drops a queued playback start so the player is not started after the screen is
			// closed.
			mHandler.removeMessages(PLAYONLINERECORD);
		}
		if (!isOnline && isRecording) {
			isRecording = false;
			mRecorder.stop();
		}
		// Also stops addRecordList's loop on its next check.
		isClosed = true;
		finish();
	}

	/**
	 * Sets result code 5 with the file path, name and recorded seconds for the calling screen to
	 * read; nothing is sent from here.
	 */
	private void upLoadFile() throws IOException {
		
		String strFilePath = mRecordedFile.getAbsolutePath();
		Intent myIntent = new Intent(this, HomeActivity.class);
		myIntent.putExtra("filepath", strFilePath);
		myIntent.putExtra("filename", mRecordedFile.getName());
		myIntent.putExtra("tapeTime", processTime);
		setResult(5, myIntent);
	}

	private void playRecord() {
		record_play.setEnabled(false);
		record_pause.setEnabled(true);
		record_start.setEnabled(false);
		record_stop.setEnabled(false);
		// isPlaying still true here means playback was paused, so it resumes instead of reloading
		// the file.
		if (mRecordedFile != null && !isRecording) {
			if (isPlaying) {
				mediaPlayer.start();
			} else {
				try {
					mediaPlayer.reset();
					mediaPlayer.setDataSource(mRecordedFile.getAbsolutePath());
					mediaPlayer.prepare();
					mediaPlayer.start();
					isPlaying = true;
					updatePlayBar();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void pauseRecord() {
		// 设置录音按钮的初始状态
		record_play.setEnabled(true);
		record_pause.setEnabled(false);
		// In online mode the record button stays disabled after a pause.
		if (!isOnline) {
			record_start.setEnabled(true);
		}
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
		}
	}

	/**
	 * Arguments are seconds, shown as whole minutes and the leftover seconds. As a side
	 * effect this widens record_max in six-minute steps: 370 gives 06:10, total 7, number 2, so
	 * record_max grows from 360 to 720.
	 */
	private String toTime(int time) {
		int minutes = time / 60;
		int seconds = time % 60;
		int total = minutes;
		// total is the length in minutes rounded up, and number the count of six-minute blocks
		// needed for it.
		if (time > 59 && seconds != 0) {
			total += 1;
		}
		int number = total / 6;
		if (total > 5 && total % 6 != 0) {
			number += 1;
		}
		// record_max / 360 is the current number of six-minute blocks.
		if (number > (record_max / 60 / 6)) {
			record_max = number * 6 * 60;
		}
		return String.format("%02d:%02d", minutes, seconds);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes through closeRecord so playback and recording stop and isClosed is set before
		// finishing.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			closeRecord();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.record_close:
			closeRecord();
			break;
		case R.id.record_stop:
			stopRecord();
			break;
		case R.id.record_start:
			if (mRecordedFile != null) {
				// The button labelled cancel just closes the dialog; the one labelled ok deletes
				// the current file and starts a new recording.
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("录音提示").setMessage("您是否要放弃当前录音文件？")
				.setPositiveButton(R.string.cancel, null)
				.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mRecordedFile.delete();
						mRecordedFile = null;
						record_showName.setText("");
						startRecord();
					}
				});
				builder.create().show();
			} else {
				startRecord();
			}
			break;
		case R.id.record_play:
			if (isOnline) {
				playOnlineRecord();
			} else {
				playRecord();
			}
			break;
		case R.id.record_pause:
			pauseRecord();
			break;
		case R.id.record_ok:
			sureRecord();
			break;
		}
	}

	private void playOnlineRecord() {
		record_play.setEnabled(false);
		record_pause.setEnabled(true);
		// isPlaying true means the current clip is paused, so it resumes.
		if (isPlaying) {
			mediaPlayer.start();
		} else {
			try {
				// The list may still be loading; if it has not reached recordLocation, nothing is
				// played yet.
				if (recordList.size() != 0 && recordLocation < recordList.size()) {
					mediaPlayer.reset();
					mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
					mediaPlayer.setDataSource(recordList.get(recordLocation));
					mediaPlayer.prepare();
					mediaPlayer.start();
					// Shows position, count and name, for example "2/5 " followed by the second
					// name.
					String showName = (recordLocation + 1) + "/" + names.length + " " + names[recordLocation];
					record_showName.setText(showName);
					// Duration is in milliseconds and the bar counts seconds.
					int pro = mediaPlayer.getDuration() / 1000;
					record_progress.setMax(pro);
					play_time.setText(toTime(pro));
					record_play.setEnabled(false);
					record_pause.setEnabled(true);
					isPlaying = true;
					updatePlayBar();
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// 播放失败时跳到下一条录音（列表未载入到这一条时不跳）
				if (!isPlaying && recordLocation < recordList.size()) {
					record_showName.setText(R.string.error_play);
					record_play.setEnabled(false);
					if (++recordLocation < recordList.size()) {
						playOnlineRecord();
					}
				}

			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onDestroy() {
		// Releases both native players when the activity is destroyed.
		if (mRecorder != null) {
			mRecorder.release();
		}
		if (mediaPlayer != null) {
			mediaPlayer.release();
		}
		super.onDestroy();
	}
	
	/**
	 * X of the previous touch event in a horizontal drag, so each move seeks by the distance since
	 * the last one.
	 */
	private float downX;
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		View decorView = getWindow().getDecorView();
		float Y = event.getY();
		// Drags only seek while playing and when the touch Y lies outside the decor view's top and
		// bottom.
		if(isPlaying && (decorView.getTop() > Y || decorView.getBottom() < Y)){
			if(event.getAction() == MotionEvent.ACTION_DOWN){
				downX = event.getX();
			}else{
				int pro = record_progress.getProgress();
				int max = record_progress.getMax();
				float X = event.getX();
				float walk = X - downX;
				downX = X;
				int width = getWindowManager().getDefaultDisplay().getWidth();
				// Drag distance as a share of the screen width is scaled to the bar: 270 px on a
				// 1080 px screen with a 120-second bar adds 30 seconds.
				pro += (int)(walk / width * max);
				// Keeps the seek between 0 and max - 1 seconds.
				if(pro < 0){
					pro = 0;
				}else if(pro >= max){
					pro = max - 1;
				}
				record_progress.setProgress(pro);
				play_process = pro;
				mediaPlayer.seekTo(pro * 1000);
			}
		}
		return super.onTouchEvent(event);
	}
}
