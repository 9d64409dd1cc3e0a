/*
 * Fetches the statistics page on AsyncTask's worker thread, parses it into a fresh StreamInfo and
 * hands the result to the listener on the main thread. doInBackground stores the address and an
 * error code in fields that onPostExecute reads afterwards. parse is the static step between them,
 * so it works on any page text.
 */
package com.qualato.Heavy.Metal.Radio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's Shoutcast statistics page, /7.html at the stream's host and port, whose body
 * is "CURRENTLISTENERS,STATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE".
 * The listener gets the result on the main thread. On a failure it first gets onError with the
 * stream's address and a code, then StreamInfo.empty(), so the dialog still opens.
 */
public class StreamInfoTask extends TrackInfoTask<String, StreamInfo>
{
	/** The answer has no body: not a statistics page. */
	public static final int BAD_PAGE = -1;
	/** No page could be fetched (connection, HTTP error, time-out). */
	public static final int NO_PAGE = -2;
	/** The body is not six numbers and a song title. */
	public static final int BAD_FIELDS = -3;

	public interface Listener
	{
		void onStreamInfo(StreamInfo info);

		/**
		 * Screens keep the address for BAD_PAGE and BAD_FIELDS, and do not ask it again.
		 */
		default void onError(String url, int code)
		{
		}
	}

	private static final Pattern BODY =
		Pattern.compile("<body>(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private final Listener listener;
	private String url;
	/**
	 * 0 after a good parse, otherwise NO_PAGE, BAD_PAGE or BAD_FIELDS; always set before
	 * doInBackground returns.
	 */
	private int error;

	public StreamInfoTask(Listener listener)
	{
		this.listener = listener;
	}

	@Override
	protected StreamInfo doInBackground(String... urls)
	{
		url = urls[0];
		String page;
		try
		{
			URL stream = new URL(url);
			// A Shoutcast 1 server sends the stream instead of the page to a client that is no browser.
			HttpURLConnection connection = DownloadHelper.openConnection(new URL(stream.getProtocol(),
				stream.getHost(), stream.getPort(), "/7.html").toString(), null, "Mozilla/5.0", 10000, 10000);
			try
			{
				InputStream in = connection.getInputStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				// Up to 4096 bytes per read; the 64 KB check runs before each read, so the body
				// can end up to 4095 bytes past it, and a read returning 0 or -1 ends the loop.
				byte[] buffer = new byte[4096];
				// A stream sent in place of the page is cut off after 64 KB.
				for (int n; out.size() < 65536 && (n = in.read(buffer)) > 0; )
					out.write(buffer, 0, n);
				page = out.toString("UTF-8");
			}
			finally
			{
				// Runs on success and on a read failure alike, so the connection is released
				// before the catch below reports NO_PAGE.
				connection.disconnect();
			}
		}
		catch (IOException e)
		{
			error = NO_PAGE;
			return StreamInfo.empty();
		}
		StreamInfo info = new StreamInfo();
		error = parse(page, info);
		// A failed parse may already have filled some counts, so the shared empty instance goes
		// out in its place.
		return error == 0 ? info : StreamInfo.empty();
	}

	@Override
	protected void onPostExecute(StreamInfo info)
	{
		// onError comes first, so a screen has the address and code before onStreamInfo opens its
		// dialog.
		if (error != 0)
			listener.onError(url, error);
		listener.onStreamInfo(info);
	}

	/**
	 * Fills info from the page's body and returns 0, or returns BAD_PAGE or BAD_FIELDS. The song
	 * title is the rest of the body after the sixth comma, commas included.
	 */
	static int parse(String page, StreamInfo info)
	{
		Matcher body = BODY.matcher(page);
		// The greedy DOTALL group spans from the first <body> to the last </body>, in any letter
		// case and across lines.
		if (!body.find())
			return BAD_PAGE;
		// Limit 7 keeps later commas in the title: "12,1,40,100,9,128,Band - Song, Live" gives
		// counts 12, 1, 40, 100, 9 and 128 and the title "Band - Song, Live".
		String[] fields = body.group(1).split(",", 7);
		if (fields.length < 7)
			return BAD_FIELDS;
		try
		{
			info.currentListeners = Integer.parseInt(fields[0].trim());
			info.status = Integer.parseInt(fields[1].trim());
			info.peakListeners = Integer.parseInt(fields[2].trim());
			info.maxListeners = Integer.parseInt(fields[3].trim());
			info.uniqueListeners = Integer.parseInt(fields[4].trim());
			info.bitrate = Integer.parseInt(fields[5].trim());
		}
		catch (NumberFormatException e)
		{
			return BAD_FIELDS;
		}
		// Unlike the numbers, the title is not trimmed.
		info.songTitle = fields[6];
		return 0;
	}
}
