/*
 * Covers MusicActivity's Wi-Fi check at start, told apart by the title of the dialog it shows.
 * Connected Wi-Fi goes on to "连接到电脑". Wi-Fi that is on but unconnected shows "未连接到网络", whose OK
 * exits. Wi-Fi off asks "开启WiFi": OK turns it on and waits for a connection, while Cancel exits.
 * The second test calls no joinWifi and relies on Robolectric's default network state not counting
 * as connected Wi-Fi.
 */
package com.renvivik.music_remote_control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WifiCheckTest {

	private static WifiManager wifiOff() {
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(false);
		return wifi;
	}

	@Test
	public void connectedWifiGoesOnToTheConnectDialog() {
		PhoneHost.joinWifi();
		Robolectric.buildActivity(MusicActivity.class).setup();
		assertEquals("连接到电脑", PhoneHost.latestTitle());
	}

	@Test
	public void wifiOnButNotConnectedShowsADialogWhoseOkExits() {
		Activity activity = Robolectric.buildActivity(MusicActivity.class).setup().get();
		assertEquals("未连接到网络", PhoneHost.latestTitle());
		PhoneHost.tap(DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void wifiOffAsksAndOkTurnsItOnThenGoesOnOnceConnected() throws Exception {
		WifiManager wifi = wifiOff();
		Robolectric.buildActivity(MusicActivity.class).setup();
		assertEquals("开启WiFi", PhoneHost.latestTitle());
		PhoneHost.tap(DialogInterface.BUTTON_POSITIVE);
		PhoneHost.joinWifi();
		// A fresh PhoneHost is used only for waitFor, to idle the looper while the app notices the
		// new connection.
		assertTrue(new PhoneHost().waitFor(() -> "连接到电脑".equals(PhoneHost.latestTitle())));
		assertTrue(wifi.isWifiEnabled());
	}

	@Test
	public void wifiThatDoesNotTurnOnFailsAfterThirtySeconds() throws Exception {
		WifiManager wifi = wifiOff();
		// setWifiModifiable(false) stops setWifiEnabled from taking effect, so Wi-Fi never comes
		// on. The test sleeps 30 s of real time before it looks for the "连接失败" dialog.
		shadowOf(wifi).setWifiModifiable(false);
		Robolectric.buildActivity(MusicActivity.class).setup();
		PhoneHost.tap(DialogInterface.BUTTON_POSITIVE);
		Thread.sleep(30000);
		assertTrue(new PhoneHost().waitFor(() -> "连接失败".equals(PhoneHost.latestTitle())));
	}

	@Test
	public void wifiOffAndCancelExits() {
		wifiOff();
		Activity activity = Robolectric.buildActivity(MusicActivity.class).setup().get();
		PhoneHost.tap(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());
	}
}
