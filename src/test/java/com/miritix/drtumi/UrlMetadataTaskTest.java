/*
 * Checks UrlMetadataTask against local HTTP servers. Each test starts a server, and fetch runs the
 * task on the stream URL and then drains the main looper. The listener records every callback in
 * calls, in order, and keeps the last ShoutcastInfo in loaded. The tests compare the callback
 * order and the values read from the /7.html status page. stopServer shuts down the plain host
 * after each test, while the StreamServer test stops its own server in a finally block.
 */
package com.miritix.drtumi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UrlMetadataTaskTest
{
	/**
	 * Callback names in arrival order, such as "error -3" then "loaded", so a test can check both
	 * which callbacks fired and their order.
	 */
	private final List<String> calls = new ArrayList<>();
	private ShoutcastInfo loaded;
	private HttpServer server;

	@After
	public void stopServer()
	{
		if (server != null)
		{
			server.stop(0);
		}
	}

	/** Runs the task on the stream URL and lets its result reach the UI thread. */
	private void fetch(String streamUrl) throws Exception
	{
		new UrlMetadataTask(new UrlMetadataTask.LoadListener() {
			@Override
			public void onLoaded(ShoutcastInfo info)
			{
				calls.add("loaded");
				loaded = info;
			}

			@Override
			public void onError(String message, int errorCode)
			{
				calls.add("error " + errorCode);
			}
		}).execute(streamUrl).get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A local host whose /7.html answers with the body, or with 404 when body is null (the stand-in always has a status page). */
	private String host(String body) throws Exception
	{
		// Port 0 takes a free port, which is read back from getAddress to build the URL.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		// Without a context for /7.html, the built-in server answers 404 on its own.
		if (body != null)
		{
			server.createContext("/7.html", exchange -> {
				byte[] bytes = body.getBytes("UTF-8");
				exchange.sendResponseHeaders(200, bytes.length);
				try (OutputStream out = exchange.getResponseBody())
				{
					out.write(bytes);
				}
			});
		}
		server.start();
		// Only /7.html is served, so the tests rely on the task deriving that page from the host
		// and port of this stream URL.
		return "http://localhost:" + server.getAddress().getPort() + "/stream";
	}

	@Test
	public void readsTheSevenValuesOfTheStreamServer() throws Exception
	{
		StreamServer streamServer = new StreamServer(0, new File("src/main/assets"), "chime.wav", "Chime, slow");
		streamServer.start();
		String stream = "http://localhost:" + streamServer.getPort() + "/stream";
		// A listener stays connected during the fetch, so the page reports one current, peak and
		// unique listener. Reading one byte makes sure serveStream has already counted it, because
		// the count happens before any byte is sent.
		try (InputStream listener = new URL(stream).openStream())
		{
			listener.read();
			fetch(stream);
		}
		finally
		{
			streamServer.stop();
		}
		// The expected bitrate is worked out as the server does it: the WAV byte rate at offset
		// 28, times 8, divided by 1000. For example, 88200 bytes per second gives 705.
		int bitrate = ByteBuffer.wrap(Files.readAllBytes(Paths.get("src/main/assets/chime.wav")))
				.order(ByteOrder.LITTLE_ENDIAN).getInt(28) * 8 / 1000;
		assertEquals(Arrays.asList("loaded"), calls);
		// current, status, peak, max, unique, bitrate
		assertEquals(Arrays.asList(1, 1, 1, StreamServer.MAX_LISTENERS, 1, bitrate), Arrays.asList(loaded.currentListeners,
				loaded.status, loaded.peakListeners, loaded.maxListeners, loaded.uniqueListeners, loaded.bitrate));
		assertEquals("Chime, slow", loaded.getSongTitle());
	}

	@Test
	public void hostWithoutStatusPage() throws Exception
	{
		fetch(host(null));
		// A missing page is expected to give onError with -1 first, then onLoaded with the shared
		// empty info; assertSame requires that very instance, not an equal one.
		assertEquals(Arrays.asList("error -1", "loaded"), calls);
		assertSame(ShoutcastInfo.empty(), loaded);
	}

	@Test
	public void pageNotInSevenValueForm() throws Exception
	{
		fetch(host("<html><body>not a status page</body></html>"));
		// A page that is reachable but not in seven-value form is expected to give -3, unlike the
		// -1 for a missing page.
		assertEquals(Arrays.asList("error -3", "loaded"), calls);
		assertSame(ShoutcastInfo.empty(), loaded);
	}
}
