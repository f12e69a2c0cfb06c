/*
 * Wraps a java.io.File behind the FileHandle interface and forwards existence checks, directory
 * creation, deletion and stream opening to it.
 */
package com.netease.ca.net;

import com.netease.ca.platform.FileHandle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public final class FileResource implements FileHandle {
	private File file;
	private boolean fresh = true;

	public FileResource(String file) {
		this.file = new File(file);
	}

	/**
	 * The mask argument is not read; this constructor differs only in setting fresh to false.
	 */
	public FileResource(String path, byte mask) {
		this.fresh = false;
		this.file = new File(path);
	}

	@Override
	public final boolean mkdirs() {
		return file.mkdirs();
	}

	@Override
	public final boolean exists() {
		return file.exists();
	}

	@Override
	public final InputStream openStream() throws FileNotFoundException {
		return new FileInputStream(file);
	}

	@Override
	public final boolean delete() {
		return file.delete();
	}

	public final String getName() {
		return file.getName();
	}

	public final long getSize() {
		// Directories and missing paths report 0, because only a regular file has its length
		// returned.
		if (file.isFile())
			return file.length();
		return 0;
	}
}
