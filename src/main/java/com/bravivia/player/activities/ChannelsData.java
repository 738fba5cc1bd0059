/*
 * Runs a class-wide timer that, once the class is loaded, periodically requests the on-air channel
 * list over HTTP, and keeps a shared registry of change listeners.
 */
package com.bravivia.player.activities;

import com.bravivia.player.utils.HttpUtils;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;

public class ChannelsData
{

	private static FetchChannelsTask fetchChannelsTask; 
	private static Timer timer = new Timer(); 
	private static List<ChannelsDataChangeListener> listeners = new LinkedList<ChannelsDataChangeListener>();
	
	static
	{
		fetchChannelsTask = new FetchChannelsTask();  
		// First run comes 1000 ms after class load, then every 1000*60*9 = 540000 ms, which is
		// nine minutes.
		timer.schedule(fetchChannelsTask, 1000, 1000*60*9); 
	}
	
	private static class FetchChannelsTask extends TimerTask
	{

		@Override
		public void run() 
		{
			HttpUtils.get("teko/onairclap", new RequestParams(), new JsonHttpResponseHandler() 
			{
				
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						JSONArray response) 
				{
					
					
				}
			});
		}
		
	}
	
	/**
	 * Null is ignored; adding the same listener twice stores it twice, because the list does not
	 * check for duplicates.
	 */
	public static void addChannelsDataCahngeListener(ChannelsDataChangeListener listener)
	{
		if (listener!=null)
			listeners.add(listener);
	}
	
	public static void removeChannelsDataCahngeListener(ChannelsDataChangeListener listener)
	{
		// Removes the first entry that equals the listener, where equality compares ordinals.
		if (listener!=null)
			listeners.remove(listener);
	}
	
	
}
