/*
 * Runs a background service that keeps one socket to a music server on port 1688 and turns intent
 * commands into ints written to that socket. A CONNECT intent starts a thread that opens the
 * socket, reads the song list as one serialized object and broadcasts it, then starts a second
 * thread that broadcasts every int the server sends back. Other commands are written straight to
 * the socket and do nothing until a connection exists. Sleep commands schedule a task on the
 * shared Timer that later sends the exit commands.
 */
package com.renvivik.music_remote_control;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import server.Command;
import server.SongInfor;

public class PlayService extends Service {
	private static final int PORT = 1688;
	private static final String TAG = "ConnectService";
	public static final String KEY_HOST = "host";
	public static final String KEY_OPERATION = "ConnectService";
	public static final String KEY_RECONN = "reconn";
	public static final String KEY_SLEEP_TIME = "sleep_time";
	public static final String KEY_POSITION = "position";
	private Socket mSocket;
	private Timer mTimer;
	private SleepTask mTask;
	private boolean mExceptionByUser;
	private String mHost;
	private int mPosition;
	private DataOutputStream dos;
	private ObjectInputStream ois;
	private ArrayList<SongInfor> mSongs;

	@Override
	public void onCreate() {
		super.onCreate();
		mTimer = new Timer();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null) {
			return START_NOT_STICKY;
		}
		// -128 marks an intent with no operation extra, and such starts are ignored.
		int operation = intent.getIntExtra(KEY_OPERATION, -128);
		Log.d(TAG, "onStartCommand: " + operation);
		if (operation == -128) {
			return START_NOT_STICKY;
		}
		switch (operation) {
		case Command.CONNECT: // 连接服务器
			connect(intent);
			break;
		case Command.SLEEP: // 定时退出
		case Command.SLEEP_SHUTDOWN: // 定时退出并关机
			startSleep(operation, intent);
			break;
		case Command.CANCEL_SLEEP: // 取消定时
			// Cancelling stops a pending task from running; mTask keeps its reference, and
			// cancelling an already cancelled task has no further effect.
			if (mTask != null) {
				mTask.cancel();
			}
			break;
		default:
			sendCommand(operation);
			break;
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling the Timer drops any pending sleep task before the socket is closed.
		mTimer.cancel();
		close();
	}

	private void startSleep(int operation, Intent intent) {
		int time = intent.getIntExtra(KEY_SLEEP_TIME, -1);
		if (time != -1) {
			// Converts minutes to milliseconds, e.g. 30 gives 30 * 60 * 1000 = 1,800,000.
			long delay = time * 60 * 1000;
			// Only one sleep task is pending at a time, so a new request replaces the old one.
			if (mTask != null) {
				mTask.cancel();
			}
			if (operation == Command.SLEEP) {
				mTask = new SleepTask(false);
			} else {
				mTask = new SleepTask(true);
			}
			mTimer.schedule(mTask, delay);
		}
	}

	private void connect(Intent intent) {
		mHost = intent.getStringExtra(KEY_HOST);
		new Thread(startConn).start();
	}

	class SleepTask extends TimerTask {
		private boolean mIsShutDown;

		public SleepTask(boolean isShutDown) {
			mIsShutDown = isShutDown;
		}

		/**
		 * Runs on the Timer thread: it tells the activity to exit, asks the server to shut down if
		 * requested, then asks it to close.
		 */
		@Override
		public void run() {
			Intent intent = getBroadcastIntent(MusicActivity.TYPE_EXIT);
			sendBroadcast(intent);
			if (mIsShutDown) {
				sendCommand(Command.SHUTDOWN);
			}
			sendCommand(Command.CLOSE_SERVER);
		}
	}

