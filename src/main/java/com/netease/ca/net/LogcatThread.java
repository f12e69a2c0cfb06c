/*
 * On a background thread, runs logcat with time-stamped output and copies each line to
 * Logger.writeLog while Logger.logFile is set. It stops when stopped is set or the stream ends,
 * then destroys the process and clears Logger.logcatThread.
 */
package com.netease.ca.net;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

final class LogcatThread extends Thread {
	private Process process;
	private boolean stopped;

	@Override
	public void run() {
		try {
			Logger.info("PaintLogThread:", "start");
			ArrayList<String> params = new ArrayList<String>();
			params.add("logcat");
			params.add("-v");
			params.add("time");
			process = Runtime.getRuntime().exec(params.toArray(new String[params.size()]));
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			// stopped is checked only between reads, so a blocked readLine keeps the thread
			// running until the next line arrives or the stream ends.
			while (!stopped) {
				String line = bufferedReader.readLine();
				// Lines are dropped while no log file is open.
				if (line != null && Logger.logFile != null) {
					Logger.writeLog("SysLog", line);
					continue;
				}
				if (line == null) {
					Log.i("PaintLogThread:", "readLine==null");
					break;
				}
			}
			bufferedReader.close();
			if (process != null)
				process.destroy();
			process = null;
			Logger.logcatThread = null;
			Log.i("PaintLogThread:", "end PaintLogThread:");
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("AppLog", "logcatToFile Exception:" + e.toString());
		}
	}
}
