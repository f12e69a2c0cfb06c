/*
 * Abstracts the few file operations the app needs: creating directories, checking existence,
 * reading and deleting.
 */
package com.netease.ca.platform;

import java.io.FileNotFoundException;
import java.io.InputStream;

public interface FileHandle {
	boolean mkdirs();

	boolean exists();

	InputStream openStream() throws FileNotFoundException;

	boolean delete();
}
