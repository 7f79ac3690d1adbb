package com.miritix.drtumi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the remote hosts the playlists point at (not part of the app): a small HTTP server on
 * this machine for runs and tests, at http://localhost:8765/ by default.
 * <ul>
 * <li>GET /files/NAME: the file NAME from the folder (default src/main/assets)</li>
 * <li>GET /podcast.xml: an RSS 2.0 feed of two episodes whose enclosure is /files/STREAMFILE</li>
 * <li>GET /stream: an endless live stream of the WAV file STREAMFILE (default chime.wav), looped at
 * its byte rate</li>
 * <li>GET /7.html: the Shoutcast v1 status page of that stream:
 * CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE</li>
 * </ul>
 * Run alone: {@code java -cp target/classes com.miritix.drtumi.StreamServer [port [folder [file [title]]]]}.
 */
public class StreamServer
{
	public static final int DEFAULT_PORT = 8765;

	/** Most listeners the stream takes at once. */
	public static final int MAX_LISTENERS = 32;

	private final int requestedPort;
	private final File folder;
	private final String streamFile;
	private final String songTitle;
	private final Set<String> uniqueListeners = new HashSet<String>();
	private int currentListeners;
	private int peakListeners;
	private HttpServer server;
	private ExecutorService executor;

	/** A server for chime.wav from src/main/assets; port 0 takes a free port. */
	public StreamServer(int port)
	{
		this(port, new File("src/main/assets"), "chime.wav", "Chime");
	}

	public StreamServer(int port, File folder, String streamFile, String songTitle)
	{
		this.requestedPort = port;
		this.folder = folder;
		this.streamFile = streamFile;
		this.songTitle = songTitle;
	}

	public static void main(String[] args) throws IOException
	{
		StreamServer server = new StreamServer(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT,
				new File(args.length > 1 ? args[1] : "src/main/assets"), args.length > 2 ? args[2] : "chime.wav",
				args.length > 3 ? args[3] : "Chime");
		server.start();
		System.out.println("StreamServer on http://localhost:" + server.getPort() + "/ (Ctrl-C stops it)");
	}

	public synchronized void start() throws IOException
	{
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.createContext("/files/", this::serveFile);
		server.createContext("/podcast.xml", this::servePodcast);
		server.createContext("/stream", this::serveStream);
		server.createContext("/7.html", this::serveStatus);
		server.start();
	}

	/** Stops serving and ends the streams still running. */
	public synchronized void stop()
	{
		server.stop(0);
		executor.shutdownNow();
		server = null;
	}

	/** The port it listens on. */
	public synchronized int getPort()
	{
		return server.getAddress().getPort();
	}

