/*
 * Tests, under Robolectric, the stream statistics lookup, the tag lookups for files and assets,
 * and the Radio164679 screen's handling of a bad statistics page, each against a local
 * ShoutcastStub started for that test. The listener and callback only store what they receive into
 * fields, which each test then asserts. setUp makes AsyncTask background work run inside
 * execute(), so a lookup finishes only when the main looper is idled, and every execute must be
 * followed by an idle before the fields are read.
 */
package com.qualato.Heavy.Metal.Radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import stub.ShoutcastStub;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
	/**
	 * Started on port 0 in setUp, so streamUrl() gives the port the system chose.
	 */
	private ShoutcastStub server;
	private StreamInfo streamInfo;
	private TrackInfo trackInfo;
	private String errorUrl;
	private int errorCode;

	/**
	 * Each call overwrites the fields, which are never reset inside a test, so after two lookups
	 * they hold the second one's result.
	 */
	private final StreamInfoTask.Listener listener = new StreamInfoTask.Listener()
	{
		@Override
		public void onStreamInfo(StreamInfo info)
		{
			streamInfo = info;
		}

		@Override
		public void onError(String url, int code)
		{
			errorUrl = url;
			errorCode = code;
		}
	};

	private final TrackInfoCallback callback = new TrackInfoCallback()
	{
		@Override
		public void onTrackInfo(TrackInfo info)
		{
			trackInfo = info;
		}
	};

	@Before
	public void setUp() throws Exception
	{
		// doInBackground runs at execute(), onPostExecute when the main looper idles
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		server = new ShoutcastStub(0).start();
	}

	@After
	public void tearDown()
	{
		server.stop();
	}

	private void fetchStreamInfo()
	{
		new StreamInfoTask(listener).execute(server.streamUrl());
		// onPostExecute is posted to the main looper; without this idle the listener fields would
		// still be unset.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void streamInfoComesFromTheServersPage() throws Exception
	{
		server.songTitle = "Band - Song, Part 2";
		// Keeping a stream connection open while fetching makes the stub count one listener, so
		// current, peak and unique all read 1. The commas in the title check that parsing keeps
		// everything after the sixth field as the title.
		try (InputStream stream = new URL(server.streamUrl()).openStream())
		{
			stream.read(new byte[100]);
			fetchStreamInfo();
		}
		assertEquals(1, streamInfo.currentListeners);
		assertEquals(1, streamInfo.status);
		assertEquals(1, streamInfo.peakListeners);
		// 32 and 24 are the stub's default maxListeners and bitrate; status is 1 because the
		// stub's online flag defaults to true.
		assertEquals(32, streamInfo.maxListeners);
		assertEquals(1, streamInfo.uniqueListeners);
		assertEquals(24, streamInfo.bitrate);
		assertEquals("Band - Song, Part 2", streamInfo.getSongTitle());
		assertEquals(0, errorCode);
	}

	@Test
	public void failingServerGivesTheFailureCallbackAndTheEmptyInfo()
	{
		server.fail(ShoutcastStub.Failure.ERROR);
		fetchStreamInfo();
		assertEquals(StreamInfoTask.NO_PAGE, errorCode);
		// Even on failure the listener gets a StreamInfo, and it is the very instance
		// StreamInfo.empty() returns.
		assertSame(StreamInfo.empty(), streamInfo);
	}

	@Test
	public void badPagesGiveTheirCodesWithTheStreamAddress()
	{
		server.fail(ShoutcastStub.Failure.BAD_PAGE);
		fetchStreamInfo();
		// BAD_PAGE serves a page with no body and gives -1; BAD_FIELDS starts the body with
		// "unknown" and gives -3.
		assertEquals(-1, errorCode);
		assertEquals(server.streamUrl(), errorUrl);
		assertSame(StreamInfo.empty(), streamInfo);

		server.fail(ShoutcastStub.Failure.BAD_FIELDS);
		fetchStreamInfo();
		assertEquals(-3, errorCode);
		assertEquals(server.streamUrl(), errorUrl);
	}

	@Test
	public void radio164679KeepsTheAddressOfABadStatisticsPage()
	{
		server.fail(ShoutcastStub.Failure.BAD_FIELDS);
		Radio164679 screen = Robolectric.buildActivity(Radio164679.class).create().get();
		AudioItem stream = new AudioItem("Stand-in stream", server.streamUrl(), "", AudioItem.Type.STREAM);
		screen.pendingAudioItem = stream;
		screen.showDialog(3); // DIALOG_GETTING_TRACK_INFO starts the lookup in onPrepareDialog
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(stream.uri, screen.lastErrorPage);

		// The kept address is not asked again: the info opens at once, with no statistics.
		server.fail(ShoutcastStub.Failure.NONE);
		screen.pendingAudioItem = stream;
		screen.showDialog(3);
		// A null task shows that no lookup was started for the kept address, so the title text
		// stays empty even though the server now answers.
		assertNull(screen.trackInfoTask);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", screen.trackInfoShoutcast);
	}

	@Test
	public void pageParsingRules()
	{
		StreamInfo info = new StreamInfo();
		// Tags match in either case. A trailing comma after six numbers gives an empty title:
		// status is the second field (0) and unique listeners the fifth (4).
		assertEquals(0, StreamInfoTask.parse("<HTML><BODY>5,0,7,100,4,128,</BODY></HTML>", info));
		assertEquals(0, info.status);
		assertEquals(4, info.uniqueListeners);
		assertEquals("", info.getSongTitle());
		assertEquals(StreamInfoTask.BAD_FIELDS, StreamInfoTask.parse("<html><body>5,0,7,100</body></html>", info));
		assertEquals(StreamInfoTask.BAD_PAGE, StreamInfoTask.parse("ICY 401 Unauthorized", info));
	}

	@Test
	public void fileAndAssetTagsAreRead() throws Exception
	{
		String url = server.url("/files/track.mp3");
		// The shadow returns metadata only for a data source equal to the one registered, so this
		// key is the URL with an empty header map.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url, new HashMap<String, String>()),
			MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stand-in Band");
		new UrlInfoTask(callback).execute(url);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Stand-in Band", trackInfo.artist);

		AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("track.mp3");
		// For assets the key is the descriptor together with its start offset and length.
		ShadowMediaMetadataRetriever.addMetadata(
			DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
			MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
		new AssetInfoTask(callback).execute(afd);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("2024", trackInfo.year);
	}
}