	private void sendCommand(int command) {
		Log.d(TAG, "发送命令：" + command);
		if (mSocket != null) {
			// Play commands carry the song index as an offset from PLAY, e.g. PLAY + 3 selects
			// index 3 of mSongs.
			if (command >= Command.PLAY) {
				// 加200之后命令代表position + 200，表示播放哪首歌
				mPosition = command - Command.PLAY;
				Log.d(TAG, mPosition + " --> 播放歌曲：" + mSongs.get(mPosition));
			}
			try {
				// The flag is set before writing so that the IOException the reader thread gets
				// once close() runs is treated as user-caused, and no failure broadcast is sent.
				if (command == Command.EXIT_PURPOSE) {
					mExceptionByUser = true;
				}
				dos.writeInt(command);
				if (command == Command.EXIT_PURPOSE) {
					// 断开连接
					close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 关闭流
	 */
	private void close() {
		try {
			if (dos != null) {
				dos.flush();
				dos.close();
			}
			if (ois != null) {
				ois.close();
			}
			if (mSocket != null) {
				mSocket.close();
				// Clearing the field makes later sendCommand calls do nothing until the next
				// connect.
				mSocket = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private Runnable startConn = new Runnable() {
		@SuppressWarnings("unchecked")
		@Override
		public void run() {// 返回歌曲列表
			try {
				mSocket = new Socket(mHost, PORT);
				ois = new ObjectInputStream(mSocket.getInputStream()) {
					@Override
					protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
						// Only ArrayList and SongInfor may be deserialized; any other class ends
						// the read with InvalidClassException, which is caught below as an
						// IOException.
						if (!desc.getName().equals(ArrayList.class.getName()) && !desc.getName().equals(SongInfor.class.getName())) {
							throw new InvalidClassException(desc.getName(), "not a song list");
						}
						return super.resolveClass(desc);
					}
				};
				dos = new DataOutputStream(mSocket.getOutputStream());
				mSongs = (ArrayList<SongInfor>) ois.readObject();
				Log.d(TAG, "歌曲：" + mSongs);
			} catch (UnknownHostException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
			// If the socket opened but the streams or the list read failed, mSocket is non-null,
			// so no failure is broadcast and the reader thread still starts.
			if (mSocket == null) {// 如果socket没有连接就向客户端发送连接失败
				// send connect failed Broadcast
				Intent intent = getBroadcastIntent(MusicActivity.TYPE_SOCKET_FAILED);
				sendBroadcast(intent);
			} else {
				// send songs to client and start the reading thread
				if (null != mSongs) {
					Intent intent = getBroadcastIntent(MusicActivity.TYPE_SONGS);
					intent.putExtra(MusicActivity.KEY_SONGS, mSongs);
					sendBroadcast(intent);
				}
				new Thread(socketRunnable).start();
			}
		}
	};

	private Intent getBroadcastIntent(int type) {
		Intent intent = new Intent(MusicActivity.BROADCAST_ACTION);
		intent.putExtra(MusicActivity.KEY_TYPE, type);
		return intent;
	}

	private Runnable socketRunnable = new Runnable() {

		@Override
		public void run() {
			try {
				Thread.sleep(200);
				DataInputStream dis = new DataInputStream(
						mSocket.getInputStream());
				// Loops until readInt throws, e.g. when the server closes the socket or close()
				// runs.
				while (true) {
					int resp = dis.readInt();// 接收自服务器的信息
					Log.d(TAG, "服务端响应：" + resp);
					// Broadcast the server response to client
					Intent intent = getBroadcastIntent(MusicActivity.TYPE_CMD);
					intent.putExtra(MusicActivity.KEY_CMD, resp);
					sendBroadcast(intent);
				}
			} catch (IOException e) {
				Log.d(TAG, "mExceptionByUser: " + mExceptionByUser);
				if (!mExceptionByUser) {
					// Cause by network problem, send cannot connect message
					// broadcast
					Intent intent = getBroadcastIntent(MusicActivity.TYPE_SOCKET_FAILED);
					sendBroadcast(intent);
				}
				// Reset so that a later network failure on a new connection is reported.
				mExceptionByUser = false;
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
