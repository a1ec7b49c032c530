/*
 * Stand-in for the PC's music player, the program at the other end of PlayService, which is not to
 * be had here. It speaks the app's protocol on TCP port 1688 as a player would: it sends each phone
 * its song list, then answers the phone's commands, and prints each command and what it did.
 * It plays no sound and commands nothing: shutdown, restart and log off are only printed.
 *
 *   java -cp target/classes server.PcPlayerStandIn [song file, default stubs/songs.txt]
 *
 * A song file has one song a line, "title|album@artist". A line "update" typed on its standard
 * input re-reads the file and tells the phones to fetch the list again.
 */
package server;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

public class PcPlayerStandIn {
	public static final int PORT = 1688;
	private final File mSongFile;
	private final PrintStream mOut;
	private final ServerSocket mServer;
	private final List<Socket> mPhones = new CopyOnWriteArrayList<Socket>();
	private final Random mRandom = new Random();
	private ArrayList<SongInfor> mSongs;
	private int mCurrent;
	private int mMode = Command.MODE_ORDER;

	public PcPlayerStandIn(File songFile, PrintStream out) throws IOException {
		mSongFile = songFile;
		mOut = out;
		mSongs = readSongs();
		mServer = new ServerSocket(PORT);
	}

	public static void main(String[] args) throws IOException {
		final PcPlayerStandIn pc = new PcPlayerStandIn(new File(args.length > 0 ? args[0] : "stubs/songs.txt"), System.out);
		Thread console = new Thread(() -> {
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			try {
				for (String line; (line = in.readLine()) != null;) {
					if (line.trim().equals("update")) {
						pc.update();
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		});
		console.setDaemon(true);
		console.start();
		pc.mOut.println("listening on port " + PORT + " with " + pc.mSongs.size() + " songs");
		pc.serve();
	}

	private ArrayList<SongInfor> readSongs() throws IOException {
		ArrayList<SongInfor> songs = new ArrayList<SongInfor>();
		for (String line : Files.readAllLines(mSongFile.toPath(), StandardCharsets.UTF_8)) {
			if (!line.trim().isEmpty()) {
				String[] parts = line.split("\\|", 2);
				SongInfor song = new SongInfor();
				song.name = parts[0];
				song.infor = parts.length > 1 ? parts[1] : "";
				songs.add(song);
			}
		}
		return songs;
	}

	/** Accepts phones, each on a thread of its own, until stopped. */
	public void serve() {
		try {
			while (true) {
				final Socket phone = mServer.accept();
				new Thread(() -> talk(phone)).start();
			}
		} catch (IOException e) {
			mOut.println("stopped");
		}
	}

	private void talk(Socket phone) {
		mOut.println("phone connected: " + phone.getInetAddress().getHostAddress());
		try (Socket s = phone) {
			ObjectOutputStream oos = new ObjectOutputStream(s.getOutputStream());
			synchronized (this) {
				oos.writeObject(mSongs);
			}
			oos.flush();
			mPhones.add(s);
			DataInputStream in = new DataInputStream(s.getInputStream());
			while (answer(in.readInt(), s)) {
			}
		} catch (IOException e) {
			mOut.println("phone gone: " + e);
		} finally {
			mPhones.remove(phone);
		}
	}

	/** Does what the player does for one command; false when that phone's connection ends. */
	private synchronized boolean answer(int cmd, Socket phone) throws IOException {
		mOut.print("command " + cmd + ": ");
		int report;
		if (cmd >= Command.PLAY) {
			mCurrent = cmd - Command.PLAY;
			report = play();
		} else {
			switch (cmd) {
			case Command.PLAY_CONTINUE:
				report = play();
				break;
			case Command.PAUSE:
				mOut.println("paused");
				report = Command.PAUSE;
				break;
			case Command.NEXT:
			case Command.PREV:
				mCurrent = move(cmd == Command.NEXT ? 1 : -1);
				report = play();
				break;
			case Command.MODE_ORDER:
			case Command.MODE_SHUFFLE:
			case Command.MODE_LOOP:
			case Command.MODE_ONE:
				mMode = cmd;
				mOut.println("play mode " + cmd);
				report = cmd;
				break;
			case Command.SHUTDOWN:
				mOut.println("the PC would shut down now");
				return true;
			case Command.REBOOT:
				mOut.println("the PC would restart now");
				return true;
			case Command.LOGOUT:
				mOut.println("the PC would log off now");
				return true;
			case Command.EXIT:
			case Command.EXIT_PURPOSE:
				mOut.println("phone left");
				return false;
			case Command.CLOSE_SERVER:
				mOut.println("stopping");
				stop();
				return false;
			default:
				if (cmd < 0 || cmd > Command.MAX_VOLUME) {
					mOut.println("unknown");
					return true;
				}
				mOut.println("volume " + cmd);
				report = cmd;
				break;
			}
		}
		new DataOutputStream(phone.getOutputStream()).writeInt(report);
		return true;
	}

	private int play() {
		mOut.println("playing " + mCurrent + " " + mSongs.get(mCurrent).name);
		return Command.PLAY + mCurrent;
	}

	/** The song that next (step 1) or previous (step -1) goes to in the current mode. */
	private int move(int step) {
		int count = mSongs.size();
		switch (mMode) {
		case Command.MODE_SHUFFLE:
			return mRandom.nextInt(count);
		case Command.MODE_LOOP:
			return (mCurrent + step + count) % count;
		case Command.MODE_ONE:
			return mCurrent;
		default:
			return Math.max(0, Math.min(count - 1, mCurrent + step));
		}
	}

	/** Re-reads the song file and tells each phone to fetch the list again. */
	public synchronized void update() throws IOException {
		mSongs = readSongs();
		mOut.println("songs updated: " + mSongs.size());
		for (Socket phone : mPhones) {
			new DataOutputStream(phone.getOutputStream()).writeInt(Command.UPDATE_DATA);
		}
	}

	/** Stops listening and drops every phone. */
	public void stop() throws IOException {
		mServer.close();
		for (Socket phone : mPhones) {
			phone.close();
		}
	}
}
