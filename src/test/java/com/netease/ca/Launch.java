/*
 * Starts the app from its launcher intent and, for about six seconds of app time, shows and prints
 * every screen it opens, with its texts.
 */
package com.netease.ca;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: does the host's part and no more. AppTestCase brings up the stand-in contacts
 * provider and the replacement server on 127.0.0.1 and points the app at it (http.proxyHost /
 * http.proxyPort); this starts the app from its launcher intent, lets the splash's timers run and
 * prints each screen that shows with the texts on it. Run with: mvn -B test -Dtest=Launch
 */
public class Launch extends AppTestCase {

	@Test
	public void start() throws Exception {
		Intent next = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// 60 rounds of 100 ms of looper time each.
		for (int i = 0; i < 60; i++) {
			if (next != null) {
				Activity activity = show(next);
				System.out.println("Screen: " + activity.getClass().getSimpleName() + "\n" + texts(activity));
			}
			// A real pause so that background threads can post their results before the looper
			// advances.
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			// Null when nothing new was started, so that round prints nothing.
			next = nextStarted();
		}
	}
}
