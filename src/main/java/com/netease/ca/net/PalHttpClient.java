/*
 * Implements HttpRequest over Apache HttpClient. create records the URL and method, and the
 * setters collect headers, parameters and either a raw body or a file upload. execute sends a POST
 * when the method equals "POST" and a GET for any other value. The response is kept in a field so
 * the getters can read it afterwards; before a response exists, or after a failed send, they
 * return -1, null or 0. The client is built once on first use and reused until close shuts down
 * its connection manager.
 */
package com.netease.ca.net;

import com.netease.ca.app.CaApp;
import com.netease.ca.http.MultipartEntity;
import com.netease.ca.http.NetworkConfigManager;
import com.netease.ca.http.ProxyConfig;
import com.netease.ca.platform.HttpRequest;
import com.netease.ca.util.CommonUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;

public final class PalHttpClient implements HttpRequest {
	private HttpResponse response;
	/**
	 * Stays 0 until setDefaultTimeout sets 20000. It is read only when ensureClient builds the
	 * client, so setDefaultTimeout must run before the first execute to take effect; a socket
	 * timeout of 0 means no timeout to HttpClient.
	 */
	private int timeoutMillis;
	final private String TAG = "PAL_HTTP";
	private String method;
	private String filePath;
	/**
	 * headers is created on the first addHeader, while formFields and params are whole tables
	 * handed in by the caller.
	 */
	private Hashtable formFields, headers, params;
	private byte[] body;
	private String url;
	private static Random random = new Random();
	private HttpClient client;

	public PalHttpClient() {
	}

	public static HttpRequest create(String url, String method) {
		PalHttpClient client = new PalHttpClient();
		client.url = url;
		client.method = method;
		return client;
	}

	private void ensureClient() {
		if (client == null) {
			BasicHttpParams httpParams = new BasicHttpParams();
			// The connect timeout is fixed at 20000 ms; only the socket read timeout comes from
			// timeoutMillis.
			HttpConnectionParams.setConnectionTimeout(httpParams, 20000);
			HttpConnectionParams.setSoTimeout(httpParams, timeoutMillis);
			HttpConnectionParams.setSocketBufferSize(httpParams, 8192);

			// Requests that carry a body send "Expect: 100-continue" and wait for the server's
			// go-ahead before sending the body.
			HttpProtocolParams.setUseExpectContinue(httpParams, true);

			// Register the plain http scheme.
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(),
							80));

			ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(httpParams,
							schemeRegistry);

			client = new DefaultHttpClient(manager, httpParams);
			
