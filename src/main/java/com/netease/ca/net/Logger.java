/*
 * Sends tagged messages to the Android log and keeps one on-disk log file per init call, which a
 * background thread fills and zipFile can pack. init must run before writeLog or zipFile can do
 * anything: until then writer and logFile are null, so writes are dropped and zipFile returns
 * false.
 */
package com.netease.ca.net;

import android.util.Log;

import com.netease.ca.app.CaApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 日志工具。Messages go to android.util.Log; LogcatThread copies the logcat output into the log
 * file, which zipFile packs for the feedback upload.
 */
public final class Logger {
	/** The open log file, null until init succeeds. */
	static File logFile;
	/**
	 * Started once per process by the first init, and marked as a daemon so it never keeps the
	 * process alive.
	 */
	static LogcatThread logcatThread;
	private static File logDir;
	private static Writer writer;

	private Logger() {
	}

	/**
	 * Opens a fresh log file "prefix.log" in the app's log directory and starts copying logcat
	 * into it. Without a logcat (or a writable directory) the file simply stays empty or unset.
	 */
	public static synchronized void init(String packageName, String prefix) {
		try {
			// The previous writer is closed first so a repeated init does not leave its file
			// handle open.
			if (writer != null) {
				writer.close();
			}
			// Both fields are reset before the new file opens, so a failed open leaves no stale
			// file or writer behind.
			logFile = null;
			writer = null;
			logDir = new File(CaApp.getInstance().getApplicationInfo().dataDir, "log");
			logDir.mkdirs();
			File file = new File(logDir, prefix + ".log");
			// append is false, so the file is truncated and each init starts an empty log.
			writer = new FileWriter(file, false);
			logFile = file;
		} catch (IOException e) {
			Log.w("Logger", "open log file failed: " + e.toString());
		}
		// Checked outside the try, so the copy thread starts even when the file could not be
		// opened.
		if (logcatThread == null) {
			logcatThread = new LogcatThread();
			logcatThread.setDaemon(true);
			logcatThread.start();
		}
	}

	/**
	 * synchronized with init and zipFile, so a write never overlaps a writer swap or a flush.
	 */
	static synchronized void writeLog(String tag, String msg) {
		if (writer != null) {
			try {
				writer.write(tag + ": " + msg + "\n");
			} catch (IOException e) {
				Log.w("Logger", "write log failed: " + e.toString());
			}
		}
	}

	public static File getZipFile(String zipName) {
		// Resolves to the log directory set by init; before init, logDir is null and the name
		// resolves against the working directory.
		return new File(logDir, zipName);
	}

	/**
	 * Packs the log file into getZipFile(zipName). Returns false when there is no log file or the
	 * zip cannot be written.
	 */
	public static synchronized boolean zipFile(String zipName) {
		if (logFile == null) {
			return false;
		}
		try {
			// Flushed first so buffered lines reach the file before it is copied into the zip.
			writer.flush();
			ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(getZipFile(zipName)));
			// The zip holds a single entry named after the log file, for example "prefix.log".
			zos.putNextEntry(new ZipEntry(logFile.getName()));
			FileInputStream in = new FileInputStream(logFile);
			byte[] buf = new byte[4096];
			int count;
			while ((count = in.read(buf)) != -1) {
				zos.write(buf, 0, count);
			}
			in.close();
			zos.closeEntry();
			zos.close();
			return true;
		} catch (IOException e) {
			Log.w("Logger", "zip log failed: " + e.toString());
		}
		return false;
	}

	/**
	 * The level methods pass msg through String.valueOf, so a null message logs as "null" instead
	 * of failing.
	 */
	public static void debug(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void d(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void info(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void log(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void warn(String tag, String msg) {
		Log.w(tag, String.valueOf(msg));
	}

	public static void error(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void trace(String tag, String msg) {
		Log.v(tag, String.valueOf(msg));
	}
}
