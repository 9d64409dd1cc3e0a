package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A stand-in for a Shoutcast server, for tests and for running the app on a machine where no real
 * station can be reached. It is not a Shoutcast server and carries none of one's code.
 *
 * On 127.0.0.1 (port 8765 unless given) it answers:
 * - /stream (also / and /;...): the audio file, looped without end at its bitrate, to each
 *   listener; it counts the listeners connected now, the peak, and the unique addresses now;
 * - /7.html: "<html><body>CURRENTLISTENERS,STATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,
 *   BITRATE,SONGTITLE</body></html>" from its own state;
 * - any *.pls or *.m3u: a playlist whose one entry is this server's /stream;
 * - any other name: that file from the files folder, else the audio file when the name ends like it
 *   (.mp3), else 404.
 * fail(...) makes it fail on purpose: every answer a 500, or a /7.html that is no statistics page.
 * Started from Java (start/stop), or as a program: java stub.ShoutcastStub [port].
 */
public class ShoutcastStub
{
	public static final int DEFAULT_PORT = 8765;
	public static final String AUDIO = "src/main/assets/track.mp3";

	/** How the server fails on purpose. */
	public enum Failure
	{
		/** Answers as it should. */
		NONE,
		/** Every request gets HTTP 500. */
		ERROR,
		/** /7.html has no body. */
		BAD_PAGE,
		/** /7.html's body is not six numbers and a title. */
		BAD_FIELDS
	}

	public volatile String songTitle = "Stand-in Band - Stand-in Riff";
	public volatile boolean online = true;
	public volatile int maxListeners = 32;
	/** kbps, as the audio file is encoded; paces the stream and goes in /7.html. */
	public volatile int bitrate = 24;
	private volatile Failure failure = Failure.NONE;

	private final int port;
	private final File audio;
	private final File files;
	private final Map<String, Integer> listeners = new HashMap<>();
	private int currentListeners;
	private int peakListeners;
	private HttpServer server;
	private ExecutorService executor;
	private volatile boolean running;

	public ShoutcastStub()
	{
		this(DEFAULT_PORT);
	}

	public ShoutcastStub(int port)
	{
		this(port, new File(AUDIO), new File("stubs/files"));
	}

	/**
	 * @param audio the file streamed and served for audio names
	 * @param files a folder of further files served by name (it need not exist)
	 */
	public ShoutcastStub(int port, File audio, File files)
	{
		this.port = port;
		this.audio = audio;
		this.files = files;
	}

