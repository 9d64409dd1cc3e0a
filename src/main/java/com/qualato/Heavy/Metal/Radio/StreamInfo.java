/*
 * A plain holder that StreamInfoTask.parse fills field by field; songTitle is package-private, so
 * only this package sets it.
 */
package com.qualato.Heavy.Metal.Radio;

/**
 * A live stream's Shoutcast statistics, as its /7.html page gives them. status is non-zero when a
 * source is connected.
 */
public class StreamInfo
{
	/**
	 * All counts zero and an empty title; parse always works on a fresh instance, never on this
	 * one.
	 */
	private static final StreamInfo EMPTY = new StreamInfo();

	public int currentListeners;
	public int status;
	public int peakListeners;
	public int maxListeners;
	public int uniqueListeners;
	public int bitrate;
	String songTitle = "";

	/**
	 * The one instance that means "no info"; screens compare with it by identity.
	 */
	public static StreamInfo empty()
	{
		return EMPTY;
	}

	public String getSongTitle()
	{
		return songTitle;
	}
}
