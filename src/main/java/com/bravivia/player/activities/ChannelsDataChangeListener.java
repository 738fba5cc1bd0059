/*
 * Base for channel-map callbacks, giving each instance an ordinal from a shared counter that
 * drives equality and hashing.
 */
package com.bravivia.player.activities;

import java.nio.channels.Channels;
import java.util.Map;

public abstract class ChannelsDataChangeListener 
{

	static int count = 0;
	/**
	 * The first instance gets 1, the second 2, and so on.
	 */
	private final int ord = ++count; 
	
	@Override
	public int hashCode() 
	{
		return ord;
	}
	
	@Override
	public boolean equals(Object obj) 
	{
		return obj==this || (obj!=null && obj instanceof ChannelsDataChangeListener
				&& ((ChannelsDataChangeListener)obj).ord==ord);
	}
	
	abstract public void channelsChanged(Map<Integer, Channels> channels);
	
}
