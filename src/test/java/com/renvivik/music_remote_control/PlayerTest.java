/*
 * Exercises the connected player screen. Each test taps views or dialog buttons in MusicActivity,
 * then checks both the UI and the lines PcPlayerStandIn printed for the commands it received.
 * connect starts four songs on loopback and waits for the list, so every test begins with song 0
 * current and a live PlayService in host.service. Replies arrive on socket threads and reach the
 * views only when the looper is idled, so checks go through pcSaid, nowPlaying or waitFor.
 * tearDown closes both sides so that port 1688 is free for the next test.
 */
package com.renvivik.music_remote_control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.TimerTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.Command;

/** The player screen and its side menu, with the app connected to the PC stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
	private final PhoneHost host = new PhoneHost();
	private ActivityController<MusicActivity> controller;
	private MusicActivity activity;
	private ListView list;

	@Before
	public void connect() throws Exception {
		PhoneHost.joinWifi();
		// The infos cover several shapes, including an empty one after the bar;
		// songInforShowsAlbumAndArtistOrMusic checks how each is displayed.
		host.startPc("晚风|夏日之歌@林小雨", "Morning Light|Sunrise@The Band", "Blue River|Road Songs@Walker", "雨天|");
		controller = Robolectric.buildActivity(MusicActivity.class).setup();
		activity = controller.get();
		list = activity.findViewById(R.id.song_listview);
		PhoneHost.connectTo("127.0.0.1");
		// The list fills only after the songs arrive over the socket and are delivered on the main
		// looper.
		assertTrue(host.waitFor(() -> list.getCount() == 4));
	}

	@After
	public void tearDown() throws Exception {
		host.shutDown();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private void tap(int id) {
		activity.findViewById(id).performClick();
	}

	/**
	 * Robolectric records the resource a drawable was made from, and comparing that id is how the
	 * icons are told apart.
	 */
	private static int resId(Drawable drawable) {
		return shadowOf(drawable).getCreatedFromResId();
	}

	private int playButton() {
		return resId(((ImageView) activity.findViewById(R.id.btn_play)).getDrawable());
	}

	/** Waits until the PC stand-in has printed this line. */
	private boolean pcSaid(String line) throws Exception {
		return host.waitFor(() -> host.pcLog().contains(line));
	}

	private boolean nowPlaying(String title) throws Exception {
		return host.waitFor(() -> text(R.id.song_name).equals(title));
	}

	@Test
	public void songListAndNowPlaying() {
		for (int i = 0; i < 4; i++) {
			View item = list.getAdapter().getView(i, null, list);
			assertEquals(new String[] { "晚风", "Morning Light", "Blue River", "雨天" }[i],
					((TextView) item.findViewById(R.id.song_name)).getText());
			assertEquals(i == 0 ? View.VISIBLE : View.GONE, item.findViewById(R.id.playing_indicator).getVisibility());
		}
		assertEquals("晚风", text(R.id.song_name));
		assertEquals("夏日之歌  |  林小雨", text(R.id.song_singer));
	}

	@Test
	public void tappingASongPlaysIt() throws Exception {
		// A click on row 2 sends that index to the PC, which prints "playing 2". Its reply must
		// set the title, the pause icon and row 2's indicator.
		list.performItemClick(null, 2, 0);
		assertTrue(nowPlaying("Blue River"));
		assertTrue(pcSaid("command 202: playing 2"));
		assertEquals(R.drawable.main_pause_selector, playButton());
		assertEquals(View.VISIBLE, list.getAdapter().getView(2, null, list).findViewById(R.id.playing_indicator).getVisibility());
	}

	@Test
	public void songInforShowsAlbumAndArtistOrMusic() throws Exception {
		// Rows 1 to 3 are played in turn, each paired with the second header line the app must
		// show for that song's info.
		String[][] shown = { { "Morning Light", "Sunrise" }, { "Blue River", "Music  |  Walker" }, { "雨天", "" } };
		for (int i = 0; i < shown.length; i++) {
			list.performItemClick(null, i + 1, 0);
			assertTrue(nowPlaying(shown[i][0]));
			assertEquals(shown[i][1], text(R.id.song_singer));
		}
	}

	@Test
	public void playButtonResumesAndPauses() throws Exception {
		// The first tap resumes, and the PC answers with song 0; the button turns to pause. The
		// second tap sends pause, and the play icon returns.
		tap(R.id.btn_play);
		assertTrue(pcSaid("command 112: playing 0"));
		assertTrue(host.waitFor(() -> playButton() == R.drawable.main_pause_selector));
		tap(R.id.btn_play);
		assertTrue(pcSaid("command 102: paused"));
		assertTrue(host.waitFor(() -> playButton() == R.drawable.main_play_selector));
	}

	@Test
	public void nextAndPrevious() throws Exception {
		// From song 0, next goes to 1 and previous back to 0. The PC is in order mode, where move
		// clamps the index between 0 and count - 1.
		tap(R.id.btn_next);
		assertTrue(nowPlaying("Morning Light"));
		tap(R.id.btn_prev);
		assertTrue(nowPlaying("晚风"));
		assertTrue(pcSaid("command 104: playing 0"));
	}

	@Test
	public void volumeKeysSetTheVolumeOnBothSides() throws Exception {
		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		// Starting from stream volume 7, volume up must send 53 and, after the PC echoes it, raise
		// the phone's stream to 8. Volume down must send 46 and return to 7. settle gives each
		// echo time to land before the volume is read.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
		activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertTrue(pcSaid("command 53: volume 53"));
		host.settle();
		assertEquals(8, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertTrue(pcSaid("command 46: volume 46"));
		host.settle();
		assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void playModeCyclesThroughAllFourAndBack() throws Exception {
		TextView mode = activity.findViewById(R.id.play_mode);
		// Each tap moves on from sequence to shuffle, list loop, single repeat and back to
		// sequence. The label, its left drawable and the mode number the PC prints (109, 110, 111,
		// then 108) must change together.
		int[][] cycle = { { 109, R.string.mode_shuffer, R.drawable.menu_shuffle },
				{ 110, R.string.mode_loop, R.drawable.menu_list_reapeat },
				{ 111, R.string.mode_one, R.drawable.menu_single_repeat },
				{ 108, R.string.mode_order, R.drawable.menu_sequence_play } };
		for (int[] step : cycle) {
			tap(R.id.play_mode);
			assertEquals(activity.getString(step[1]), mode.getText().toString());
			assertEquals(step[2], resId(mode.getCompoundDrawables()[0]));
			assertTrue(pcSaid("command " + step[0] + ": play mode " + step[0]));
		}
	}

	@Test
	public void sleepTimerShutsThePcDownAndExitsWhenTimeIsUp() throws Exception {
		// The minutes field starts at "10". With 0 minutes and the box ticked, the timer fires at
		// once: the PC gets shutdown, then the close-server command that stops it, and the
		// activity finishes.
		tap(R.id.sleep_mode);
		EditText minutes = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.editText);
		assertEquals("10", minutes.getText().toString());
		minutes.setText("0");
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.checkBox).performClick();
		PhoneHost.tap(DialogInterface.BUTTON_POSITIVE);
		assertEquals("0分钟后退出并关闭电脑", ShadowToast.getTextOfLatestToast());
		assertTrue(pcSaid("command 105: the PC would shut down now"));
		assertTrue(pcSaid("command -2: stopping"));
		assertTrue(host.waitFor(activity::isFinishing));
	}

	@Test
	public void sleepTimerKeepsItsMinutesAndCancels() throws Exception {
		// A set timer turns the label sleep_color. Tapping the label again cancels the timer
		// instead of opening the dialog, and the text turns white again. The next dialog offers
		// the last value, 3, and an empty entry sets no timer.
		TextView sleep = activity.findViewById(R.id.sleep_mode);
		tap(R.id.sleep_mode);
		((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.editText)).setText("3");
		PhoneHost.tap(DialogInterface.BUTTON_POSITIVE);
		assertEquals("3分钟后退出", ShadowToast.getTextOfLatestToast());
		assertEquals(activity.getResources().getColor(R.color.sleep_color), sleep.getCurrentTextColor());
		tap(R.id.sleep_mode);
		assertEquals("睡眠模式取消", ShadowToast.getTextOfLatestToast());
		assertEquals(0xFFFFFFFF, sleep.getCurrentTextColor());
		tap(R.id.sleep_mode);
		EditText minutes = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.editText);
		assertEquals("3", minutes.getText().toString());
		minutes.setText("");
		PhoneHost.tap(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0xFFFFFFFF, sleep.getCurrentTextColor());
	}

	@Test
	public void aSecondSleepTimerCancelsTheFirst() throws Exception {
		// Calls the service directly with the same one-minute SLEEP intent twice, reading mTask by
		// reflection in between.
		Intent sleep = new Intent().putExtra(PlayService.KEY_OPERATION, Command.SLEEP).putExtra(PlayService.KEY_SLEEP_TIME, 1);
		host.service.onStartCommand(sleep, 0, 1);
		Field task = PlayService.class.getDeclaredField("mTask");
		task.setAccessible(true);
		TimerTask first = (TimerTask) task.get(host.service);
		host.service.onStartCommand(sleep, 0, 2);
		// TimerTask.cancel returns false for a task already cancelled. The one-minute task cannot
		// have run yet, so false shows that the second start cancelled the first.
		assertFalse("the first timer was still set", first.cancel());
	}

	@Test
	public void pcPowerCommandsAfterTheirConfirmation() throws Exception {
		// The first shutdown is refused with the negative button. Once the "phone connected" lines
		// are stripped, the log must hold exactly one shutdown, one restart and one log off, in
		// that order.
		tap(R.id.shutdown);
		PhoneHost.tap(DialogInterface.BUTTON_NEGATIVE);
		tap(R.id.shutdown);
		PhoneHost.tap(DialogInterface.BUTTON_POSITIVE);
		tap(R.id.restart);
		PhoneHost.tap(DialogInterface.BUTTON_POSITIVE);
		tap(R.id.logout);
		PhoneHost.tap(DialogInterface.BUTTON_POSITIVE);
		assertTrue(pcSaid("command 107: the PC would log off now"));
		assertEquals("command 105: the PC would shut down now\ncommand 106: the PC would restart now\n"
				+ "command 107: the PC would log off now\n", host.pcLog().replaceAll("(?m)^phone connected.*\n", ""));
	}

	@Test
	public void changePcFromTheMenuReconnectsAndCancelOnlyCloses() throws Exception {
		View menu = activity.findViewById(R.id.slideMenu);
		// The slide menu is scrolled open so that btn_exit's effect of closing it shows as scrollX
		// 0. Cancel in the dialog that follows must leave the activity running.
		menu.scrollTo(-100, 0);
		tap(R.id.btn_exit);
		assertEquals(0, menu.getScrollX());
		PhoneHost.tap(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(activity.isFinishing());
		tap(R.id.btn_exit);
		// Connecting again must first end the old connection, which the PC prints as "phone left",
		// immediately before the new "phone connected".
		PhoneHost.connectTo("127.0.0.1");
		assertTrue(pcSaid("command -3: phone left\nphone connected"));
		assertTrue(host.waitFor(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing()));
	}

	@Test
	public void refreshFromThePcReloadsTheSongsOnceForARepeatedReport() throws Exception {
		// Appends a fifth song and makes the PC send UPDATE_DATA, after which the phone fetches
		// the list again.
		Files.write(host.songFile.toPath(), "新歌|新专辑@新歌手\n".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
		host.pc.update();
		assertTrue(host.waitFor(() -> list.getCount() == 5));
		// A second update with the same file must not cause a second reload. split(...).length - 1
		// counts the "command -3" exits the phone sends when it reconnects, and that count must
		// stay at 1.
		host.pc.update();
		host.settle();
		assertEquals(1, host.pcLog().split("command -3").length - 1);
		// The new row 4 must be playable. Rewriting the file with a single song then shrinks the
		// list to one row.
		list.performItemClick(null, 4, 0);
		assertTrue(nowPlaying("新歌"));
		Files.write(host.songFile.toPath(), "晚风|夏日之歌@林小雨\n".getBytes(StandardCharsets.UTF_8));
		host.pc.update();
		assertTrue(host.waitFor(() -> list.getCount() == 1));
	}

	/** What Back does in an activity (Robolectric's onBackPressed skips the activity's own finish). */
	private void back() {
		activity.finishAfterTransition();
	}

	@Test
	public void backTwiceExitsAndTellsThePc() throws Exception {
		// The first Back only shows the "再按一次退出程序" toast, and the second finishes the activity.
		// destroy must then send the exit the PC prints as "command -1" and stop the service;
		// runServices inside pcSaid's waitFor then sets host.service to null.
		back();
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		back();
		assertTrue(activity.isFinishing());
		controller.destroy();
		assertTrue(pcSaid("command -1: phone left"));
		assertNull(host.service);
	}
}
