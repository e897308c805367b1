/*
 * Runs one HTTP exchange off the UI thread in AsyncTask's order: onPreExecute may show a wait
 * dialog, doInBackground sends the request and reads the body, and onPostExecute closes the dialog
 * and passes the text to the listener. Every failure is folded into an empty reply.
 */
package com.weldeno.utility;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// Sends one request to the driver web service and hands the reply to the listener:
// the XML is POSTed, an empty XML means a GET of the url (its data is in the query).
public class SendXmlAsync extends AsyncTask<Void, Void, String> {
	private final String url;
	private final String xml;
	private final XmlListener listener;
	private final Context context;
	private final boolean showProgress;
	private ProgressDialog pDialog;

	public SendXmlAsync(String url, String xml, XmlListener listener, Context context, boolean showProgress) {
		this.url = url;
		this.xml = xml;
		this.listener = listener;
		this.context = context;
		this.showProgress = showProgress;
	}

	@Override
	protected void onPreExecute() {
		if (showProgress && context != null) {
			pDialog = ProgressDialog.show(context, "", "Please wait...");
		}
	}

	@Override
	protected String doInBackground(Void... params) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			// Without a body no method is set, so the connection uses HttpURLConnection's default
			// of GET.
			if (xml.length() > 0) {
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
				OutputStream out = connection.getOutputStream();
				out.write(xml.getBytes("UTF-8"));
				out.close();
			}
			// For an error status this call throws, so such replies also end as "".
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// read returns -1 at the end of the stream, which stops the loop.
			for (int n; (n = in.read(buffer)) > 0;) {
				body.write(buffer, 0, n);
			}
			in.close();
			return body.toString("UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	@Override
	protected void onPostExecute(String respose) {
		// pDialog stays null when showProgress was false or context was null.
		if (pDialog != null && pDialog.isShowing()) {
			pDialog.dismiss();
		}
		listener.onResponse(respose);
	}
}
