package com.zennobex.android.jgxcore;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

public class LocalPushNotification {
	
	public static boolean mDebug = false;
	/**
	 * Layout: an int count, then four UTF strings per entry (key, message, desc, userdata); the
	 * interval is not stored, so loaded entries have 0.
	 */
	private final String kFileName = "localpushnotification.dat";
	
	private AlarmManager mAlarmManager = null;
	
	private Activity mMainActivity = null;
	
	class Notification {
		/**
		 * Seconds until the alarm fires, never below 0.
		 */
		public int mInterval = 0;
		public String mTodoKey = "";
		public String mMessage = "";
		public String mDesc = "";
		public String mUserData = "";
	}
	
	Hashtable<String, Notification> mNotifications = 
		new Hashtable<String, Notification>();
	
	public LocalPushNotification(Activity activity) {
		
		this.mMainActivity = activity;
		this.mAlarmManager = (AlarmManager)mMainActivity.getSystemService(Context.ALARM_SERVICE);
		this.load();
	}
	
	public void free() {
		this.save();
	}
	
	/**
	 * A -1 field keeps the current time's value; setYear takes years since 1900 and setMonth a
	 * 0-based month. A target 90 seconds ahead gives an interval of 90, and a past target gives a
	 * negative one that is later clamped to 0.
	 */
	public void scheduleLocal(int year, int month, int day, int hour, int minute, int second, String todokey, String message, String desc, String userdata) {
		Date date = new Date();
		if(-1 != year) {
			date.setYear(year);
		}
		if(-1 != month) {
			date.setMonth(month);
		}
		if(-1 != day) {
			date.setDate(day);
		}
		if(-1 != hour) {
			date.setHours(hour);
		}
		if(-1 != minute) {
			date.setMinutes(minute);
		}
		if(-1 != second) {
			date.setSeconds(second);
		}
		
		this.scheduleLocal((int)((date.getTime() - System.currentTimeMillis()) / 1000), todokey, message, desc, userdata);
	}
	
	public void scheduleLocal(int interval, String todokey, String message, String desc, String userdata) {
		
		// Cancels any earlier alarm and entry for this key first, so rescheduling replaces it.
		this.cancelLocal(todokey);
		
		if(mDebug) {
			Log.i("hyperjgx", String.format("scheduleLocal:{interval: %d,todokey:%s,message:%s,desc:%s,userdata:%s",
					interval, todokey, message, desc, userdata));
		}
		
		// Past times fire right away instead of being dropped.
		interval = Math.max(0, interval);
			
		Notification notification = new Notification();
		notification.mInterval = interval;
		notification.mTodoKey = todokey;
		notification.mMessage = message;
		notification.mDesc = desc;
		notification.mUserData = userdata;
		
		try {
			Bundle bundle = new Bundle();  
			bundle.putString("todokey", notification.mTodoKey);
			bundle.putString("message", notification.mMessage);
			bundle.putString("desc", notification.mDesc);  
			bundle.putString("userdata", notification.mUserData);
			bundle.putString("entry", this.mMainActivity.getClass().getName());
			bundle.putString("package", this.mMainActivity.getPackageName());
			
			Intent intent = new Intent(this.mMainActivity.getApplicationContext(), AlarmReceiver.class);  
			intent.putExtras(bundle);
			intent.addCategory(notification.mTodoKey);
			// Request code 0 for every key; only the category tells the alarms apart, and
			// FLAG_UPDATE_CURRENT puts the new extras on a matching one.
			PendingIntent pendIntent = PendingIntent.getBroadcast(this.mMainActivity.getApplicationContext(), 0, intent,PendingIntent.FLAG_UPDATE_CURRENT);
			
			long triggerAtTime = System.currentTimeMillis() + ((long)notification.mInterval * 1000);
			// Wall-clock time that wakes the device when it is reached.
			this.mAlarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtTime, pendIntent);
			// The entry is recorded only after the alarm was set, so an exception leaves no entry.
			this.mNotifications.put(notification.mTodoKey, notification);
			this.save();
		}catch(Exception e) {
			
		}
	}
	
	/**
	 * Only keys in the table are cancelled; an alarm whose entry did not load stays scheduled.
	 */
	public void cancelLocal(String todokey) {
		if(mDebug) {
			Log.i("hyperjgx", String.format("cancelLocal:{todokey:%s,", todokey));
		}
		
		Notification notification = this.mNotifications.get(todokey);
		if(notification != null) {
			this.cancelNotification(todokey);
			this.mNotifications.remove(todokey);
			this.save();
		}
	}
	
	public void cancelAllLocal() {
		Enumeration<Notification> enumeration = this.mNotifications.elements();
		if(enumeration != null) {
			while(enumeration.hasMoreElements()) {
				this.cancelNotification(enumeration.nextElement().mTodoKey);
			}
		}
		this.mNotifications.clear();
		this.save();
	}
	
	/**
	 * Rebuilds an Intent equal to the scheduled one (same receiver, category and request code;
	 * extras do not count), so cancel finds that alarm.
	 */
	private void cancelNotification(String todokey) {
		try {
			Intent intent = new Intent(this.mMainActivity.getApplicationContext(), AlarmReceiver.class);  
			intent.addCategory(todokey);
			PendingIntent pendIntent = PendingIntent.getBroadcast(this.mMainActivity.getApplicationContext(), 0, intent,PendingIntent.FLAG_UPDATE_CURRENT);
			this.mAlarmManager.cancel(pendIntent);
		} catch(Exception e) {
		}
	}
		
	private void load() {
		// A missing or short file ends loading quietly; entries read before the failure stay in
		// the table.
		try (DataInputStream dis = new DataInputStream (new FileInputStream (new File(this.mMainActivity.getFilesDir(), kFileName)))) {
   	    	
    		int n = dis.readInt();
    		for(int i=0;i<n;i++) {
    			Notification notification = new Notification();
    			notification.mTodoKey = dis.readUTF();
    			notification.mMessage = dis.readUTF();
    			notification.mDesc = dis.readUTF();
    			notification.mUserData = dis.readUTF();
    			this.mNotifications.put(notification.mTodoKey, notification); 
    		}
    		
    		dis.close();
    	} catch (Exception e) {
    	}		
	}
	
	private void save() {
		try (DataOutputStream dos = new DataOutputStream(new FileOutputStream (new File(this.mMainActivity.getFilesDir(), kFileName)))) {
			
			// The count goes first so load knows how many records follow.
			dos.writeInt(this.mNotifications.size());
			
			Enumeration<Notification> enumeration = this.mNotifications.elements();
			if(enumeration != null) {
				while(enumeration.hasMoreElements()) {
					Notification notification = enumeration.nextElement();
					dos.writeUTF(notification.mTodoKey);
					dos.writeUTF(notification.mMessage);
					dos.writeUTF(notification.mDesc);
					dos.writeUTF(notification.mUserData);					
				}
			}
			dos.flush();
			dos.close();		
		}catch (Exception e) {
		}
	}
}
