/*
 * Sends messages to android.util.Log under the fixed tag "Landalor", picking the Log method by
 * level. write obeys the static enabled flag, while writeAlways ignores it. The lazily created
 * singleton holds no state of its own.
 */
package ir.landalor;

import android.util.Log;

public class Logger {
	private final static String tag = "Landalor";
	private static Logger instance = null;
	private static boolean enabled = true;
	public enum LogLevel {
		Debug, Verbose, Info, Warn, Error, Assert
	}

	private Logger() {
	}

	private static Logger getInstance() {
		if (instance == null)
			instance = new Logger();
		return instance;
	}

	/**
	 * Assert, and also a null level, falls through every comparison to Log.wtf.
	 */
	private void print(String msg, LogLevel level, boolean isEnabled) {
		if (!isEnabled)
			return;
		if (level == LogLevel.Info)
			Log.i(tag, msg);
		else if (level == LogLevel.Verbose)
			Log.v(tag, msg);
		else if (level == LogLevel.Debug)
			Log.d(tag, msg);
		else if (level == LogLevel.Warn)
			Log.w(tag, msg);
		else if (level == LogLevel.Error)
			Log.e(tag, msg);
		else
			Log.wtf(tag, msg);
	}

	public static void write(LogLevel level, String msg) {
		getInstance().print(msg, level, enabled);

	}

	public static void writeAlways(LogLevel level, String msg) {
		getInstance().print(msg, level, true);

	}
}
