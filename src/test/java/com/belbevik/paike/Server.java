package com.belbevik.paike;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Scanner;
import java.util.concurrent.Callable;

/**
 * The replacement server for tests, started once per JVM outside Robolectric's class loader, on
 * the port that Globle.SERVER names; and the waits a test needs while the app's workers talk to it.
 */
public class Server {
	public static final String URL = "http://127.0.0.1:8090";

	public static synchronized void start() {
		if (System.getProperty("paike.server") != null) {
			return;
		}
		try {
			File data = Files.createTempDirectory("paike-server").toFile();
			Class<?> server = Class.forName("server.PaikeServer", true, ClassLoader.getSystemClassLoader());
			Object instance = server.getConstructor(int.class, File.class, File.class).newInstance(8090, data,
					new File("stubs/server/seed.txt"));
			server.getMethod("start").invoke(instance);
		} catch (Exception e) {
			// the port is taken: a server is already running there
			e.printStackTrace();
		}
		System.setProperty("paike.server", URL);
	}

	/**
	 * An admin call of the server, such as review?id=5&status=3.
	 */
	public static String admin(String call) {
		try {
			InputStream in = new URL(URL + "/admin/" + call).openStream();
			String body = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
			in.close();
			return body;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Runs the main looper until the condition holds, for at most ten seconds; its clock moves on
	 * with the real time spent, so delayed messages come due as on a device.
	 */
	public static void waitFor(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 10000;
		try {
			while (!condition.call()) {
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("timed out");
				}
				Thread.sleep(20);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			}
		} catch (AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