	private void serveFile(HttpExchange exchange) throws IOException
	{
		String name = exchange.getRequestURI().getPath().substring("/files/".length());
		File file = new File(folder, name);
		if (name.contains("/") || name.contains("\\") || name.startsWith(".") || !file.isFile())
		{
			send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		send(exchange, 200, contentType(name), Files.readAllBytes(file.toPath()));
	}

	private void servePodcast(HttpExchange exchange) throws IOException
	{
		File file = new File(folder, streamFile);
		String url = "http://localhost:" + getPort() + "/files/" + streamFile;
		StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>")
				.append("<title>").append(escape(songTitle)).append(" podcast</title>")
				.append("<link>http://localhost:").append(getPort()).append("/</link>")
				.append("<description>Episodes of ").append(escape(songTitle)).append("</description>");
		for (int episode = 1; episode <= 2; episode++)
		{
			rss.append("<item><title>").append(escape(songTitle)).append(", episode ").append(episode).append("</title>")
					.append("<description>Episode ").append(episode).append(" of ").append(escape(songTitle)).append("</description>")
					.append("<enclosure url=\"").append(escape(url)).append("\" length=\"").append(file.length())
					.append("\" type=\"").append(contentType(streamFile)).append("\"/></item>");
		}
		rss.append("</channel></rss>\n");
		send(exchange, 200, "application/rss+xml", rss.toString().getBytes(StandardCharsets.UTF_8));
	}

	private void serveStream(HttpExchange exchange) throws IOException
	{
		byte[] wav = Files.readAllBytes(new File(folder, streamFile).toPath());
		int dataOffset = dataOffset(wav);
		synchronized (this)
		{
			if (currentListeners >= MAX_LISTENERS)
			{
				send(exchange, 503, "text/plain", "Too many listeners".getBytes(StandardCharsets.UTF_8));
				return;
			}
			currentListeners++;
			peakListeners = Math.max(peakListeners, currentListeners);
			uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
		}
		try
		{
			exchange.getResponseHeaders().set("Content-Type", contentType(streamFile));
			// This stub answers with plain HTTP 200, a WAV header and no icy- headers or in-band
			// metadata, while a Shoutcast v1 server answers with an ICY 200 OK status line and
			// icy- headers.
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			// The header once, with the data size set to "unknown" (0xFFFFFFFF) as the stream has no end.
			byte[] header = Arrays.copyOf(wav, dataOffset);
			Arrays.fill(header, 4, 8, (byte) 0xFF);
			Arrays.fill(header, dataOffset - 4, dataOffset, (byte) 0xFF);
			out.write(header);
			long millisPerLoop = (wav.length - dataOffset) * 1000L / byteRate(wav);
			while (!Thread.currentThread().isInterrupted())
			{
				out.write(wav, dataOffset, wav.length - dataOffset);
				out.flush();
				Thread.sleep(millisPerLoop);
			}
		}
		catch (IOException | InterruptedException e)
		{
			// The listener went away, or the server stops.
		}
		finally
		{
			synchronized (this)
			{
				currentListeners--;
			}
			exchange.close();
		}
	}

	private void serveStatus(HttpExchange exchange) throws IOException
	{
		int bitrate = byteRate(Files.readAllBytes(new File(folder, streamFile).toPath())) * 8 / 1000;
		String page;
		synchronized (this)
		{
			// Status here is 1 whenever this server runs, even with no stream source. A Shoutcast
			// v1 server reports 1 only while a source is connected and broadcasting.
			int status = server != null ? 1 : 0;
			page = "<html><body>" + currentListeners + "," + status + "," + peakListeners + "," + MAX_LISTENERS + ","
					+ uniqueListeners.size() + "," + bitrate + "," + songTitle + "</body></html>";
		}
		send(exchange, 200, "text/html", page.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException
	{
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(code, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/** Byte rate of a WAV file: the little-endian int at offset 28 (its fmt chunk comes first). */
	private static int byteRate(byte[] wav)
	{
		return (wav[28] & 0xFF) | (wav[29] & 0xFF) << 8 | (wav[30] & 0xFF) << 16 | (wav[31] & 0xFF) << 24;
	}

	/** Offset of the samples of a WAV file: just after the "data" chunk header. */
	private static int dataOffset(byte[] wav)
	{
		int offset = 12;
		while (!new String(wav, offset, 4, StandardCharsets.US_ASCII).equals("data"))
		{
			int size = (wav[offset + 4] & 0xFF) | (wav[offset + 5] & 0xFF) << 8 | (wav[offset + 6] & 0xFF) << 16 | (wav[offset + 7] & 0xFF) << 24;
			offset += 8 + size + (size & 1);
		}
		return offset + 8;
	}

	private static String contentType(String name)
	{
		String lower = name.toLowerCase();
		if (lower.endsWith(".wav"))
		{
			return "audio/wav";
		}
		if (lower.endsWith(".mp3"))
		{
			return "audio/mpeg";
		}
		if (lower.endsWith(".ogg"))
		{
			return "audio/ogg";
		}
		return "application/octet-stream";
	}

	private static String escape(String text)
	{
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
