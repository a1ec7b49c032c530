/*
 * Checks MusicActivity's connect flow against a loopback peer on port 1688. It covers the rules
 * for the typed address, the progress dialog and the saved host, auto-connect on a later start,
 * and each way a connection can fail. PhoneHost presses the dialog buttons and hands started
 * service intents to PlayService. setUp joins Wi-Fi first, because otherwise the activity opens a
 * different dialog. tearDown stops the service and the PC so that the next test can bind the port
 * again.
 */
package com.renvivik.music_remote_control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
	private final PhoneHost host = new PhoneHost();

	@Before
	public void setUp() {
		PhoneHost.joinWifi();
	}

	@After
	public void tearDown() throws Exception {
		host.shutDown();
	}

	/**
	 * Counts every dialog shown so far whose title is "连接失败". A failure shown twice counts 2,
	 * which lets tests assert that it appears exactly once.
	 */
	private static long failureDialogs() {
		return ShadowDialog.getShownDialogs().stream()
				.filter(d -> "连接失败".equals(String.valueOf(shadowOf(d).getTitle()))).count();
	}

	/**
	 * True once the list holds exactly count rows, within waitFor's 5 s.
	 */
	private boolean songsShown(Activity activity, int count) throws Exception {
		ListView list = activity.findViewById(R.id.song_listview);
		return host.waitFor(() -> list.getCount() == count);
	}

	@Test
	public void badAddressStaysInTheDialogAndAGoodOneConnects() throws Exception {
		// Two songs, so a finished connect shows up as a list of 2 rows.
		host.startPc("A|x@y", "B|x@y");
		Activity activity = Robolectric.buildActivity(MusicActivity.class).setup().get();
		Dialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText address = dialog.findViewById(R.id.editText);
		// Neither a malformed address nor an empty one closes the dialog. Each sets an error on
		// the field, and the dialog stays attached.
		for (String bad : new String[] { "127.0.0.a", "" }) {
			PhoneHost.connectTo(bad);
			assertNotNull(address.getError());
			assertTrue(dialog.getWindow().getDecorView().isAttachedToWindow());
		}
		PhoneHost.connectTo("127.0.0.1");
		// A valid address replaces the connect dialog with a progress dialog while the connection
		// is made.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
		assertTrue(songsShown(activity, 2));
		assertFalse(dialog.getWindow().getDecorView().isAttachedToWindow());
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// The accepted address is saved under "host" in the activity's private preferences.
		assertEquals("127.0.0.1", activity.getPreferences(Activity.MODE_PRIVATE).getString("host", null));
	}

	@Test
	public void addressRule() {
		// get() without setup() only constructs the activity, which is enough to read the
		// ipRegular field.
		String rule = Robolectric.buildActivity(MusicActivity.class).get().ipRegular;
		for (String good : new String[] { "127.0.0.1", "1.0.0.0", "255.255.255.255", "99.249.10.200" }) {
			assertTrue(good, good.matches(rule));
		}
		// Rejects 0 as the first octet, values over 255, three or five parts, leading zeros, and a
		// leading space.
		for (String bad : new String[] { "0.1.1.1", "256.1.1.1", "1.1.1", "1.1.1.1.1", "01.1.1.1", "1.1.1.01", " 1.1.1.1" }) {
			assertFalse(bad, bad.matches(rule));
		}
	}

	@Test
	public void autoConnectStartsWithoutTheDialog() throws Exception {
		host.startPc("A|x@y");
		ActivityController<MusicActivity> first = Robolectric.buildActivity(MusicActivity.class).setup();
		// Ticking the checkBox in the connect dialog is what lets the next start connect without
		// asking.
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.checkBox).performClick();
		PhoneHost.connectTo("127.0.0.1");
		assertTrue(songsShown(first.get(), 1));
		// Destroying the first activity and then running services delivers whatever start or stop
		// the destroy caused.
		first.destroy();
		host.runServices();

		Activity next = Robolectric.buildActivity(MusicActivity.class).setup().get();
		// The second start goes straight to the progress dialog, skipping the connect dialog.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
		assertTrue(songsShown(next, 1));
	}

	@Test
	public void nothingListeningShowsTheFailureOnceAndReconnectAsksAgain() throws Exception {
		// Nothing listens on 1688 here, so the connection is refused.
		Robolectric.buildActivity(MusicActivity.class).setup();
		PhoneHost.connectTo("127.0.0.1");
		assertTrue(host.waitFor(() -> failureDialogs() == 1));
		// Five more seconds of looper time must not bring a second failure dialog for the same
		// attempt.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(1, failureDialogs());
		// OK on the failure dialog brings back the connect dialog, titled "连接到电脑".
		PhoneHost.tap(DialogInterface.BUTTON_POSITIVE);
		assertEquals("连接到电脑", PhoneHost.latestTitle());
	}

	@Test
	public void silentPeerFailsAfterFiveSeconds() throws Exception {
		// The socket is bound but never accepts or sends, so the connection opens but no song list
		// comes. settle shows that no failure appears at first; the failure is expected only after
		// 5 s of looper time.
		try (ServerSocket silent = new ServerSocket(1688)) {
			Robolectric.buildActivity(MusicActivity.class).setup();
			PhoneHost.connectTo("127.0.0.1");
			host.settle();
			assertEquals(0, failureDialogs());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
			assertEquals(1, failureDialogs());
		}
	}

	@Test
	public void exitWhileConnectingShowsNoFailureAfterwards() {
		// Destroying the activity mid-connect must leave no failure dialog to pop up later, even
		// after 5 s of looper time.
		ActivityController<MusicActivity> controller = Robolectric.buildActivity(MusicActivity.class).setup();
		PhoneHost.connectTo("127.0.0.1");
		controller.destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(0, failureDialogs());
	}

	@Test
	public void aPeerThatSendsSomethingElseThanSongsFails() throws Exception {
		// The peer sends a serialized list of Integers rather than songs, and the app must treat
		// that as a failed connect.
		try (ServerSocket other = new ServerSocket(1688)) {
			new Thread(() -> {
				try (Socket phone = other.accept(); ObjectOutputStream out = new ObjectOutputStream(phone.getOutputStream())) {
					out.writeObject(new ArrayList<>(Arrays.asList(1, 2)));
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			}).start();
			Robolectric.buildActivity(MusicActivity.class).setup();
			PhoneHost.connectTo("127.0.0.1");
			assertTrue(host.waitFor(() -> failureDialogs() == 1));
		}
	}

	@Test
	public void droppedConnectionShowsTheFailure() throws Exception {
		host.startPc("A|x@y");
		Activity activity = Robolectric.buildActivity(MusicActivity.class).setup().get();
		PhoneHost.connectTo("127.0.0.1");
		assertTrue(songsShown(activity, 1));
		// stop() closes the PC's server and its sockets, which ends the live connection; that must
		// also raise the failure dialog.
		host.pc.stop();
		assertTrue(host.waitFor(() -> failureDialogs() == 1));
	}
}
