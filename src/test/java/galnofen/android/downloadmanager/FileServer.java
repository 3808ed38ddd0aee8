package galnofen.android.downloadmanager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: a small HTTP file server on loopback that writes its headers as a web server does
 * ("Accept-Ranges: bytes" when it serves byte ranges, 416 for a range past the end), one thread per connection.
 */
class FileServer implements Runnable {
	/**
	 * Concurrent, because every connection is answered on its own thread.
	 */
	final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
	/** the Range header of each request, "" when it had none */
	final List<String> ranges = new CopyOnWriteArrayList<String>();
	/** header lines added to every answer */
	volatile String headers = "";
	private final boolean acceptRanges;
	private final ServerSocket socket;
	/**
	 * A count of 0 lets await return at once, so answers are not held until hold() is called.
	 */
	private volatile CountDownLatch hold = new CountDownLatch(0);

	FileServer(boolean acceptRanges) throws Exception {
		this.acceptRanges = acceptRanges;
		// Port 0 picks a free port; the server binds to loopback only.
		socket = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(this);
		// As a daemon thread, it never keeps the JVM alive; the socket is never closed.
		thread.setDaemon(true);
		thread.start();
	}

	String url(String name) {
		return "http://127.0.0.1:" + socket.getLocalPort() + "/" + name;
	}

	/**
	 * Answers from now on stop after half their body until {@link #release()}, 3 seconds at most.
	 */
	void hold() {
		// A fresh latch is made per hold. It is volatile so answering threads read the current one
		// when they reach half their body.
		hold = new CountDownLatch(1);
	}

	void release() {
		hold.countDown();
	}

	@Override
	public void run() {
		while (true) {
			try {
				final Socket client = socket.accept();
				new Thread(() -> answer(client)).start();
			} catch (Exception e) {
				return;
			}
		}
	}

	private void answer(Socket client) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
			// The path without its leading slash is the key; an unknown name leaves body null, and
			// the connection closes with no answer.
			byte[] body = files.get(in.readLine().split(" ")[1].substring(1));
			String range = "";
			for (String line = in.readLine(); !line.isEmpty(); line = in.readLine()) {
				if (line.startsWith("Range: bytes=")) {
					// 13 is the length of "Range: bytes=".
					range = line.substring(13);
				}
			}
			ranges.add(range);
			// Only the start of the range is read ("50000-" gives 50000). Without acceptRanges the
			// range is still recorded but ignored, and the whole body is sent.
			int from = acceptRanges && !range.isEmpty() ? Integer.parseInt(range.substring(0, range.indexOf('-'))) : 0;
			OutputStream out = client.getOutputStream();
			// A start at or past the end gets 416, e.g. "100000-" for the 100000-byte file.
			if (from >= body.length) {
				out.write(("HTTP/1.1 416 Range Not Satisfiable\r\nContent-Range: bytes */" + body.length
						+ "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
				return;
			}
			// Only a start above 0 gets 206; "0-" is answered 200 with the whole body.
			out.write(((from > 0 ? "HTTP/1.1 206 Partial Content\r\nContent-Range: bytes " + from + "-" + (body.length - 1)
					+ "/" + body.length : "HTTP/1.1 200 OK") + "\r\nContent-Type: application/octet-stream\r\nContent-Length: "
					+ (body.length - from) + (acceptRanges ? "\r\nAccept-Ranges: bytes" : "") + headers
					+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			// Half of what is left: from 50000 of 100000 gives 75000; from 0 gives 50000.
			int half = from + (body.length - from) / 2;
			out.write(body, from, half - from);
			out.flush();
			// The 3-second limit keeps a hold that is never released from blocking forever; a
			// timeout is not treated as an error.
			hold.await(3, TimeUnit.SECONDS);
			out.write(body, half, body.length - half);
			out.flush();
		} catch (Exception e) {
			// the client went away
		} finally {
			try {
				client.close();
			} catch (Exception e) {
			}
		}
	}
}