			ProxyConfig proxyConfig = NetworkConfigManager.getInstance(CaApp.getInstance()).getProxyConfig();
			// The proxy is read once, when the client is created, and applied only if a config
			// exists with a non-empty host. A client that already exists keeps its settings until
			// close nulls it.
			if(proxyConfig != null && !CommonUtils.isEmpty(proxyConfig.host)){
				HttpHost proxy = new HttpHost(proxyConfig.host, proxyConfig.port);
				client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
			}
		}
	}

	private HttpResponse doGet() {
		org.apache.http.HttpResponse loHttpResp = null;
		Logger.info(TAG, "[http get url:]" + url);
		HttpGet loHttpRequest;
		ensureClient();

		loHttpRequest = new HttpGet(url);

		if (headers != null && headers.size() > 0) {
			Enumeration keys = headers.keys();
			while (keys.hasMoreElements()) {
				final String key = (String) keys.nextElement();
				final String value = (String) headers.get(key);
				// setHeader replaces earlier values, so each key sends a single header.
				loHttpRequest.setHeader(key, value);
			}
		}
		if (params != null) {
			Enumeration keys = params.keys();
			while (keys.hasMoreElements()) {
				final String key = (String) keys.nextElement();
				final Object value = params.get(key);
				// These become HttpParams on the request and are not added to the URL query
				// string.
				loHttpRequest.getParams().setParameter(key, value);
			}
		}

		try {
			// Protocol and I/O failures are printed and turned into a null response, which execute
			// reports as -1.
			loHttpResp = client.execute(loHttpRequest);
		} catch (ClientProtocolException e) {
			loHttpResp = null;
			e.printStackTrace();
		} catch (IOException e) {
			loHttpResp = null;
			e.printStackTrace();
		}
		return loHttpResp;
	}

	private HttpResponse doPost() {
		org.apache.http.HttpEntity loHttpEntity = null;
		org.apache.http.HttpResponse loHttpResp = null;
		Logger.info(TAG, "[http post url:]" + url);
		HttpPost loHttpPost;
		ensureClient();
		loHttpPost = new HttpPost(url);

		if (headers != null && headers.size() > 0) {
			Enumeration keys = headers.keys();
			while (keys.hasMoreElements()) {
				final String key = (String) keys.nextElement();
				final String value = (String) headers.get(key);
				loHttpPost.setHeader(key, value);
			}
		}

		// A raw body takes precedence over a file upload. With neither set, the entity stays null
		// and the POST is sent without a body.
		if (body != null) {
			loHttpEntity = new ByteArrayEntity(body);
		} else if (filePath != null) {
			StringBuffer lsData;
			// The boundary is the current millis followed by a random number's absolute value, so
			// millis 1234 and random -56 give "123456".
			String lsBoundary = String.valueOf(System.currentTimeMillis())+ String.valueOf(Math.abs(random.nextLong()));
			FileResource file = new FileResource(filePath);

			lsData = new StringBuffer();
			lsData.append("--");
			lsData.append(lsBoundary);
			lsData.append("\r\n");
			lsData.append("Content-Disposition: form-data; ");
			// Each caller field is written as key=value followed by "; ", with the value as given.
			// Without fields, the part is named up_pictureId.
			if (formFields != null && formFields.size() > 0) {
				java.util.Enumeration loEnum = formFields.keys();
				while (loEnum.hasMoreElements()) {
					final String key = (String) loEnum.nextElement();
					final String value = (String) formFields.get(key);
					lsData.append(key + "=" + value + "; ");
				}
			} else {
				lsData.append("name=\"up_pictureId\"; ");
			}
			// getName gives only the last path element, so no directories are sent.
			lsData.append("filename=\"" + file.getName()+ "\"\r\n");
			lsData.append("Content-Type: application/octet-stream;\r\n");
			lsData.append("Content-Transfer-Encoding: binary\r\n");
			lsData.append("\r\n");
			try {
				// getBytes uses the platform default charset for the multipart head and tail.
				final byte[] head = lsData.toString().getBytes();
				final byte[] end = ("\r\n--" + lsBoundary + "--\r\n").getBytes();

				loHttpPost.setHeader("Content-Type","multipart/form-data; boundary=" + lsBoundary);

				// A missing file throws FileNotFoundException here, which the IOException handler
				// turns into a null response.
				InputStream is = file.openStream();

				MultipartEntity moe = new MultipartEntity();
				moe.addBytes(head);
				// The size is cast to int, and a directory or missing path counts as 0 bytes.
				moe.addStream(is, (int) file.getSize());
				moe.addBytes(end);
				loHttpEntity = moe;

			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		}
		loHttpPost.setEntity(loHttpEntity);
		if (params != null) {
			Enumeration keys = params.keys();
			while (keys.hasMoreElements()) {
				final String key = (String) keys.nextElement();
				final Object value = params.get(key);
				loHttpPost.getParams().setParameter(key, value);
			}
		}

		try {
			loHttpResp = client.execute(loHttpPost);
		} catch (ClientProtocolException e) {
			loHttpResp = null;
			e.printStackTrace();
		} catch (IOException e) {
			loHttpResp = null;
			e.printStackTrace();
		}
		return loHttpResp;
	}

	@Override
	public final String getHeader(String key) {
		if (response != null) {
			Header head = response.getFirstHeader(key);
			if (head != null) {
				return head.getValue();
			}
		}
		return null;
	}

	@Override
	public final void close() {
		// Nulling the client after shutdown makes the next execute build a new client with the
		// current timeout and proxy.
		if (client != null) {
			client.getConnectionManager().shutdown();
			client = null;
		}
	}

	@Override
	public final void addHeader(String key, String value) {
		if (headers == null)
			headers = new Hashtable();
		headers.put(key, value);
	}

	@Override
	public final void setFileUpload(String filePath, Hashtable formFields) {
		this.filePath = filePath;
		this.formFields = formFields;
	}

	@Override
	public final void setParams(Hashtable params) {
		this.params = params;
	}

	@Override
	public final void setBody(byte[] body) {
		this.body = body;
	}

	@Override
	public final int execute() {
		ensureClient();
		// method is set only in create, so an instance made with the public constructor throws
		// NullPointerException here.
		if (method.equals("POST")) {
			this.response = doPost();
		} else {
			this.response = doGet();
		}
		// Returns the HTTP status code, or -1 when the request produced no response.
		if (response != null && response.getStatusLine() != null) {
			Logger.info(TAG, "ResponseCode" + response.getStatusLine().getStatusCode());
			return response.getStatusLine().getStatusCode();
		} else {
			Logger.error(TAG, "mHttpResponse = null");
			return -1;
		}
	}

	@Override
	public final int getStatusCode() {
		if (response != null && response.getStatusLine() != null) {
			return response.getStatusLine().getStatusCode();
		}
		return -1;
	}

	@Override
	public final InputStream getContent() throws IOException {
		if (response != null && response.getEntity() != null) {
			return response.getEntity().getContent();
		}
		return null;
	}

	@Override
	public final void setDefaultTimeout(){
		timeoutMillis = 20000;
	}

	@Override
	public final long getContentLength() {
		if (response != null) {
			HttpEntity entity = response.getEntity();
			// HttpEntity reports a negative length when the length is unknown, and that value is
			// passed through unchanged.
			if (entity != null)
				return entity.getContentLength();
		}
		return 0;
	}
}
