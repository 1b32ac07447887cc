/*
 * Runs ZReqEngine's requests against a local WebinarServer started and stopped around each test.
 * The success or fail callback texts go into a queue, and the test waits up to 10 s for each one.
 * The attend test instead uses a socket.io server on a free local port to watch connects and
 * disconnects.
 */
package com.dortarix.vinnylive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOServer;
import com.github.nkzawa.socketio.client.Socket;

import java.net.ServerSocket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import webinar.WebinarServer;

@RunWith(RobolectricTestRunner.class)
public class ZReqEngineTest {

	/**
	 * This is the only key and secret the server accepts; any other secret is refused.
	 */
	private static final String KEY = "app-key", SECRET = "app-secret";
	private final WebinarServer server = new WebinarServer(KEY, SECRET);
	private final LinkedBlockingQueue<String> answers = new LinkedBlockingQueue<String>();
	private final ZReqEngine.ReqCallback callback = new ZReqEngine.ReqCallback() {
		public void OnSuccess(String message) {
			answers.add("success " + message);
		}

		public void OnFail(String message) {
			answers.add("fail " + message);
		}
	};

	@Before
	public void startServer() throws Exception {
		server.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private String answer() throws InterruptedException {
		return answers.poll(10, TimeUnit.SECONDS);
	}

	private JSONObject data() throws Exception {
		String answer = answer();
		assertTrue(answer, answer.startsWith("success "));
		// Drops the 8-character "success " prefix and parses the rest as JSON.
		return new JSONObject(answer.substring(8));
	}

	@Test
	public void start() throws Exception {
		ZReqEngine.start("101", KEY, SECRET, "token", callback);
		// start and start2 both answer with the webinar's id.
		assertEquals("101", data().getString("id"));
		ZReqEngine.start2("102", KEY, SECRET, "token", callback);
		assertEquals("102", data().getString("id"));
		ZReqEngine.start("103", KEY, "guess", "token", callback);
		// The server's refusal message is passed unchanged to OnFail.
		assertEquals("fail wrong app_secret_key", answer());
		ZReqEngine.start2("103", KEY, "guess", "token", callback);
		assertEquals("fail wrong app_secret_key", answer());
	}

	@Test
	public void stop() throws Exception {
		ZReqEngine.start("201", KEY, SECRET, "token", callback);
		// data() consumes the start answer, so the next answer read belongs to stop.
		data();
		ZReqEngine.stop("201", KEY, SECRET, "token", callback);
		assertEquals("success webinar 201 stopped", answer());
		ZReqEngine.stop("202", KEY, SECRET, "token", callback);
		// Stopping a webinar that was never started fails with the server's message.
		assertEquals("fail webinar 202 is not live", answer());
	}

	@Test
	public void watch() throws Exception {
		ZReqEngine.start("301", KEY, SECRET, "token", callback);
		data();
		ZReqEngine.watch("301", KEY, SECRET, "viewer", "viewer@mail.example", "pass", callback);
		JSONObject viewer = data();
		assertEquals("301", viewer.getString("id"));
		assertEquals("viewer", viewer.getString("name"));
	}

	@Test
	public void hlsAddresses() throws Exception {
		ZReqEngine.getDirectUrl("401", callback);
		// getDirectUrl reports the live HLS address and getVideoUrl the on-demand one, each as the
		// bare URL.
		assertEquals("success http://hls.example/live/401/index.m3u8", answer());
		ZReqEngine.getVideoUrl("402", callback);
		assertEquals("success http://hls.example/vod/402/index.m3u8", answer());
	}

	@Test
	public void emptyIdMakesNoRequest() throws Exception {
		ZReqEngine.start("", KEY, SECRET, "token", callback);
		ZReqEngine.start2(null, KEY, SECRET, "token", callback);
		ZReqEngine.stop("", KEY, SECRET, "token", callback);
		ZReqEngine.watch("", KEY, SECRET, "viewer", "", "", callback);
		ZReqEngine.getDirectUrl("", callback);
		ZReqEngine.getVideoUrl(null, callback);
		// An empty or null id must stop every call before it sends a request, so no callback comes
		// within half a second.
		assertNull(answers.poll(500, TimeUnit.MILLISECONDS));
	}

	@Test
	public void attend() throws Exception {
		int port;
		// Binding port 0 finds a free port, which is closed again so the socket.io server can take
		// it.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		Configuration config = new Configuration();
		config.setHostname("127.0.0.1");
		config.setPort(port);
		SocketIOServer io = new SocketIOServer(config);
		final LinkedBlockingQueue<String> seen = new LinkedBlockingQueue<String>();
		io.addConnectListener(client -> seen.add("connect " + client.getHandshakeData().getSingleUrlParam("token")));
		io.addDisconnectListener(client -> seen.add("disconnect"));
		// a malformed address connects nothing, and a socket dropped while it still tries to connect stays away
		new ZReqEngine().new Attend("http://bad address", "viewer-token").attend();
		ZReqEngine.Attend early = new ZReqEngine().new Attend("http://127.0.0.1:" + port, "early-token");
		early.attend();
		Thread.sleep(200);
		early.disAttend();
		// The server starts only after the early socket is dropped. A late connect from that
		// socket would show up ahead of the viewer's connect.
		io.start();
		try {
			ZReqEngine.Attend attend = new ZReqEngine().new Attend("http://127.0.0.1:" + port, "viewer-token");
			attend.attend();
			assertEquals("connect viewer-token", seen.poll(10, TimeUnit.SECONDS));
			Socket socket = ReflectionHelpers.getField(attend, "mSocket");
			// Waits up to 5 s (100 tries of 50 ms) for the client to see the connection, so
			// disAttend acts on a live socket.
			for (int i = 0; i < 100 && !socket.connected(); i++) {
				Thread.sleep(50);
			}
			attend.disAttend();
			assertEquals("disconnect", seen.poll(10, TimeUnit.SECONDS));
			// No reconnect may follow within 2 s of disAttend.
			assertNull(seen.poll(2, TimeUnit.SECONDS));
		} finally {
			io.stop();
		}
	}
}
