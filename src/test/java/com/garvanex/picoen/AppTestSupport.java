package com.garvanex.picoen;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.robolectric.Robolectric;

import stubserver.StubServer;

/** What the tests share: the stand-in server on a copy of its data, the host's part of the start. */
public final class AppTestSupport {

	private AppTestSupport() {
	}

	/** Copies stubs/server/data into dir, lays the given editions (yyyy-MM-dd) and starts the server there. */
	public static StubServer startServer(Path dir, String... editions) throws IOException {
		Path source = Paths.get("stubs/server/data");
		try (Stream<Path> files = Files.walk(source)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Path target = dir.resolve(source.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(target);
				} else {
					Files.copy(p, target);
				}
			}
		}
		for (String date : editions) {
			StubServer.layEdition(dir, date);
		}
		StubServer server = new StubServer(dir);
		usePort(server.start(0));
		return server;
	}

	/** The JVM proxy setting: the app's http://*.example addresses go to 127.0.0.1:port. */
	public static void usePort(int port) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	/** Launches WelcomeActivity and accepts its permission request as the user would. */
	public static WelcomeActivity launch() {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		String[] asked = shadowOf(welcome).getLastRequestedPermission().requestedPermissions;
		shadowOf(welcome.getApplication()).grantPermissions(asked);
		int[] granted = new int[asked.length];
		Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
		welcome.onRequestPermissionsResult(shadowOf(welcome).getLastRequestedPermission().requestCode, asked, granted);
		return welcome;
	}

	/** Lets start-up run until WelcomeActivity starts MainActivity; returns that intent. */
	public static Intent awaitMainIntent(WelcomeActivity welcome) throws InterruptedException {
		final Intent[] next = new Intent[1];
		waitFor(() -> {
			Intent i = shadowOf(welcome).getNextStartedActivity();
			if (i != null && i.getComponent() != null
					&& i.getComponent().getClassName().equals(MainActivity.class.getName())) {
				next[0] = i;
			}
			return next[0] != null;
		});
		return next[0];
	}

	/** The whole start: launch, permissions, start-up, then MainActivity built from the intent it was given. */
	public static MainActivity startToMain() throws InterruptedException {
		Intent next = awaitMainIntent(launch());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	/** Runs the main looper and waits (background tasks run on real threads) until the condition holds, 30 s at most. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}
}
