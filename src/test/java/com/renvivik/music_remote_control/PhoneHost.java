/*
 * Does the parts that Robolectric leaves to the tests. Recorded startService and stopService calls
 * are turned into calls on a single PlayService, and idling the main looper lets the service's
 * posted results reach the UI. A PcPlayerStandIn runs on its own thread, and its printed lines are
 * captured. waitFor is the polling loop that every test uses, and settle and shutDown build on it.
 * The static helpers act on whichever dialog was shown last.
 */
package com.renvivik.music_remote_control;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;

import server.PcPlayerStandIn;

/** Does the host's part, as Android would, for the tests and the start. */
class PhoneHost {
	/**
	 * Created by runServices on the first started intent; set back to null when the app stops the
	 * service.
	 */
	PlayService service;
	PcPlayerStandIn pc;
	File songFile;
	/**
	 * Holds everything the PC prints; pcLog reads it as UTF-8 so tests can match Chinese titles.
	 */
	private final ByteArrayOutputStream pcLog = new ByteArrayOutputStream();

	/** Starts the PC stand-in on loopback with these songs ("title|album@artist"). */
	void startPc(String... songs) throws IOException {
		// The file is kept so a test can rewrite it and then call pc.update().
		songFile = File.createTempFile("songs", ".txt");
		songFile.deleteOnExit();
		Files.write(songFile.toPath(), Arrays.asList(songs));
		// The PC binds port 1688 in its constructor, so the previous PC must be stopped first. The
		// auto-flushing stream makes each println visible to pcLog at once.
		pc = new PcPlayerStandIn(songFile, new PrintStream(pcLog, true, "UTF-8"));
		new Thread(pc::serve).start();
	}

	/** What the PC stand-in printed so far. */
	String pcLog() {
		return pcLog.toString(StandardCharsets.UTF_8);
	}

	/** Ends the service's connection and stops the PC stand-in; its last broadcasts land here. */
	void shutDown() throws Exception {
		// Pending starts and stops are delivered first, so the service stopped here is the current
		// one.
		runServices();
		if (service != null) {
			service.onDestroy();
		}
		if (pc != null) {
			pc.stop();
		}
		// Lets the last messages from both sides land before the next test binds the port again.
		settle();
	}

	/** Gives the threads of the service and the PC a moment, then lets what they sent land. */
	void settle() throws InterruptedException {
		// Waits a fixed 300 ms for the socket threads. A single pass of waitFor, whose condition
		// is always true, then runs the services and idles the looper once.
		Thread.sleep(300);
		waitFor(() -> true);
	}

	/** Puts the phone on a connected Wi-Fi network. */
	static void joinWifi() {
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Robolectric's ConnectivityManager will report this connected Wi-Fi network.
		// WifiCheckTest shows that without it MusicActivity does not open the connect dialog.
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
						true, NetworkInfo.State.CONNECTED));
	}

	/** Types the address into the open connect dialog and taps OK. */
	static void connectTo(String host) {
		// The latest dialog must be the connect dialog, which holds R.id.editText.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.editText)).setText(host);
		tap(DialogInterface.BUTTON_POSITIVE);
	}

	/** The title of the latest dialog, or null. */
	static String latestTitle() {
		CharSequence title = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle();
		return title == null ? null : title.toString();
	}

	/** Taps a button of the latest dialog. */
	static void tap(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Idling runs what the click posted to the main looper, such as showing the next dialog,
		// before the caller checks it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Hands each intent that the app started to PlayService, and stops it when the app does. */
	void runServices() {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		// Each recorded intent is taken off Robolectric's queue once. The single service is
		// created on the first and gets every later one, always with startId 1.
		for (Intent intent; (intent = app.getNextStartedService()) != null;) {
			if (service == null) {
				service = Robolectric.buildService(PlayService.class).create().get();
			}
			service.onStartCommand(intent, 0, 1);
		}
		// A recorded stopService destroys the service and forgets it, so the next started intent
		// creates a new one.
		if (service != null && app.getNextStoppedService() != null) {
			service.onDestroy();
			service = null;
		}
	}

	/** Runs the services and idles the main looper until the condition holds; false after 5 s. */
	boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		// The deadline is by wall clock. Each round first delivers service intents and idles the
		// looper, then checks, so a condition that already holds costs no sleep. Otherwise the
		// round repeats every 20 ms, with one last check after the deadline passes.
		long end = System.currentTimeMillis() + 5000;
		while (true) {
			runServices();
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(20);
		}
	}
}
