/*
 * Exercises Playlist with its nested PlaylistBuilder and PlaylistLoader, plus AudioItem and
 * TimeFormatter, under Robolectric. Each test gets a fresh local HttpServer whose fixed .pls and
 * .m3u bodies let the builder expand "playlist" entries over real HTTP. The resulting lists are
 * checked for size, order, item types and URIs. Saving writes a JSON file into the app's files
 * directory that a new loader then reads back, so save must come before load. Further tests drive
 * advance and previous through the repeat and shuffle modes, and send an AudioItem through a
 * Parcel and back.
 */
package com.qualato.Heavy.Metal.Radio;

import android.content.Context;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The playlist model: built from a station's arrays, saved and loaded, links expanded, moves. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
	/**
	 * Robolectric's application context; it supplies the files directory for the loader's JSON
	 * files and the resource arrays for isExpandable.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	private HttpServer server;
	/**
	 * Set only after the server starts, because the port is chosen when the server binds.
	 */
	private String base;

	@Before
	public void startServer() throws Exception
	{
		// Port 0 lets the system pick a free port, so runs never compete for one; a backlog of 0
		// means the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Two entries, only the first titled; the expansion test expects the untitled second entry
		// to carry the link's own title, T0.
		serve("/station.pls", "[playlist]\nNumberOfEntries=2\nFile1=http://127.0.0.1:8765/stream\n"
			+ "Title1=Main\nLength1=-1\nFile2=http://127.0.0.1:8765/stream2\nVersion=2\n");
		// One entry whose query string must come through unchanged in the expanded URI.
		serve("/station.m3u", "#EXTM3U\n#EXTINF:-1,Main\nhttp://127.0.0.1:8765/stream?x=1\n");
		// Zero entries: building from this link must fail and give null.
		serve("/empty.pls", "[playlist]\nNumberOfEntries=0\n");
		server.start();
		// getAddress reports the port actually bound, since 0 was requested.
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer()
	{
		// A delay of 0 stops at once, so each test's server is gone before the next one starts.
		server.stop(0);
	}

	/**
	 * Paths with no registered context get the server's own 404, which the missing-link test
	 * relies on.
	 */
	private void serve(String path, String body)
	{
		server.createContext(path, exchange -> {
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			// The length passed is the UTF-8 byte count, not the character count, so the body is
			// neither cut short nor padded.
			exchange.sendResponseHeaders(200, bytes.length);
			// Closing the response body ends the exchange.
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(bytes);
			}
		});
	}

	/**
	 * Titles T0, T1 and so on serve as both titles and descriptions; types needs one entry per
	 * file. The result is null when a link cannot be expanded or the builder was cancelled.
	 */
	private static Playlist build(String[] files, String... types)
	{
		String[] titles = new String[files.length];
		for (int i = 0; i < files.length; i++)
			titles[i] = "T" + i;
		return new Playlist.PlaylistBuilder("com.example.Screen", "Radio1/radio_playlist_1")
			.addTracks(files, titles, titles, types).build();
	}

	@Test
	public void buildsTheListFromAStationsArrays()
	{
		Playlist playlist = build(new String[] { "http://h/stream", "http://h/a.mp3", "a.mp3" },
			"stream", "file", "asset");

		assertEquals(3, playlist.size());
		assertEquals(0, playlist.getCurrentIndex());
		assertEquals("com.example.Screen", playlist.id);
		assertEquals("Radio1/radio_playlist_1", playlist.folder);
		AudioItem stream = playlist.getItem(0);
		// A live stream is the only kind here that is not downloadable; a remote .mp3 is
		// downloadable, and a bare name counts as a local asset whose URI is kept exactly as
		// given.
		assertTrue(stream.type.isLiveStream());
		assertFalse(stream.isDownloadable());
		assertTrue(playlist.getItem(1).isDownloadable());
		assertTrue(playlist.getItem(2).isAsset());
		assertFalse(playlist.getItem(2).isRemote());
		assertEquals("a.mp3", playlist.getUri(2));
		assertEquals("T1", playlist.getItem(1).title);
		// Checks that this station's real resource arrays count as expandable.
		assertTrue(Playlist.isExpandable(context, R.array.Radio76295_track_types, R.array.Radio76295_track_files));
	}

	@Test
	public void savedPlaylistLoadsAgainWithItsTimestamp() throws Exception
	{
		Playlist playlist = build(new String[] { "http://h/stream", "a.mp3" }, "stream", "asset");
		playlist.description = "Saved";
		// Taken before saving, so the stored timestamp must fall between this value and the time
		// of the check.
		long before = System.currentTimeMillis();
		new Playlist.PlaylistLoader(playlist).save(context, "test_playlist.json");

		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(context, "test_playlist.json");
		// load finishes synchronously, so the loader already reports finished when it returns.
		assertTrue(loader.isFinished());
		assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
		Playlist loaded = loader.getPlaylist(context);
		assertTrue(loaded.isSameAs(playlist));
		assertEquals(2, loaded.size());
		assertTrue(AudioItem.areSame(playlist.getItem(1), loaded.getItem(1)));
		assertTrue(loaded.getItem(1).isAsset());
		assertEquals("Saved", loaded.description);
		assertEquals("Radio1/radio_playlist_1", loaded.folder);

		// A file saved 25 hours ago reports that time, which a manager's 24-hour max age refuses.
		File file = new File(context.getFilesDir(), "test_playlist.json");
		// The edit works on the raw JSON text and depends on no space between "timestamp": and the
		// number; otherwise replace changes nothing and the next assertEquals fails.
		String text = new String(java.nio.file.Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		// 25 × 3,600 × 1,000 = 90,000,000 ms, which is more than the 86,400,000 ms of a day
		// checked below.
		long old = before - 25 * 3600 * 1000L;
		write(file, text.replace("\"timestamp\":" + loader.timestamp, "\"timestamp\":" + old));
		loader = new Playlist.PlaylistLoader();
		loader.load(context, "test_playlist.json");
		// The loader itself accepts the old file; it only reports the timestamp for a caller to
		// judge.
		assertEquals(old, loader.timestamp);
		assertTrue(System.currentTimeMillis() - loader.timestamp > 86400000L);
	}

	@Test
	public void missingAndCorruptFilesAreRefused() throws Exception
	{
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		try
		{
			// A missing file throws FileNotFoundException, and the loader is already marked failed
			// when the exception arrives.
			loader.load(context, "no_such_playlist.json");
			throw new AssertionError("loaded a missing file");
		}
		catch (FileNotFoundException expected)
		{
			assertTrue(loader.hasFailed());
		}

		// Valid JSON, but the item has only a title; load does not throw, it records a failure,
		// and getPlaylist then gives null.
		write(new File(context.getFilesDir(), "bad.json"), "{\"timestamp\": 1, \"items\": [{\"title\": \"x\"}]}");
		loader = new Playlist.PlaylistLoader();
		loader.load(context, "bad.json");
		assertTrue(loader.hasFailed());
		assertNull(loader.getPlaylist(context));
	}

	@Test
	public void expandsPlaylistLinksIntoTheirStreams()
	{
		Playlist playlist = build(new String[] { base + "/station.pls", "a.mp3", base + "/station.m3u" },
			"playlist", "asset", "playlist");

		// The .pls gives 2 entries and the .m3u gives 1, each expanded in place: .pls at 0 and 1,
		// the asset at 2, the .m3u at 3, 4 in all.
		assertEquals(4, playlist.size());
		assertEquals("http://127.0.0.1:8765/stream", playlist.getUri(0));
		assertEquals("http://127.0.0.1:8765/stream2", playlist.getUri(1));
		assertEquals("T0", playlist.getItem(1).title);
		assertTrue(playlist.getItem(1).type.isLiveStream());
		assertTrue(playlist.getItem(2).isAsset());
		assertEquals("http://127.0.0.1:8765/stream?x=1", playlist.getUri(3));
		assertEquals(3, playlist.indexOfUri("http://127.0.0.1:8765/stream?x=1"));
	}

	@Test
	public void aLinkThatCannotBeReadOrACancelFailsTheBuild()
	{
		// The first link gets a 404 and the second lists no entries; either one makes build return
		// null.
		assertNull(build(new String[] { base + "/missing.pls" }, "playlist"));
		assertNull(build(new String[] { base + "/empty.pls" }, "playlist"));

		// A null folder is accepted; the builder stays pending until it builds.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", null);
		assertTrue(builder.isPending());
		// Cancelling before addTracks still lets addTracks run, but the builder stays cancelled
		// and build gives null.
		builder.cancel();
		builder.addTracks(new String[] { base + "/station.pls" }, new String[] { "t" }, new String[] { "d" },
			new String[] { "playlist" });
		assertTrue(builder.isCancelled());
		assertNull(builder.build());
	}

	@Test
	public void advanceAndPreviousFollowRepeatAndShuffle()
	{
		Playlist playlist = build(new String[] { "a.mp3", "b.mp3", "c.mp3" }, "asset", "asset", "asset");
		playlist.setCurrentIndex(2);
		// Repeat off at the last of three: an end of track returns -1 and the index stays at 2,
		// while a manual advance wraps to 0 and previous from 0 wraps back to 2.
		assertEquals(-1, playlist.advance(Playlist.AdvanceReason.END_OF_TRACK));
		assertEquals(2, playlist.getCurrentIndex());
		assertEquals(0, playlist.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(2, playlist.previous());

		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// ALL_TRACKS turns the end of the last track into a wrap to 0.
		assertEquals(0, playlist.advance(Playlist.AdvanceReason.END_OF_TRACK));
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// ONE_TRACK keeps index 0 at the end of a track, yet a manual advance still moves on to 1.
		assertEquals(0, playlist.advance(Playlist.AdvanceReason.END_OF_TRACK));
		assertEquals(1, playlist.advance(Playlist.AdvanceReason.MANUAL));
		assertTrue(playlist.isCurrentIndex(1));

		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// With three items each shuffled step must land on one of the other two; twenty steps test
		// only that rule, not randomness.
		for (int i = 0; i < 20; i++)
		{
			int before = playlist.getCurrentIndex();
			int index = playlist.advance(Playlist.AdvanceReason.MANUAL);
			assertTrue(playlist.isValidIndex(index) && index != before);
		}
		// Valid indices are 0 to size − 1; getItem out of range returns null instead of throwing.
		assertFalse(playlist.isValidIndex(3));
		assertFalse(playlist.isValidIndex(-1));
		assertNull(playlist.getItem(3));
	}

	@Test
	public void anItemSurvivesAParcel()
	{
		AudioItem item = build(new String[] { "http://h/stream" }, "stream").getItem(0);
		// Set after building, to show that a field the builder's arrays do not fill also survives
		// the parcel.
		item.artist = "Band";
		Parcel parcel = Parcel.obtain();
		item.writeToParcel(parcel, 0);
		// Rewinds the parcel; reading would otherwise start after the written data.
		parcel.setDataPosition(0);
		AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
		assertTrue(AudioItem.areSame(item, copy));
		assertEquals("Band", copy.artist);
		assertTrue(copy.type.isLiveStream());
		assertFalse(AudioItem.areSame(item, AudioItem.empty()));
		// 65,000 ms is 1 minute 5 s, shown as 1:05; 3,723,000 ms is 1 h 2 min 3 s, where minutes
		// get two digits after the hour.
		assertEquals("1:05", TimeFormatter.format(65000));
		assertEquals("1:02:03", TimeFormatter.format(3723000));
	}

	/**
	 * FileOutputStream replaces any existing content of the file.
	 */
	private static void write(File file, String text) throws Exception
	{
		try (OutputStream out = new FileOutputStream(file))
		{
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
	}
}
