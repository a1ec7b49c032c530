/*
 * Runs the phone-side screen of a remote music controller. Every user action becomes an Intent to
 * PlayService carrying an int operation code. Results come back as BROADCAST_ACTION broadcasts,
 * which mReceiver turns into song-list, play-button, volume and mode updates. Startup can first
 * check or enable WiFi through WifiLoader, then either connects straight to the saved host or asks
 * for one. A progress dialog plus a delayed handler message shows a failure dialog if no song list
 * arrives in time. mSongData, mPlayPosition and mIsPlaying are shared state written by the
 * receiver and read by SongAdapter, the title views and the play button.
 */
package com.renvivik.music_remote_control;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.aretha.slidemenu.SlideMenu;

import java.util.ArrayList;
import java.util.List;

import server.Command;
import server.SongInfor;

import util.ImeUtil;
import util.Util;

public class MusicActivity extends Activity implements AdapterView.OnItemClickListener{
	private static final String TAG = "MusicActivity";
	//合法的ip地址
	final String ipRegular = "^(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|[1-9])\\."
        + "(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\."
        + "(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\."
        + "(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)$";
	//发送广播的intent action
	public static final String BROADCAST_ACTION = "com.renvivik.remote";
	/**
	 * Extra names read by mReceiver from incoming broadcasts; the int under KEY_TYPE decides
	 * whether KEY_CMD, KEY_SONGS or neither is read.
	 */
	public static final String KEY_CMD = "command";
	public static final String KEY_SONGS = "songs";
	public static final String KEY_TYPE = "type";
	///广播的消息类型
	public static final int TYPE_SONGS = 1;
	/**
	 * TYPE_SONGS carries a serialized song list under KEY_SONGS and TYPE_CMD an int under KEY_CMD;
	 * for the failure and exit types the receiver reads nothing more.
	 */
	public static final int TYPE_CMD = 2;
	public static final int TYPE_SOCKET_FAILED = 3;
	public static final int TYPE_EXIT = 4;
	//Sharepreference相关的常量
	public static final String PREF_HOST = "host";
	/**
	 * Keys in this activity's own preferences: the last host tried, whether to connect without
	 * asking, and the sleep minutes stored as the typed text.
	 */
	public static final String PREF_AUTO_CONN = "auto_conn";
	public static final String PREF_SLEEP = "sleep";
	//handle相关常量
	private static final int MSG_CONN_TIMEOUT = 0;			//连接超时
	/**
	 * CONN_TIME is in milliseconds, so the timeout check runs 5 seconds after startConnService;
	 * MSG_CONN_TIMEOUT is the handler's only message.
	 */
	private static final int CONN_TIME = 5000;				//连接时间
	/**
	 * Window for the second back press in finish(): a press within 2000 ms of the previous one
	 * really exits.
	 */
	private static final long EXIT_FINISH_MS = 2000;
	private ImageView mPlayBtn;
	private ListView mSongListView;
	private TextView mPlayingTitle;
	private TextView mPlayingInfor;
	private TextView mPlayingMode;
	private TextView mSleepMode;
	private SlideMenu mSlideMenu;
	private WifiManager mWifiManager;
	private ConnectivityManager mConnectivityManager;
	private AudioManager mAudioManager;
	private SongAdapter mSongAdapter;
	private SharedPreferences mPreferences;
	private ProgressDialog mProgressDialog;
	
