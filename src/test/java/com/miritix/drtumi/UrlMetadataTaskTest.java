package com.miritix.drtumi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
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

	/** A local host whose /7.html answers with the body, or with 404 when body is null. */
	private String host(String body) throws Exception
	{
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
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
		return "http://localhost:" + server.getAddress().getPort() + "/stream";
	}

	@Test
	public void readsTheSevenValues() throws Exception
	{
		fetch(host("<html><body>3,1,9,100,2,128,Song, with commas</body></html>"));
		assertEquals(Arrays.asList("loaded"), calls);
		assertEquals(Arrays.asList(3, 1, 9, 100, 2, 128), Arrays.asList(loaded.currentListeners, loaded.status,
				loaded.peakListeners, loaded.maxListeners, loaded.uniqueListeners, loaded.bitrate));
		assertEquals("Song, with commas", loaded.getSongTitle());
	}

	@Test
	public void hostWithoutStatusPage() throws Exception
	{
		fetch(host(null));
		assertEquals(Arrays.asList("error -1", "loaded"), calls);
		assertSame(ShoutcastInfo.empty(), loaded);
	}

	@Test
	public void pageNotInSevenValueForm() throws Exception
	{
		fetch(host("<html><body>not a status page</body></html>"));
		assertEquals(Arrays.asList("error -3", "loaded"), calls);
		assertSame(ShoutcastInfo.empty(), loaded);
	}
}
