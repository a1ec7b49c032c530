/*
 * Drives the app end to end under Robolectric. The welcome screen's Start button records an
 * Intent, and that Intent is used by hand to build MusicActivity. The address is then typed into
 * its connect dialog, and PhoneHost pumps the service and main looper until songs arrive. The song
 * list is printed with a marker on the row whose playing indicator is visible, followed by the
 * header's title and second line.
 */
package com.renvivik.music_remote_control;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start here, with Robolectric as its host: a phone on the PC's Wi-Fi starts the app from
 * the launcher, taps Start, connects to the PC whose address is given as -Dpc=ADDRESS and prints
 * what the screen shows. Run by the README's start command against a running PC stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		// There is no default: the address comes only from the -Dpc system property.
		String pc = System.getProperty("pc");
		PhoneHost host = new PhoneHost();
		PhoneHost.joinWifi();
		Activity welcome = Robolectric.buildActivity(WelComeActivity.class).setup().get();
		welcome.findViewById(R.id.btn_start).performClick();
		// Robolectric does not launch the next activity itself, so the Intent recorded by the
		// click is taken and used to build MusicActivity.
		Intent intent = shadowOf(welcome).getNextStartedActivity();
		Activity music = Robolectric.buildActivity(MusicActivity.class, intent).setup().get();
		PhoneHost.connectTo(pc);
		ListView list = music.findViewById(R.id.song_listview);
		// waitFor delivers the started PlayService intents and idles the main looper for up to 5
		// s, so the list sent over the socket can reach the ListView.
		if (!host.waitFor(() -> list.getCount() > 0)) {
			throw new AssertionError("no songs from the PC at " + pc);
		}
		System.out.println("Songs on the PC at " + pc + ":");
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View item = adapter.getView(i, null, list);
			boolean playing = item.findViewById(R.id.playing_indicator).getVisibility() == View.VISIBLE;
			System.out.println((playing ? " > " : "   ") + ((TextView) item.findViewById(R.id.song_name)).getText());
		}
		System.out.println("Now playing: " + ((TextView) music.findViewById(R.id.song_name)).getText()
				+ " (" + ((TextView) music.findViewById(R.id.song_singer)).getText() + ")");
	}
}