	/**
	 * Replaced wholesale on each TYPE_SONGS broadcast; SongAdapter and setPlayingTitle read it
	 * directly, all on the main thread.
	 */
	private final List<SongInfor> mSongData = new ArrayList<SongInfor>();
	/**
	 * Derived as cmd - Command.PLAY, so it indexes mSongData, but it can point past the list when
	 * a play command arrives before the songs.
	 */
	private int mPlayPosition;				//当前播放的歌曲位置
	private long mFinishTime;				//退出系统的时间
	/**
	 * True at start and after next/prev clicks, cleared after one scroll, so only those moves
	 * scroll the list to the playing song; tapping an item never does.
	 */
	private boolean mRequireSelection = true;		//歌曲改变时是否要求listview选中播放的歌曲
	private boolean mIsPlaying;
	/**
	 * A command equal to this one is dropped by mReceiver, so two identical broadcasts in a row,
	 * such as the same volume twice, act only once.
	 */
	private int mLastCmd = -100;			//上次接受到的命令
	/**
	 * These two flags let the timeout and a socket failure share one failure dialog:
	 * startConnService sets mConnFailed true and this false, a song list clears mConnFailed, and
	 * showNoServerDialog sets this so the handler shows no second copy.
	 */
	private boolean mIsShowFailedDialog;	//是否显示连接失败的dialog
	private boolean mConnFailed;			//是否连接失败
	/**
	 * Kept locally so switchPlayMode can step to the next mode; overwritten whenever the service
	 * reports a mode.
	 */
	private int mPlayMode = Command.MODE_ORDER;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		// Must be loaded before checkWifi or connectComputer below, since both paths read the
		// saved host and auto-connect flag.
		mPreferences = getPreferences(MODE_PRIVATE);
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		
		//如果允许检测WiFi，就检测网络，否则直接连接电脑
		if (isCheckWiFi()) {
			checkWifi();
		}else {
			connectComputer();
		}
	}
	
	/** 是否要检测wifi*/
	private boolean isCheckWiFi() {
		// Reads integer meta-data check_wifi from this app's manifest entry; only the value 1
		// turns the WiFi check on, and a NameNotFoundException means no check.
		try {
			ApplicationInfo appInfo = 
					getPackageManager().getApplicationInfo(getPackageName(), 
							PackageManager.GET_META_DATA);
			int flag = appInfo.metaData.getInt("check_wifi");
			if (flag == 1) {
				return true;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	private void checkWifi() {
		//如果wiif已开启，则判断wifi是否连接，如果没连接，提示连接失败；如果wifi没有开启就开启之
		if (Util.isWifiOpened(mWifiManager)) {
			// The radio being on is not enough: the WiFi network must be CONNECTED, otherwise the
			// user can only acknowledge and exit.
			NetworkInfo.State state = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
			if (state != NetworkInfo.State.CONNECTED) {
				Dialog dialog = Util.showMessageDialog(this, "未连接到网络", 
						R.string.try_wifi_connect_failed, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						exit();
					}
				});
				// Not cancelable, so the exit button is the only way out.
				dialog.setCancelable(false);
			}else {
				connectComputer();
			}
		}else {
			// Accepting starts WifiLoader, which turns WiFi on, waits for a connection and then
			// calls connectComputer; declining exits.
			Dialog dialog = Util.showOkCancelDialog(this, "开启WiFi", R.string.request_wifi, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					new WifiLoader().execute();
				}
			}, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					exit();
				}
			});
			dialog.setCancelable(false);
		}
	}
	
	private void connectComputer() {
		boolean isAutoConn = mPreferences.getBoolean(PREF_AUTO_CONN, false);
		String host = mPreferences.getString(PREF_HOST, "");
		if (isAutoConn && host.matches(ipRegular)) {
			startConnService(host);
		}else {
			showConnDialog(host, false);
		}
	}
	
	@Override
	public void onContentChanged() {
		super.onContentChanged();
		
		// setContentView in onCreate triggers this, so all views and the adapter exist before the
		// connection flow starts and before any broadcast can arrive.
		mSlideMenu = (SlideMenu) findViewById(R.id.slideMenu);
		//先添加侧边栏view，再添加内容布局view，这样内容布局就在侧边栏的上面
		View slideView = getLayoutInflater().inflate(R.layout.sliding_menu_main, mSlideMenu);
		View mainView = getLayoutInflater().inflate(R.layout.player_main, mSlideMenu);
		// inflate with a root attaches the layout and returns the root itself, so slideView and
		// mainView are both mSlideMenu and each findViewById searches both layouts.
		mPlayBtn = (ImageView) mainView.findViewById(R.id.btn_play);
		mPlayingTitle = (TextView) mainView.findViewById(R.id.song_name);
		mPlayingInfor = (TextView) mainView.findViewById(R.id.song_singer);
		mSongListView = (ListView) mainView.findViewById(R.id.song_listview);
		mPlayingMode = (TextView) slideView.findViewById(R.id.play_mode);
		mSleepMode = (TextView) slideView.findViewById(R.id.sleep_mode);
		
		mSongAdapter = new SongAdapter(getLayoutInflater());
		mSongListView.setAdapter(mSongAdapter);
		mSongListView.setOnItemClickListener(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter();
		filter.addAction(BROADCAST_ACTION);
		// All service updates go through mReceiver; it is unregistered in onDestroy.
		registerReceiver(mReceiver, filter);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys change the phone's music stream, then report the new level to the service;
		// other keys get default handling.
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
			break;
		default:
			return super.onKeyDown(keyCode, event);
		}
		float curVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		float maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// With level 9 of 15 and a MAX_VOLUME of 100 this gives (int)(0.6 * 100) = 60; float
		// division keeps 9/15 from truncating to 0. The level itself is sent as the operation
		// code, just as mReceiver treats low command values as volumes.
		int volume = (int)(curVolume/maxVolume * Command.MAX_VOLUME);
		Log.d(TAG, "调节音量：" + volume);
		
		startService(getServiceIntent(volume));
		// Returning true consumes the key so the system does not adjust the volume a second time.
		return true;
	}
	
	@Override
	public void finish() {
		// Overrides finish, which the back key calls by default, so exiting needs two presses
		// within EXIT_FINISH_MS; code that must close at once calls exit(). Presses at 0 and 1500
		// ms exit, presses at 0 and 2500 ms show the toast twice.
		long currentTime = System.currentTimeMillis();
		if (currentTime - mFinishTime < EXIT_FINISH_MS) {
			exit();
		}else {
			Util.showToast(this, "再按一次退出程序");
			mFinishTime = currentTime;
		}
	}
	
	private void exit() {
		// Bypasses the double-press check in the overridden finish().
		super.finish();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mReceiver);
		// A pending timeout is dropped so the handler cannot show a dialog after the activity is
		// gone; the service then gets EXIT before being stopped.
		mHandler.removeMessages(MSG_CONN_TIMEOUT);
		startService(getServiceIntent(Command.EXIT));
		//当Activity完全退出时，停止并销毁服务
		Intent service = new Intent(this, PlayService.class);
		stopService(service);
	}
	
	/**开始连接电脑服务*/
	private void startConnService(String host) {
		// Any broadcast dismisses this dialog, or the timeout does. The host is saved before the
		// result is known, so a failing address is still prefilled next time. mConnFailed starts
		// true and only a song list clears it, so the delayed MSG_CONN_TIMEOUT shows the failure
		// dialog unless songs arrived within CONN_TIME.
		mProgressDialog = ProgressDialog.show(this, null, "正在连接电脑");
		Intent service = getServiceIntent(Command.CONNECT);
		service.putExtra(PlayService.KEY_HOST, host);
		startService(service);
		mPreferences.edit().putString(PREF_HOST, host).commit();
		mHandler.sendEmptyMessageDelayed(MSG_CONN_TIMEOUT, CONN_TIME);
		mConnFailed = true;
		mIsShowFailedDialog = false;
	}
	
	private void setPlayingTitle() {
		// A play command can arrive before the songs; the title is then filled when the TYPE_SONGS
		// broadcast calls this again.
		if (mPlayPosition >= mSongData.size()) {
			return;
		}
		mPlayingTitle.setText(mSongData.get(mPlayPosition).name);
		String inforOriginal = mSongData.get(mPlayPosition).infor;
		mPlayingInfor.setText(getSongInfor(inforOriginal));
	}
	
	private String getSongInfor(String original){
		// Splits infor on '@' as album then artist; a part shows only if it is all CJK ideographs,
		// letters, digits or underscores. "Live@Band" gives "Live  |  Band", "Live Set@Band" gives
		// "Music  |  Band", and text without '@' gives an empty string, as does a null caught
		// below.
		final String regular = "^[\u4E00-\u9FA5_a-zA-Z0-9]+$";
		StringBuffer title = new StringBuffer();
		try {
			String[] strs = original.split("@");
			if (strs.length >= 2) {
				String album = strs[0];
				String artist = strs[1];
				if (album.matches(regular)) {
					title.append(album);
				}else {
					title.append("Music");
				}
				if (artist.matches(regular)) {
					title.append("  |  " + artist);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return title.toString();
	}
	
	/** 显示连接电脑的dialog--输入主机地址、是否自动连接*/
	private void showConnDialog(String host, final boolean isReConnect) {
		// isReConnect marks a dialog opened while already connected: confirming first sends
		// EXIT_PURPOSE to end the current session, and cancelling keeps the app running instead of
		// exiting.
		final View view = getLayoutInflater().inflate(R.layout.dialog_layout, null);
		final EditText editText = (EditText) view.findViewById(R.id.editText);
		final CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox);
		editText.setText(host);
		editText.setSelection(host.length());
		boolean isAuto = mPreferences.getBoolean(PREF_AUTO_CONN, false);
		checkBox.setChecked(isAuto);
		// The auto-connect choice is saved as soon as the box is toggled, even if the dialog is
		// cancelled afterwards.
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mPreferences.edit().putBoolean(PREF_AUTO_CONN, isChecked).commit();
			}
		});
		Dialog dialog = new AlertDialog.Builder(this)
		.setTitle("连接到电脑")
		.setView(view)
		.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String host = editText.getText().toString();
				// An invalid address only sets an error on the field; each button clears the
				// setDialogAlwaysShow flag before acting on a valid choice.
				if (host.matches(ipRegular)) {
					//隐藏软件键盘
					ImeUtil.hideSoftInput(MusicActivity.this, ((Dialog) dialog).getWindow());
					
					Util.setDialogAlwaysShow((Dialog)dialog, false);
					if (isReConnect) {
						startService(getServiceIntent(Command.EXIT_PURPOSE));
					}
					startConnService(host);
				}else {
					editText.setError("IP地址不合法");
				}
			}
		})
		.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Util.setDialogAlwaysShow((Dialog)dialog, false);
				if (!isReConnect) {
					exit();
				}
			}
		}).create();
		dialog.show();
		// The flag is set only after show(), once the dialog window exists.
		Util.setDialogAlwaysShow(dialog, true);
	}
	
	/** 获取intent，指定操作*/
	private Intent getServiceIntent(int operation){
		// Each request to PlayService is a start command with an int operation under
		// KEY_OPERATION; callers add extras such as the host or sleep time.
		Intent intent = new Intent(this, PlayService.class);
		intent.putExtra(PlayService.KEY_OPERATION, operation);
		return intent;
	}
	
	/**
	 * Dispatches on the clicked view id. Next and previous set mRequireSelection so the list
	 * scrolls to the song the service reports back; shutdown, restart and logout send only after
	 * the confirm dialog's positive button.
	 */
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_exit) {
			reconnect();
		}else if(id == R.id.btn_next){
			startService(getServiceIntent(Command.NEXT));	//下一首
			mRequireSelection = true;
		}else if(id == R.id.btn_prev){
			startService(getServiceIntent(Command.PREV));	//上一首
			mRequireSelection = true;
		}else if(id == R.id.btn_play){
			playBtnClicked();
		}else if (id == R.id.play_mode) {
			switchPlayMode();
		}else if (id == R.id.shutdown) {
			Util.showOkCancelDialog(this, "关机",  R.string.confirm_shutdown, mShutDownListener, null);
		}else if (id == R.id.restart) {
			Util.showOkCancelDialog(this, "重启",  R.string.confirm_reboot, mRebootListener, null);
		}else if (id == R.id.logout) {
			Util.showOkCancelDialog(this, "注销",  R.string.confirm_logout, mLogoutListener, null);
		}else if (id == R.id.sleep_mode) {
			onSleepBtnClick();
		}
	}
	
	/** 点击了睡眠模式按钮 */
	private void onSleepBtnClick() {
		//如果已经设置了睡眠模式，就取消
		if (mSleepMode.getTag() == null) {
			// The view's tag is the only record of an active sleep timer: setSleepMode sets an
			// object, cancelling clears it, so this button toggles between setting and cancelling.
			showSleepDialog();
		} else {
			Intent intent = getServiceIntent(Command.CANCEL_SLEEP);
			startService(intent);
			Util.showToast(this, "睡眠模式取消");
			
			mSleepMode.setTextColor(Color.WHITE);
			mSleepMode.setTag(null);
		}
	}
	
	/** 显示设置睡眠模式的dialog */
	private void showSleepDialog() {
		View view = getLayoutInflater().inflate(R.layout.sleep_dialog, null);
		final EditText editText = (EditText) view.findViewById(R.id.editText);
		final CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox);
		String time = mPreferences.getString(PREF_SLEEP, "10");
		editText.setText(time);
		editText.setSelection(time.length());

		Dialog dialog = new AlertDialog.Builder(this)
		.setTitle("睡眠模式").setView(view)
		.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String time = editText.getText().toString();
				setSleepMode(time, checkBox.isChecked(), which);
			}
		})
		.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String time = editText.getText().toString();
				setSleepMode(time, checkBox.isChecked(), which);
			}
		}).create();
		// The dismiss call always passes BUTTON_NEGATIVE, so closing the dialog any way just saves
		// the typed minutes; only the positive button starts a timer. A positive press therefore
		// runs setSleepMode twice, the second time only saving again.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				String time = editText.getText().toString();
				setSleepMode(time, checkBox.isChecked(), DialogInterface.BUTTON_NEGATIVE);
			}
		});
		dialog.show();
	}
	
	/** 设置睡眠模式 */
	private void setSleepMode(String time, boolean isChecked, int which) {
		// Text that is not an integer, such as empty or "5.5", returns before anything is saved.
		// For the positive button, the checkbox picks SLEEP_SHUTDOWN over SLEEP, and the minutes
		// go to the service under KEY_SLEEP_TIME.
		int minutes;
		try {
			minutes = Integer.parseInt(time);
		} catch (NumberFormatException e) {
			return;
		}
		//保存时间
		mPreferences.edit().putString(PREF_SLEEP, time).commit();
		if (which != DialogInterface.BUTTON_NEGATIVE) {
			String msg;
			Intent intent;
			//设置睡眠模式
			if (isChecked) {
				msg = getString(R.string.future_exit_and_shut_down, minutes);
				intent = getServiceIntent(Command.SLEEP_SHUTDOWN);
			}else {
				msg = getString(R.string.future_exit, minutes);
				intent = getServiceIntent(Command.SLEEP);
			}
			intent.putExtra(PlayService.KEY_SLEEP_TIME, minutes);
			startService(intent);

			int txtColor = getResources().getColor(R.color.sleep_color);
			mSleepMode.setTextColor(txtColor);
			mSleepMode.setTag(new Object());
			
			Util.showToast(this, msg);
		}
	}
	
	/** 重新连接 */
	private void reconnect() {
		//先关闭侧拉菜单
		mSlideMenu.close(false);
		// Opened as a reconnect, so cancelling leaves the current session running.
		showConnDialog(mPreferences.getString(PREF_HOST, ""), true);
	}
	
	private void playBtnClicked() {
		int operation;
		// mIsPlaying changes only when the service reports a play or PAUSE command, so the request
		// follows the service's last state, not the previous tap.
		if(mIsPlaying){
			operation = Command.PAUSE;
		}else {
			operation = Command.PLAY_CONTINUE;
		}
		startService(getServiceIntent(operation));
	}
	
	/** 切换播放/暂停按钮的显示样式*/
	private void togglePlayButton(boolean isPlaying) {
		// Stored here so playBtnClicked knows whether the next tap pauses or resumes.
		mIsPlaying = isPlaying;
		if (isPlaying) {
			mPlayBtn.setImageResource(R.drawable.main_pause_selector);
		}else {
			mPlayBtn.setImageResource(R.drawable.main_play_selector);
		}
	}
	
	/** 接收到服务端更新正在播放的歌曲命令*/
	private void updatePlaying(int cmd){
		// Any play command means playback, so the button shows pause. cmd = Command.PLAY + 3
		// selects the fourth song, and notifyDataSetChanged moves the row indicator there.
		togglePlayButton(true);
		mPlayPosition = cmd - Command.PLAY;
		mSongAdapter.notifyDataSetChanged();
		if (mRequireSelection) {
			mSongListView.setSelection(mPlayPosition);
			mRequireSelection = false;
		}
		setPlayingTitle();
	}
		
	/** 设置系统音量，参数0～100*/
	private void setVolume(int percent){
		// Inverse of the scaling in onKeyDown: with MAX_VOLUME 100 and a 15-step stream, 60 gives
		// round(0.6 * 15) = 9. Flag 0 sets the level without UI or sound.
		int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int value = Math.round((float)percent/Command.MAX_VOLUME * maxVolume);
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, value, 0);
	}
	
	/** 设置播放模式 */
	private void setPlayMode(int mode) {
		mPlayMode = mode;
		int imageRes;
		int txtRes;
		// Unknown modes get the sequential-order icon and text, while mPlayMode keeps the raw
		// value.
		switch (mode) {
		case Command.MODE_SHUFFLE:
			imageRes = R.drawable.menu_shuffle;
			txtRes = R.string.mode_shuffer;
			break;
		case Command.MODE_LOOP:
			imageRes = R.drawable.menu_list_reapeat;
			txtRes = R.string.mode_loop;
			break;
		case Command.MODE_ONE:
			imageRes = R.drawable.menu_single_repeat;
			txtRes = R.string.mode_one;
			break;
		default:
			imageRes = R.drawable.menu_sequence_play;
			txtRes = R.string.mode_order;
			break;
		}
		mPlayingMode.setText(txtRes);
		mPlayingMode.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(imageRes), null, null, null);
	}
	
	/** 切换播放模式 */
	private void switchPlayMode() {
		// Steps by incrementing, so it depends on the mode codes running consecutively from
		// MODE_ORDER to MODE_ONE, the same range mReceiver checks; the new mode code is sent as
		// the operation itself.
		mPlayMode++;
		if (mPlayMode > Command.MODE_ONE) {
			mPlayMode = Command.MODE_ORDER;
		}
		setPlayMode(mPlayMode);
		startService(getServiceIntent(mPlayMode));
	}

	/** 显示没有服务器的Dialog*/
	private void showNoServerDialog(){
		// Reconnecting from here opens a non-reconnect dialog, so cancelling it exits the app; the
		// flag set below stops the timeout handler from adding a second copy.
		Dialog dialog = new AlertDialog.Builder(this)
		.setTitle("连接失败")
		.setMessage(R.string.connect_server_failed)
		.setPositiveButton("重新连接", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String host = mPreferences.getString(PREF_HOST, "");
				showConnDialog(host, false);
			}
		})
		.setNegativeButton("退出程序", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				exit();
			}
		})
		.setCancelable(false)
		.create();
		dialog.show();
		mIsShowFailedDialog = true;
	}
	
	BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Whatever the type, the connection progress dialog is dismissed at the end.
			int type = intent.getIntExtra(KEY_TYPE, -1);
			Log.d(TAG, "onReceive: " + type);
			if (type == TYPE_SONGS) {
				mConnFailed = false;	//获取到了歌曲数据，连接成功
				@SuppressWarnings("unchecked")
				ArrayList<SongInfor> songs = (ArrayList<SongInfor>) intent.getSerializableExtra(KEY_SONGS);
				if (songs != null) {
					mSongData.clear();
					mSongData.addAll(songs);
					mSongAdapter.notifyDataSetChanged();
					setPlayingTitle();
				}
			}else if (type == TYPE_CMD) {
				int cmd = intent.getIntExtra(KEY_CMD, -1);
				//忽略与上次相同的命令
				if (cmd == mLastCmd) {
					// mLastCmd is updated only for new commands, so any different command re-arms
					// the one before it.
					return;
				}
				mLastCmd = cmd;
				//播放歌曲
				if (cmd >= Command.PLAY) {
					// Order of checks matters: values at or above Command.PLAY are song indexes,
					// PAUSE is next, then anything not above MAX_VOLUME is a volume, so a later
					// range only gets values the earlier tests let through.
					updatePlaying(cmd);
				}else if(cmd == Command.PAUSE){
					togglePlayButton(false);
				}else if (cmd <= Command.MAX_VOLUME) {
					setVolume(cmd);
				}else if (cmd >= Command.MODE_ORDER && cmd <= Command.MODE_ONE) {
					setPlayMode(cmd);
				}else if(cmd == Command.UPDATE_DATA){
					// The service asked for fresh data: the current session is ended with
					// EXIT_PURPOSE and a new connection to the saved host starts, with its own
					// progress dialog and timeout.
					startService(getServiceIntent(Command.EXIT_PURPOSE));
					startConnService(mPreferences.getString(PREF_HOST, ""));
				}
			}else if (type == TYPE_SOCKET_FAILED) {
				//Socket通讯失败
				mConnFailed = true;
				// mConnFailed stays true here, yet the pending timeout shows nothing more because
				// showNoServerDialog sets mIsShowFailedDialog.
				showNoServerDialog();
			}else if (type == TYPE_EXIT) {
				exit();
			}
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
		}
	};
	
	//关机
	DialogInterface.OnClickListener mShutDownListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Like the logout and reboot listeners, this only sends the command; the result is not
			// awaited here.
			startService(getServiceIntent(Command.SHUTDOWN));
		}
	};
	
	//注销
	DialogInterface.OnClickListener mLogoutListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			startService(getServiceIntent(Command.LOGOUT));
		}
	};
	
	//重启
	DialogInterface.OnClickListener mRebootListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			startService(getServiceIntent(Command.REBOOT));
		}
	};
	
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			Log.d(TAG, "handleMessage: " + msg.what + "  mIsShowFailedDialog: " + mIsShowFailedDialog);
			// All three must hold: it is the timeout message, no song list arrived since
			// startConnService, and no failure dialog is already up from a socket failure.
			if (msg.what == MSG_CONN_TIMEOUT && mConnFailed && !mIsShowFailedDialog) {
				mProgressDialog.dismiss();
				showNoServerDialog();
			}
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position is sent as position + Command.PLAY, the inverse of updatePlaying; the
		// indicator moves only when the service reports that play command back.
		mSongAdapter.notifyDataSetChanged();
		Intent service = getServiceIntent(position + Command.PLAY);
		startService(service);
	}
	
	/**
	 * Waits off the main thread for WiFi in two phases: radio enabled, polled every 100 ms for
	 * about 30 s (300 tries), then connected, polled every 500 ms for about 30 s (60 tries).
	 * onPreExecute turns the radio on and shows the progress dialog, publishProgress between
	 * phases only changes its message, and onPostExecute connects or shows an exit-only failure
	 * dialog.
	 */
	class WifiLoader extends AsyncTask<Void, Void, Boolean>{
		/**
		 * Starts null so the connection loop polls at least once.
		 */
		NetworkInfo.State state = null;
		
		@Override
		protected Boolean doInBackground(Void... params) {
			int time = 0;
			while (mWifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (++time > 300) {
					return false;
				}
			}
			publishProgress();
			time = 0;
			while (state != NetworkInfo.State.CONNECTED) {
				state = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
				time++;
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (time > 60) {
					return false;
				}
			}
			return true;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mWifiManager.setWifiEnabled(true);
			String msg = getString(R.string.opening_wifi);
			mProgressDialog = ProgressDialog.show(MusicActivity.this, null, msg);
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
			if (result) {
				connectComputer();
			}else {
				Util.showMessageDialog(MusicActivity.this, "连接失败", R.string.try_wifi_connect_failed, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						exit();
					}
				}).setCancelable(false);
			}
		}
		
		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
			if (mProgressDialog != null) {
				String msg = getString(R.string.try_wifi_connect);
				mProgressDialog.setMessage(msg);
			}
		}
	}
	
	/**
	 * Row views cached as the row's tag so recycled rows skip findViewById.
	 */
	class Holder{
		TextView songName;
		TextView songInfor;
		ImageView playingIndicator;
	}
	
	/**
	 * Reads mSongData and mPlayPosition from the activity directly, so callers must call
	 * notifyDataSetChanged after changing either.
	 */
	class SongAdapter extends BaseAdapter{
		private LayoutInflater mInflater;
		
		public SongAdapter(LayoutInflater inflater) {
			mInflater = inflater;
		}

		@Override
		public int getCount() {
			return mSongData.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The indicator is set on every call because a reused row may have shown it for a
			// different position.
			Holder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item, null);
				holder = new Holder();
				holder.songName = (TextView) convertView.findViewById(R.id.song_name);
				holder.playingIndicator = (ImageView) convertView.findViewById(R.id.playing_indicator);
				convertView.setTag(holder);
			}else {
				holder = (Holder) convertView.getTag();
			}
			holder.songName.setText(mSongData.get(position).name);
			if (position == mPlayPosition) {
				holder.playingIndicator.setVisibility(View.VISIBLE);
			}else {
				holder.playingIndicator.setVisibility(View.GONE);
			}
			return convertView;
		}

	}
}
