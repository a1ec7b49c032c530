/*
 * Integer codes kept in one class, with the negative values grouped apart from the positive ones.
 * The positive codes run from 101 to 116, except PLAY at 200.
 */
package server;

public class Command {
	public static final int EXIT = -1;
	public static final int CLOSE_SERVER = -2;
	public static final int EXIT_PURPOSE = -3;
	
	/**
	 * PLAY sits at 200, outside the 101 to 116 run used by the other positive codes.
	 */
	public static final int PLAY = 200;
	public static final int CONNECT = 101;
	public static final int PAUSE = 102;
	public static final int NEXT = 103;
	public static final int PREV = 104;
	public static final int SHUTDOWN = 105;
	public static final int REBOOT = 106;
	public static final int LOGOUT = 107;
	public static final int MODE_ORDER = 108;
	public static final int MODE_SHUFFLE = 109;
	public static final int MODE_LOOP = 110;
	public static final int MODE_ONE = 111;
	public static final int PLAY_CONTINUE= 112;
	public static final int SLEEP = 113;
	public static final int SLEEP_SHUTDOWN = 114;
	public static final int CANCEL_SLEEP = 115;
	public static final int UPDATE_DATA = 116;
	
	/**
	 * At 100, MAX_VOLUME is just below the lowest positive code, 101, so it equals none of them.
	 */
	public static final int MAX_VOLUME = 100;
}
