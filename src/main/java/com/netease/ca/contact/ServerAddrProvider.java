/*
 * Looks up five server ip/port pairs from a load-balancer URL and hands out the first pair,
 * falling back to built-in defaults. requestServerInfo checks that some network is connected,
 * builds a GET URL from the carrier code, a fixed service list and the account, then sends it
 * through executeRequest. getResponseStream turns a 200 reply into a stream, which is scanned with
 * AccountValidator.serverIpPattern. On success the static serverIps and serverPorts arrays hold
 * five entries; on any failure they are replaced by fresh all-null arrays. getServerIp and
 * getServerPort read slot 0 and use the defaults while it is null.
 */
package com.netease.ca.contact;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.netease.ca.app.CaApp;
import com.netease.ca.http.NetworkConfigManager;
import com.netease.ca.http.ProxyConfig;
import com.netease.ca.net.Logger;
import com.netease.ca.util.AccountValidator;
import com.netease.ca.util.CommonUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.regex.Matcher;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public final class ServerAddrProvider {

	/**
	 * Rebuilt lazily by executeRequest and set back to null after every executed request, so each
	 * lookup gets a new client and connection manager.
	 */
	private static HttpClient httpclient = null;

	/**
	 * Only index 0 of each default array is read, by the getters, when no lookup has stored a
	 * value.
	 */
	private static String[] defaultIps = new String[] { "203.0.113.1", "203.0.113.2", "203.0.113.3", "server.example", "203.0.113.4" };
	private static String[] defaultPorts = new String[] { "1492", "40004", "41000", "80", "9091" };

	/**
	 * Slot i of serverIps pairs with slot i of serverPorts; both are filled together in match
	 * order, and both are replaced by new arrays of five nulls on failure.
	 */
	private static String[] serverIps = new String[5];
	private static String[] serverPorts = new String[5];

	// ////////////////////////////////////////////////////////////////
	// ////////////////// HTTP RESPONSE DATA ////////////////////////
	private static InputStream getResponseStream(HttpResponse response) {
		InputStream inputStream = null;

		try {
			// A null response yields a null stream, so callers need only one null check for both a
			// missing reply and an unreadable body.
			if (null == response) {
				inputStream = null;
			} else {
				inputStream = response.getEntity().getContent();
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
			Logger.error("Response IllegalStateException", e.getMessage());
			inputStream = null;
		} catch (IOException e) {
			e.printStackTrace();
			Logger.error("Response IOException", e.getMessage());
			inputStream = null;
		}
		return inputStream;
	}

	// ////////////////////////////////////////////////////////////////
	// ////////////////// HTTP GET AND POST //////////////////////
	private static HttpResponse executeRequest(HttpGet requestObj) {
		HttpResponse response = null;

		// Settings are applied only when a client is built, which is on every call because the
		// client is cleared after each request.
		if (null == httpclient) {
			HttpParams params = new BasicHttpParams();

			// Set the timeout in milliseconds until a connection is established.
			int timeoutConnection = 20000;
			HttpConnectionParams.setConnectionTimeout(params, timeoutConnection);
			// Set the default socket timeout (SO_TIMEOUT) in milliseconds
			// which is the timeout for waiting for data.
			int timeoutSocket = 20000;
			HttpConnectionParams.setSoTimeout(params, timeoutSocket);

			// Set the buffer size
			int socketBufferSize = 8192;
			HttpConnectionParams.setSocketBufferSize(params, socketBufferSize);

			// With expect-continue on, requests that carry a body first send Expect: 100-continue;
			// the GET sent here has no body.
			HttpProtocolParams.setUseExpectContinue(params, true);

			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

			// Only plain http on port 80 is registered, so an https URL passed here would fail
			// inside execute and come back as a null response.
			ClientConnectionManager clientConnMgr = new ThreadSafeClientConnManager(params, schemeRegistry);
			httpclient = new DefaultHttpClient(clientConnMgr, params);
			httpclient.getParams().setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.BEST_MATCH);
			// The same proxy as PalHttpClient, when one is configured.
			ProxyConfig proxyConfig = NetworkConfigManager.getInstance(CaApp.getInstance()).getProxyConfig();
			// A proxy is set only when the config has a non-empty host; otherwise connections go
			// direct.
			if (proxyConfig != null && !CommonUtils.isEmpty(proxyConfig.host)) {
				httpclient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, new HttpHost(proxyConfig.host, proxyConfig.port));
			}
		}
		// Redirects are returned to the caller instead of being followed.
		HttpClientParams.setRedirecting(httpclient.getParams(), false);

		// Every exception from execute is logged and turned into a null response, so callers never
		// see a throw from the network layer.
		if (null != requestObj) {
			try {
				response = httpclient.execute(requestObj);
			} catch (SocketException e) {
				Logger.error("ServerAdrr", "SocketException in HttpPostReq!");

				response = null;
			} catch (UnknownHostException e) {
				Logger.error("ServerAdrr", "UnknownHostException in HttpPostReq!");
				response = null;
			} catch (org.apache.http.client.ClientProtocolException e) {
				Logger.error("ServerAdrr", "ClientProtocolException in HttpPostReq!");
				e.printStackTrace();
				response = null;
			} catch (IOException e) {
				Logger.error("ServerAdrr", "IOException in getHttpResponse! Exception: " + e.toString());
				e.printStackTrace();

				response = null;
			} catch (Exception e) {
				Logger.error("ServerAdrr", "Exception in getHttpResponse!" + e.toString());
				e.printStackTrace();
				response = null;
			}

			// 每次请求后丢弃客户端，下次请求时重新创建
			httpclient = null;
		}

		return response;
	}

	// Asks the load balancer for the server list; on success stores five ip/port pairs and returns true,
	// otherwise resets them and returns false.
	public static boolean requestServerInfo(String account) {
		// Scans all networks and keeps the type name of the first CONNECTED one; the name later
		// decides whether a carrier code is added.
		String netTypeName = null;
		// 检测我们有无网络，没有网络时netTypeName为null
		ConnectivityManager mConnectivityManager = (ConnectivityManager) CaApp.getInstance().getSystemService(CaApp.CONNECTIVITY_SERVICE);
		if (mConnectivityManager == null) {
			Logger.warn("ServerAdrr", "couldn't get connectivity manager");
			netTypeName = null;
		} else {
			NetworkInfo[] infos = mConnectivityManager.getAllNetworkInfo();
			netTypeName = null;
			if (infos != null) {
				for (int i = 0; i < infos.length; i++) {
					if (infos[i].getState() == NetworkInfo.State.CONNECTED) {
						Logger.info("ServerAdrr", "network is available");
						netTypeName = infos[i].getTypeName();
						break;
					}
				}
			}
		}

		// Without a connected network nothing is sent, and the stored arrays keep whatever an
		// earlier lookup left in them.
		if (netTypeName == null) {
			Logger.info("ServerAdrr", "network is not available");
			netTypeName = null;
			Logger.error("ServerAdrr", "getNetworkAvailableTypeName error!");
			return false;
		}

		{

			// hasQuery records whether '?' is already in the URL, so later parameters know whether
			// to open the query or join it.
			StringBuffer url = new StringBuffer();
			boolean hasQuery = false;

			// 1，util server addr
			url.append("http://link-balancer.server.example/getServerIP");

			// 2、Cell server addr
			if (netTypeName != null && netTypeName.equals("MOBILE")) {
				// The carrier code is added only on a MOBILE connection and only when the
				// subscriber id is longer than four characters and starts with one of the four
				// listed prefixes.
				TelephonyManager tm = (TelephonyManager) CaApp.getInstance().getSystemService(CaApp.TELEPHONY_SERVICE);

				String getPhoneIMSI = tm.getSubscriberId();
				Logger.info("ServerAdrr", "getPhoneIMSI=" + getPhoneIMSI);
				if (getPhoneIMSI != null) {
					String subStr = null;
					// map the IMSI prefix to the carrier code sent as net=
					if (getPhoneIMSI.length() > 4) {
						subStr = null;
						if (getPhoneIMSI.startsWith("46000")) {
							subStr = "m";
						} else if (getPhoneIMSI.startsWith("46002")) {
							subStr = "m";
						} else if (getPhoneIMSI.startsWith("46001")) {
							subStr = "c";
						} else if (getPhoneIMSI.startsWith("46003")) {
							subStr = "t";
						}
					}
					// For example, an id starting with 46001 gives "?net=c&", and the service list
					// then follows that trailing '&' directly.
					if (subStr != null && subStr.length() > 0) {
						url.append("?net=");
						url.append(subStr);
						url.append("&");
						hasQuery = true;
					}
				}
			}

			// 需要获取地址的服务列表
			StringBuffer sb = new StringBuffer();

			// The separator checks always pass after the first name, so the list is always
			// "mim,mail,pushMail,ups,sohp".
			sb.append("mim");

			if (sb.length() > 0)
				sb.append(',');
			sb.append("mail");

			if (sb.length() > 0)
				sb.append(',');
			sb.append("pushMail");

			if (sb.length() > 0)
				sb.append(',');
			sb.append("ups");

			if (sb.length() > 0)
				sb.append(',');
			sb.append("sohp");

			String services = sb.toString();
			// Because the service list is never empty, hasQuery is always true after this block,
			// e.g. ".../getServerIP?server=mim,mail,pushMail,ups,sohp".
			if (services != null && services.length() > 0) {
				if (hasQuery == false) {
					hasQuery = true;
					url.append("?");
				}
				url.append("server=");
				url.append(services);
			}

			// 发送当前登陆帐号
			if (account != null && account.length() > 0) {
				// The account is sent only when AccountValidator accepts it; a rejected account is
				// logged and the lookup goes on without it.
				if (AccountValidator.isValidAccount(account)) {
					Logger.info("ServerAdrr", "getServerUrlStr,find matches,account=" + account);
					if (hasQuery == false) {
						hasQuery = true;
						url.append("?");
					}
					// Gives "...&account=name" after the service list; the account is appended as
					// given, with no URL encoding.
					url.append("&");
					url.append("account=");
					url.append(account);

				} else {
					Logger.info("ServerAdrr", "getServerUrlStr,no match,account=" + account);
				}
			}

			String strUrl = url.toString();
			Logger.info("ServerAdrr", "doGetServerInfo getServerUrlStr netTypeName=" + netTypeName + ",serverUrl=" + strUrl);

			InputStream inputStream = null;
			if (strUrl == null) {
				Logger.info("HttpReqWrap", "url=null");
				inputStream = null;
			} else {
				Logger.info("HttpReqWrap", "type=" + 1 + "," + "url=" + strUrl + "," + "postStr=" + null);

				// Only a 200 status is read; any other status, like a null response, leaves
				// inputStream null and ends in the reset below.
				HttpResponse response = executeRequest(new HttpGet(strUrl));

				if (null != response) {
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						inputStream = getResponseStream(response);
					} else {
						inputStream = null;
					}
				} else {
					inputStream = null;
				}
			}

			boolean bGetServerInfo = false;
			if (inputStream != null) {

				try {
					StringBuffer serverAddress = new StringBuffer();
					int ch = 0;
					// The body is read one byte at a time and each byte becomes one char, so
					// multi-byte text is not decoded.
					while ((ch = inputStream.read()) != -1) {
						serverAddress.append((char) ch);
					}

					inputStream.close();

					String serverResult = serverAddress.toString();
					Logger.info("Server Info:", serverResult);

					int ii = 0;
					Matcher matcher = AccountValidator.serverIpPattern.matcher(serverResult);

					// groupCount counts the capturing groups declared in serverIpPattern, so this
					// check depends on the pattern and not on how many addresses serverResult
					// holds.
					int ipnumber = matcher.groupCount();
					Logger.info("Server Info:", "ip match group number=" + ipnumber);

					boolean foundAll = false;
					if (ipnumber <= 4) {

						Logger.error("Server Info:", "ip match group number=" + ipnumber + ",<= " + 4);
						serverIps = null;
						serverPorts = null;
						serverIps = new String[5];
						serverPorts = new String[5];

						Logger.error("doGetServerInfo", "bGetServerInfo = false,serverAdress and server Port = null");
						serverIps = null;
						serverPorts = null;
						serverIps = new String[5];
						serverPorts = new String[5];
						return false;
					}
					// Go through all the matches
					while (matcher.find()) {
						// Each match is an address; its port is the text after the match, skipping
						// one separator character.
						serverIps[ii] = matcher.group().trim();

						int startIndex = 0;
						startIndex = matcher.end();

						// The fifth match, at index 4, takes everything after it as its port and
						// ends the scan, so at most five pairs are stored and the arrays never
						// overflow.
						if (ii >= 4) {
							serverPorts[ii] = (serverResult.substring(startIndex + 1)).trim();

							foundAll = true;
							break;
						}

						// 端口截止到下一个";"分号
						int midIndex = serverResult.indexOf(";", startIndex);
						// A missing ';' after an address in the first four leaves the pairs partly
						// filled; they are reset below because foundAll stays false.
						if (midIndex == -1) {

							Logger.error("ServerAdrr", "doGetServerInfo" + " group=" + ii + "failure in finding port");
							bGetServerInfo = false;
							break;
						}

						// For example, if a match ends at index 10 and the next ';' is at 15, the
						// port is the trimmed text at positions 11 to 14.
						serverPorts[ii] = (serverResult.substring(startIndex + 1, midIndex)).trim();

						Logger.info("Server Info:", "ip match group number=" + ipnumber);
						Logger.info("Server Info:", "ip match group number No." + ii + ",ip=" + serverIps[ii] + ",port="
								+ serverPorts[ii]);
						ii++;
					}
					// Success needs exactly the fifth match to be reached; fewer matches leave
					// bGetServerInfo false.
					if (foundAll) {
						Logger.info("Server Info:", "ip match group number=" + ipnumber);
						Logger.info("Server Info:", "ip match group number No." + 4 + ",ip=" + serverIps[4] + ",port=" + serverPorts[4]);
						bGetServerInfo = true;
					}

				} catch (IllegalStateException e) {
					e.printStackTrace();
					Logger.error("doGetServerInfo Response IllegalStateException", e.toString());
					bGetServerInfo = false;
				} catch (IOException e) {
					e.printStackTrace();
					Logger.error("doGetServerInfo Response IOException", e.toString());
					bGetServerInfo = false;
				} catch (Exception e) {
					e.printStackTrace();
					Logger.error("doGetServerInfo Response Exception", e.toString());
					bGetServerInfo = false;
				}
			} else {
				bGetServerInfo = false;
			}

			// Failure swaps in new empty arrays rather than clearing the old ones, so the getters
			// fall back to the defaults.
			if (bGetServerInfo == false) {

				Logger.error("doGetServerInfo", "bGetServerInfo = false,serverAdress and server Port = null");
				serverIps = null;
				serverPorts = null;
				serverIps = new String[5];
				serverPorts = new String[5];
			}

			return bGetServerInfo;

		}

	}

	public static String getServerIp() {
		// Returns the first address from the last successful lookup, or the first default before
		// one succeeds or after a failed lookup.
		if (serverIps[0] != null) {
			return serverIps[0];
		} else {
			return defaultIps[0];
		}
	}

	public static String getServerPort() {
		// Reads the same slot as getServerIp, so the address and port always come from the same
		// source.
		if (serverPorts[0] != null) {
			return serverPorts[0];
		} else {
			return defaultPorts[0];
		}
	}

}