	public synchronized ShoutcastStub start() throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 16);
		executor = Executors.newCachedThreadPool(r -> {
			Thread thread = new Thread(r, "shoutcast-stub");
			thread.setDaemon(true);
			return thread;
		});
		server.setExecutor(executor);
		server.createContext("/", this::handle);
		running = true;
		server.start();
		return this;
	}

	public synchronized void stop()
	{
		running = false;
		if (server != null)
			server.stop(0);
		if (executor != null)
			executor.shutdownNow();
		server = null;
	}

	/** The port it listens on (the one chosen by the system when it was made with port 0). */
	public int port()
	{
		return server != null ? server.getAddress().getPort() : port;
	}

	/** The address of path on this server, e.g. url("/7.html"). */
	public String url(String path)
	{
		return "http://127.0.0.1:" + port() + path;
	}

	public String streamUrl()
	{
		return url("/stream");
	}

	public void fail(Failure failure)
	{
		this.failure = failure;
	}

	public synchronized int currentListeners()
	{
		return currentListeners;
	}

	public synchronized int peakListeners()
	{
		return peakListeners;
	}

	public synchronized int uniqueListeners()
	{
		return listeners.size();
	}

	/** The body of /7.html as the server's state gives it now. */
	public String statsPage()
	{
		if (failure == Failure.BAD_PAGE)
			return "<html><head><title>Not here</title></head></html>";
		String body = failure == Failure.BAD_FIELDS
			? "unknown,1,2,3,4,5," + songTitle
			: currentListeners() + "," + (online ? 1 : 0) + "," + peakListeners() + "," + maxListeners + ","
				+ uniqueListeners() + "," + bitrate + "," + songTitle;
		return "<html><body>" + body + "</body></html>";
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		String name = path.substring(path.lastIndexOf('/') + 1);
		File file = new File(files, name);
		try
		{
			if (failure == Failure.ERROR)
				send(exchange, 500, "text/plain", "stand-in failure".getBytes(StandardCharsets.UTF_8));
			else if (path.equals("/7.html"))
				send(exchange, 200, "text/html", statsPage().getBytes(StandardCharsets.UTF_8));
			else if (path.equals("/") || path.startsWith("/;") || path.equals("/stream"))
				stream(exchange);
			else if (name.endsWith(".pls"))
				send(exchange, 200, "audio/x-scpls", ("[playlist]\nNumberOfEntries=1\nFile1=" + streamUrl()
					+ "\nTitle1=Stand-in stream\nLength1=-1\nVersion=2\n").getBytes(StandardCharsets.UTF_8));
			else if (name.endsWith(".m3u"))
				send(exchange, 200, "audio/x-mpegurl", ("#EXTM3U\n#EXTINF:-1,Stand-in stream\n" + streamUrl()
					+ "\n").getBytes(StandardCharsets.UTF_8));
			else if (!name.isEmpty() && file.isFile())
				send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
			else if (name.endsWith(".mp3"))
				send(exchange, 200, "audio/mpeg", Files.readAllBytes(audio.toPath()));
			else
				send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		}
		finally
		{
			exchange.close();
		}
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException
	{
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
	}

	/** Loops the audio file to one listener at the bitrate until it goes away or the server stops. */
	private void stream(HttpExchange exchange) throws IOException
	{
		byte[] data = Files.readAllBytes(audio.toPath());
		String address = exchange.getRemoteAddress().getAddress().getHostAddress();
		exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
		exchange.getResponseHeaders().set("icy-name", "Stand-in stream");
		exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
		// This stub always answers with plain HTTP 200 and only the icy-name and icy-br headers,
		// and ignores any Icy-MetaData request header. A Shoutcast server answers a listener that
		// asks for metadata with an icy-metaint header and title blocks inside the audio. A client
		// of this stub can therefore get the song title only from /7.html.
		exchange.sendResponseHeaders(200, 0);
		synchronized (this)
		{
			currentListeners++;
			peakListeners = Math.max(peakListeners, currentListeners);
			listeners.merge(address, 1, Integer::sum);
		}
		try
		{
			OutputStream out = exchange.getResponseBody();
			// The ID3 tag at the file's start is sent once; the loop repeats the audio frames.
			int start = data.length > 10 && data[0] == 'I' && data[1] == 'D' && data[2] == '3'
				? 10 + ((data[6] & 0x7f) << 21 | (data[7] & 0x7f) << 14 | (data[8] & 0x7f) << 7 | (data[9] & 0x7f))
				: 0;
			for (int at = 0; running; )
			{
				int n = Math.min(1024, data.length - at);
				out.write(data, at, n);
				out.flush();
				at = at + n < data.length ? at + n : start;
				Thread.sleep(1000L * n / (bitrate * 125));
			}
		}
		catch (IOException | InterruptedException e)
		{
			// the listener went away, or the server stops
		}
		finally
		{
			synchronized (this)
			{
				currentListeners--;
				listeners.computeIfPresent(address, (a, n) -> n > 1 ? n - 1 : null);
			}
		}
	}

	public static void main(String[] args) throws Exception
	{
		ShoutcastStub stub = new ShoutcastStub(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT).start();
		System.out.println("Shoutcast stand-in on " + stub.url("/"));
		Thread.currentThread().join();
	}
}
