/*
 * Holds one alert read from the feed: message, sub-message, link, type, and start and end times.
 * Getters and setters do no checks, and every field is null until set.
 */
package com.dorrilor.studyplanalerts;

import java.util.Calendar;

public class SLAlert {
	
	private String message = null;
	private String url = null;
	/**
	 * MyService schedules the wake-up alarm at this instant.
	 */
	private Calendar alertTime = null;
	private Calendar alertEndTime = null;
	private String submsg = null;
	/**
	 * MyService sets no alarm for types containing "routine".
	 */
	private String alarmType = null;
	
	public SLAlert(){		
	}
	
	public String getMessage()
	{
		return this.message;
	}
	public String getUrl()
	{
		return this.url;
	}
	public Calendar getDate()
	{
		return this.alertTime;
	}
	public Calendar getEndDate()
	{
		return this.alertEndTime;
	}
	public String getSubMsg(){
		return this.submsg;
	}
	
	public String getAlarmType(){
		return this.alarmType;
	}
	
	public void setAlarmType(String type){
		this.alarmType = type;
	}
	
	public void setMessage(String msg){
		this.message = msg;
	}
	public void setUrl(String urlStr){
		this.url = urlStr;
	}
	public void setDate(Calendar aDate){
		this.alertTime = aDate;
	}
	public void setEndDate(Calendar aDate){
		this.alertEndTime = aDate;
	}
	public void setSubMsg(String sMsg){
		this.submsg = sMsg;
	}

}
