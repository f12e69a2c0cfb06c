/*
 * Keeps one shared engine for the app's HTTP requests. Each submit call builds a transaction,
 * attaches the caller's listener, queues it, and returns the sequence id that the reply is later
 * matched by. The channel runs each request synchronously and turns the outcome into either a
 * response or a status for the engine to report.
 */
package com.netease.ca.contact;

import com.netease.ca.platform.HttpRequest;
import com.netease.ca.transaction.Transaction;
import com.netease.ca.transaction.TransactionChannel;
import com.netease.ca.transaction.TransactionEngine;
import com.netease.ca.transaction.TransactionListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Dispatches the HTTP transactions (recommended apps, feedback). Their requests go through a
 * channel that runs each HttpRequest on the engine thread.
 */
public final class RequestManager extends TransactionEngine {

	private static RequestManager instance = null;

	public RequestManager() {
		super();
		this.setChannel(new HttpChannel(this));
	}

	private short execute(Transaction task, TransactionListener callback) {
		// The listener is attached before submit, so a reply that arrives quickly still finds it.
		task.setListener(callback);
		submit(task);
		return task.getSequenceId();
	}

	/**
	 * synchronized so that two threads calling at the same time on first use get the same
	 * instance.
	 */
	public final static synchronized RequestManager getInstance() {
		if (instance == null) {
			instance = new RequestManager();
		}
		return instance;
	}

	public final short submitRecommend(int version, TransactionListener callback) {
		return execute(RecommendTransaction.create(this, version), callback);
	}

	public final short submitFeedback(String userName, String title, String content, String resolution, String zipPath, TransactionListener callback) {
		return execute(FeedbackUploadTransaction.create(this, userName, title, content, resolution, zipPath), callback);
	}

	/**
	 * Executes the request. A 200 reply hands its whole body (byte[]) to deliverResponse; any other
	 * status, or -1 when there is no reply or the body cannot be read, goes to deliverStatus.
	 */
	private static final class HttpChannel extends TransactionChannel {

		HttpChannel(TransactionEngine engine) {
			super(engine);
		}

		@Override
		public final void handle(Transaction transaction) {
		}

		@Override
		public final void send(Object o, Transaction transaction) {
			HttpRequest request = (HttpRequest) o;
			Short key = new Short(transaction.getSequenceId());
			// The default timeout is applied before execute, so every request sent through this
			// channel is time-bounded.
			request.setDefaultTimeout();
			int status = request.execute();
			byte[] body = null;
			// Only a 200 reply has its body read; a 404, for example, leaves body null and
			// delivers status 404.
			if (status == 200) {
				try {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					InputStream in = request.getContent();
					// A null content stream still yields an empty array, so a 200 with no body is
					// delivered as a zero-length response, not as a status.
					if (in != null) {
						byte[] buf = new byte[4096];
						int count;
						while ((count = in.read(buf)) != -1) {
							out.write(buf, 0, count);
						}
						in.close();
					}
					body = out.toByteArray();
				} catch (IOException e) {
					e.printStackTrace();
					// A read failure becomes status -1, and body stays null because it is assigned
					// only after the loop completes.
					status = -1;
				}
			}
			// The request is closed on every path before delivery, so listeners never receive an
			// open request.
			request.close();
			if (body != null) {
				engine.deliverResponse(key, body);
			} else {
				engine.deliverStatus(key, status);
			}
		}
	}
}
