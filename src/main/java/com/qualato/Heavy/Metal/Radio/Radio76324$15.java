package com.qualato.Heavy.Metal.Radio;

/**
 * Listener bound to one activity and the item whose stream info was requested.
 */
final class Radio76324$15 implements StreamInfoTask.Listener
{


	Radio76324$15(Radio76324 activity, AudioItem audioItem)
	{
		radio = activity;
		item = audioItem;
		return;
	}


	final AudioItem item;

	final Radio76324 radio;


	/*
	 * (non-Javadoc)
	 * 
	 * @see com.qualato.Heavy.Metal.Radio.StreamInfoTask.Listener#onError(java.lang.String, int)
	 */
	@Override
	public final void onError(String err, int code)
	{
		// Only codes -3 and -1 keep the error text as lastBadPage. Any other code is ignored.
		if ((code == -3) || (code == -1))
		{
			radio.lastBadPage = err;
		}
		return;
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see com.qualato.Heavy.Metal.Radio.StreamInfoTask.Listener#onStreamInfo(com.qualato.Heavy.Metal.Radio.StreamInfo)
	 */
	@Override
	public final void onStreamInfo(StreamInfo streamInfo)
	{
		radio.showTrackInfo(item, streamInfo);
		return;
	}
}
