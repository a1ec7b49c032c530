/*
 * Builds WelComeActivity twice in one test so that the second run sees what the first left behind.
 * The first run shows Start, and tapping it opens MusicActivity. The second run has no Start
 * button and opens MusicActivity at once. assertOpensMusic checks the recorded next activity and
 * that the welcome screen finished.
 */
package com.renvivik.music_remote_control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {

	private static void assertOpensMusic(Activity activity) {
		assertEquals(MusicActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void welcomeOnFirstStartOnlyAndStartOpensMusic() {
		Activity first = Robolectric.buildActivity(WelComeActivity.class).setup().get();
		first.findViewById(R.id.btn_start).performClick();
		assertOpensMusic(first);

		Activity second = Robolectric.buildActivity(WelComeActivity.class).setup().get();
		assertNull(second.findViewById(R.id.btn_start));
		assertOpensMusic(second);
	}
}
