/*
 * Wraps one blocking socket: open connects, the streams come from that socket, and close releases
 * it so a later open can start fresh.
 */
package com.netease.ca.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * A TCP connection to host:port.
 */
public final class Connector {
	private Socket socket;

	public final void open(String host, int port) throws IOException {
		socket = new Socket(host, port);
	}

	/**
	 * Valid only between open and close; outside that span socket is null and this throws
	 * NullPointerException.
	 */
	public final InputStream getInputStream() throws IOException {
		return socket.getInputStream();
	}

	public final OutputStream getOutputStream() throws IOException {
		return socket.getOutputStream();
	}

	public final void close() throws IOException {
		if (socket != null) {
			socket.close();
			socket = null;
		}
	}
}
