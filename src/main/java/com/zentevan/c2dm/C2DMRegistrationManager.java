/*
 * Starts C2DM registration or unregistration by sending intents to the platform's services
 * package, keeps a registration id in shared prefs, and reports an id to the server with a
 * blocking HTTPS GET. register and unregister return at once, and the id arrives later as a
 * broadcast, so setRegistrationId and sendRegistrationIdToServer can only act once that answer
 * exists. sendRegistrationIdToServer does its network work on the calling thread, for up to its
 * two 20-second timeouts.
 */
package com.zentevan.c2dm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.zentevan.networkcare.SharedPrefsUtil;
import com.zentevan.networkcare.util;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Asks the phone's C2DM service to register this app for push messages, or to drop it; the
 * answer comes back to C2DMBroadcastReceiver, which keeps the id here and sends it to the server.
 */
public class C2DMRegistrationManager {
	/**
	 * setPackage aims the intents at this package, so only the service in that package receives
	 * them.
	 */
	private static final String C2DM_PACKAGE = "com.google.android.gsf";
	/**
	 * Given to the service on register only; unregister does not send it.
	 */
	private static final String SENDER = "push@service.example";

	public void register(Context context) {
		Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
		intent.setPackage(C2DM_PACKAGE);
		// A PendingIntent carries the identity of the package that created it, so an empty Intent
		// is enough to name this app.
		intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
		intent.putExtra("sender", SENDER);
		// startService returns at once; the outcome comes back as a broadcast, not as a return
		// value.
		context.startService(intent);
	}

	public void unregister(Context context) {
		Intent intent = new Intent("com.google.android.c2dm.intent.UNREGISTER");
		intent.setPackage(C2DM_PACKAGE);
		intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
		context.startService(intent);
	}

	/**
	 * Static, so it needs no instance, and it overwrites any id already kept under
	 * "registrationId".
	 */
	public static void setRegistrationId(Context context, String registrationId) {
		SharedPrefsUtil.putValue(context, "registrationId", registrationId);
	}

	/**
	 * Sends the registration id with the device id to the service; true when it answered
	 * status 0.
	 */
	public boolean sendRegistrationIdToServer(Context context, String registrationId, String appLoginName) {
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>(4);
			params.add(new BasicNameValuePair("appid", appLoginName));
			params.add(new BasicNameValuePair("devid", util.getIMEI(context)));
			params.add(new BasicNameValuePair("regid", registrationId));
			params.add(new BasicNameValuePair("platform", "1"));
			// The four pairs are URL-encoded as UTF-8 into the query, so a registration id with
			// reserved characters arrives as one value.
			URL url = new URL("https://service.example/nmins/s/whnma/register_device.jsp?"
					+ URLEncodedUtils.format(params, "utf-8"));

			HttpParams httpParameters = new BasicHttpParams();
			// 20000 ms to connect and 20000 ms per read; a timeout throws and ends in false.
			HttpConnectionParams.setConnectionTimeout(httpParameters, 20000);
			HttpConnectionParams.setSoTimeout(httpParameters, 20000);
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			// Only https on port 443 is registered, so the client has no scheme for a plain http
			// URL.
			schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
			HttpClient httpclient = new DefaultHttpClient(new ThreadSafeClientConnManager(httpParameters, schemeRegistry),
					httpParameters);

			HttpResponse response = httpclient.execute(new HttpGet(url.toString()));
			String content = EntityUtils.toString(response.getEntity(), "UTF-8");
			// The body must be JSON with an int "status": {"status":0} gives true, {"status":1}
			// gives false, and a missing key or non-JSON body throws into the catch.
			return new JSONObject(content).getInt("status") == 0;
		} catch (Exception e) {
			e.printStackTrace();
			// Network, timeout and parse failures all give false, so a caller can't tell them
			// apart.
			return false;
		}
	}
}
