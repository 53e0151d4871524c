/*
 * Stand-in for the taxi company's dispatch server (TCP), which cannot be had here. Started
 * in-process by the tests on 127.0.0.1.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Per connection: reads one 0-ended order and prints it; an order with a blank address line is
 * rejected (type 2, with a message), any other is confirmed (type 3) with as many drivers as cars
 * were asked for, each with a car number and an ETA in minutes. Then it reads the client's next
 * message and prints whether it acknowledged (type 3) or cancelled (type 2) the order. Every
 * message both ways is UTF-8 ended by one 0 byte. With holdReplies set, no reply is sent.
 */
public class DispatchServer implements Closeable {
	private final ServerSocket server = new ServerSocket();
	private final BlockingQueue<String> printed = new LinkedBlockingQueue<String>();
	private volatile boolean holdReplies = false;

	public DispatchServer(int port) throws IOException {
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress("127.0.0.1", port));
		Thread thread = new Thread(this::serve, "dispatch stand-in");
		thread.setDaemon(true);
		thread.start();
	}

	public void holdReplies(boolean hold) {
		holdReplies = hold;
	}

	/** The next line printed, waiting up to ten seconds for it; null when none came. */
	public String nextLine() throws InterruptedException {
		return printed.poll(10, TimeUnit.SECONDS);
	}

	@Override
	public void close() throws IOException {
		server.close();
	}

	private void print(String line) {
		System.out.println("dispatch: " + line);
		printed.add(line);
	}

	private void serve() {
		while (!server.isClosed()) {
			try (Socket client = server.accept()) {
				converse(client);
			} catch (IOException | JSONException e) {
				if (!server.isClosed())
					print("error " + e);
			}
		}
	}

	private void converse(Socket client) throws IOException, JSONException {
		InputStream in = client.getInputStream();
		String message = readMessage(in);
		if (message == null)
			return;
		JSONObject order = new JSONObject(message);
		String line1 = order.getJSONObject("address").getString("line1");
		int number = order.getInt("number");
		print("order name=" + order.getString("name") + " tel=" + order.getString("tel") + " line1=" + line1
				+ " number=" + number + " mask=" + order.getLong("mask"));
		if (!holdReplies) {
			JSONObject reply = new JSONObject();
			if (line1.trim().isEmpty()) {
				reply.put("type", 2).put("message", "Please give a street for the pickup");
			} else {
				JSONArray drivers = new JSONArray();
				for (int i = 1; i <= number; i++)
					drivers.put(new JSONObject().put("car_indicative", "CAB-" + (10 * i + 1)).put("eta", String.valueOf(2 * i + 1)));
				reply.put("type", 3).put("drivers", drivers);
			}
			client.getOutputStream().write((reply + "\0").getBytes(StandardCharsets.UTF_8));
		}
		String next = readMessage(in);
		if (next == null)
			print("closed");
		else {
			int type = new JSONObject(next).getInt("type");
			print(type == 3 ? "acknowledge" : type == 2 ? "cancel" : "message " + next);
		}
	}

	/** One message up to its 0 byte; null when the connection ends first. */
	private static String readMessage(InputStream in) throws IOException {
		ByteArrayOutputStream message = new ByteArrayOutputStream();
		for (int b = in.read(); b != 0; b = in.read()) {
			if (b == -1)
				return null;
			message.write(b);
		}
		return message.toString(StandardCharsets.UTF_8);
	}
}
