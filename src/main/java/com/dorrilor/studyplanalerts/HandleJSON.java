/*
 * Downloads a JSON alert feed over HTTP on a background thread and parses it into SLAlert objects,
 * along with a status message, an exam name and a milestone. fetchJSON starts the thread, which
 * reads the whole body and calls readAndParseJSON. Callers poll the volatile fetchRunning flag
 * until it turns false, and only then use the getters.
 */
package com.dorrilor.studyplanalerts;

import android.annotation.SuppressLint;
import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

public class HandleJSON {

	/**
	 * Filled in array order; if parsing fails partway, the alerts added before the failure stay in
	 * the list.
	 */
	private ArrayList<SLAlert> alertMessages = new ArrayList<>();
	private String urlString = null;
	private String alertsStatus = null;
	public boolean notConnected = false;
	private String milestone = "1";
	private String examName = null;
	
	// stays true while the fetch is still running
	public volatile boolean fetchRunning = true;
	
	
	public HandleJSON(String url){
		this.urlString = url;		
	}
	
	public ArrayList<SLAlert> getAlerts(){
		return alertMessages;
	}
	
	public String getExamName()
	{
		return examName;
	}
	
	public String getMilestone(){
		return milestone;
	}
	
	public String getAlertsStatus()
	{
		return alertsStatus;
	}

	/**
	 * Expects an object with a "status" object holding message, exam_name and milestone, and an
	 * "alerts" array whose items carry text fields plus start and end date parts as numeric
	 * strings.
	 */
	@SuppressLint("NewApi")
	public void readAndParseJSON(String in) {
		try {
			JSONObject reader = new JSONObject(in);
			JSONObject status = reader.getJSONObject("status");
			alertsStatus = status.getString("message");
			examName = status.getString("exam_name");
			milestone = status.getString("milestone");
			JSONArray alerts = reader.getJSONArray("alerts");
			for (int i = 0; i < alerts.length(); i++) {
				JSONObject c = alerts.getJSONObject(i);
				SLAlert alert = new SLAlert();
				
				alert.setMessage(c.getString("message"));
				alert.setUrl(c.getString("url"));
				alert.setSubMsg(c.getString("submsg"));
				alert.setAlarmType(c.getString("type"));
				
				// set() replaces only year through minute, so seconds and milliseconds come from
				// the current time; the month string is Calendar's zero-based month, so "0" means
				// January.
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(System.currentTimeMillis());
				cal.set(Integer.parseInt(c.getString("year")), Integer.parseInt(c.getString("month")),
						Integer.parseInt(c.getString("day")), Integer.parseInt(c.getString("hour")), 
							Integer.parseInt(c.getString("minute")));
				alert.setDate(cal);
				
				Calendar endCal = Calendar.getInstance();
				endCal.setTimeInMillis(System.currentTimeMillis());
				endCal.set(Integer.parseInt(c.getString("end_year")), Integer.parseInt(c.getString("end_month")),
						Integer.parseInt(c.getString("end_day")), Integer.parseInt(c.getString("end_hour")), 
							Integer.parseInt(c.getString("end_minute")));
				
				alert.setEndDate(endCal);
				alertMessages.add(alert);
			}

			this.fetchRunning = false;
			
		} catch (Exception e) {
			// A missing key or a non-numeric date part ends parsing here, and the flag is still
			// cleared so the waiting caller can go on.
			this.fetchRunning = false;
			e.printStackTrace();
		}

	}

	public void fetchJSON() {
		
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					URL url = new URL(urlString);
					HttpURLConnection conn = (HttpURLConnection) url
							.openConnection();
					conn.setReadTimeout(10000 /* milliseconds */);
					conn.setConnectTimeout(15000 /* milliseconds */);
					conn.setRequestMethod("GET");
					conn.setDoInput(true);
					// Starts the query
					conn.connect();
					InputStream stream = conn.getInputStream();
					String data = convertStreamToString(stream);
					Log.d("plan", data);
					if (data != null && !data.isEmpty())
						readAndParseJSON(data);
					else
						fetchRunning = false;
					stream.close();
				}
				catch(SocketTimeoutException e)
				{
					// Only timeouts and unknown hosts mark the server unreachable; other failures
					// just end the fetch.
					notConnected = true;
					fetchRunning = false;
					e.printStackTrace();
				}
				catch(UnknownHostException e)
				{
					notConnected = true;
					fetchRunning = false;
					e.printStackTrace();
				}
				catch (Exception e) {
					fetchRunning = false;
					e.printStackTrace();
				}
			

			}
		});

		thread.start();
	}

	static String convertStreamToString(InputStream is) {
		// The \A delimiter matches only the start of input, so next() returns the entire stream as
		// one token; an empty stream has no token and yields "".
		Scanner s = new Scanner(is).useDelimiter("\\A");
		return s.hasNext() ? s.next() : "";
	}
}
