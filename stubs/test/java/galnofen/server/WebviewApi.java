package galnofen.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.imageio.ImageIO;

import org.json.JSONObject;

/**
 * Part of the Galnofen server stand-in: the webview API method, which describes the view of a
 * takeover (an image when the takeover's params ask for <code>viewType</code> "image", else a web
 * page of the event), and the images it names, drawn for each name and served by GET under
 * <code>images/</code>.
 */
class WebviewApi {

	static void register(GalnofenServer server, HttpServer httpServer, String path) {
		InetSocketAddress address = httpServer.getAddress();
		String base = "http://" + address.getHostString() + ":" + address.getPort() + path;
		httpServer.createContext(path + "images/", WebviewApi::image);
		server.setAnswer("webview", request -> {
			JSONObject params = request.getJSONObject("params");
			JSONObject event = params.optJSONObject("event");
			if (event == null) {
				throw new GalnofenServer.ApiError("INVALID_PARAMS", "event");
			}
			String name = event.getString("ev");
			JSONObject answer = new JSONObject().put("url", base + "pages/" + name);
			if ("image".equals(params.optString("viewType"))) {
				answer.put("viewType", "image").put("link", answer.getString("url")).put("url", base + "images/" + name + ".png");
				answer.put("fileName", name + ".png").put("checksum", md5(draw(name + ".png")));
			}
			return answer;
		});
	}

	private static void image(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] body = draw(path.substring(path.lastIndexOf('/') + 1));
		exchange.getResponseHeaders().set("Content-Type", "image/png");
		exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/**
	 * @return a PNG of one colour, which the name gives
	 */
	private static byte[] draw(String name) {
		BufferedImage image = new BufferedImage(320, 480, BufferedImage.TYPE_INT_RGB);
		Color color = new Color(name.hashCode() & 0xFFFFFF);
		for (int x = 0; x < image.getWidth(); x++) {
			for (int y = 0; y < image.getHeight(); y++) {
				image.setRGB(x, y, color.getRGB());
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "png", out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}

	private static String md5(byte[] data) {
		try {
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
