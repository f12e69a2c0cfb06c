/*
 * Hides the platform HTTP client behind a request object that is used once per call.
 */
package com.netease.ca.platform;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * One HTTP request: set headers and body, execute() it, then read the status and content.
 */
public interface HttpRequest {
	String getHeader(String key);

	void close();

	void addHeader(String key, String value);

	void setFileUpload(String filePath, Hashtable formFields);

	void setParams(Hashtable params);

	void setBody(byte[] body);

	/**
	 * Returns the status code directly; RequestManager treats 200 as its only success and closes
	 * the request afterwards in every case.
	 */
	int execute();

	int getStatusCode();

	InputStream getContent() throws IOException;

	void setDefaultTimeout();

	long getContentLength();
}
