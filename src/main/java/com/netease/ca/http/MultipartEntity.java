/*
 * Streams an upload body made of byte arrays and streams joined in the order they were added. The
 * declared length is tracked alongside, and the content can be read only once.
 */
package com.netease.ca.http;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.util.Vector;

import org.apache.http.entity.AbstractHttpEntity;

/**
 * An entity whose content is its parts, byte arrays and streams, sent one after another. The
 * length is the sum of the part lengths given.
 */
public final class MultipartEntity extends AbstractHttpEntity {
	private Vector parts = new Vector();
	private long length;

	public final void addBytes(byte[] bytes) {
		parts.addElement(new ByteArrayInputStream(bytes));
		length += bytes.length;
	}

	public final void addStream(InputStream stream, int len) {
		parts.addElement(stream);
		// The caller must pass the stream's exact byte count, because length is what the entity
		// declares to the receiver.
		length += len;
	}

	@Override
	public final boolean isRepeatable() {
		// Not repeatable, because added streams are used up on the first read.
		return false;
	}

	@Override
	public final long getContentLength() {
		return length;
	}

	@Override
	public final InputStream getContent() {
		// Each call wraps the same part streams, so a second read finds them drained.
		return new SequenceInputStream(parts.elements());
	}

	@Override
	public final void writeTo(OutputStream out) throws IOException {
		InputStream in = getContent();
		byte[] buf = new byte[4096];
		int count;
		while ((count = in.read(buf)) != -1) {
			out.write(buf, 0, count);
		}
		in.close();
	}

	@Override
	public final boolean isStreaming() {
		return true;
	}
}
