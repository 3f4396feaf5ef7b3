/*
 * Runs the face briefly as a host would, capturing one interactive frame and one ambient frame,
 * and then shuts the face down.
 */
package com.zalvenor.halloweenwatchface;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.support.wearable.watchface.CanvasWatchFaceService;
import device.WatchScreen;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: does the watch host's part for the face and saves what it showed. Run by the README's
 * start command; surefire's default patterns leave it out of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchfaceStart {
	@Test
	public void run() throws Exception {
		CanvasWatchFaceService.Engine engine	= Robolectric.setupService(HalloweenWatchface.class).onCreateEngine();
		WatchScreen screen	= new WatchScreen(400, 400);
		engine.onCreate(screen);
		// An empty property bundle leaves the low-bit-ambient flag unset.
		engine.onPropertiesChanged(new Bundle());
		engine.onAmbientModeChanged(false);
		engine.onVisibilityChanged(true);
		// One second of virtual time on the main looper lets the redraw timer draw frames before
		// the capture.
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		save(screen, "target/watchface-interactive.png");

		engine.onAmbientModeChanged(true);
		// A time tick draws the ambient frame that is saved next.
		engine.onTimeTick();
		save(screen, "target/watchface-ambient.png");

		// Hiding and then destroying ends the run so that the redraw timer and the time-zone
		// receiver stop.
		engine.onVisibilityChanged(false);
		engine.onDestroy();
	}

	private static void save(WatchScreen screen, String path) throws Exception {
		// The path is relative to the working directory, so its folder must already exist; PNG is
		// lossless, so the quality of 100 has no effect.
		try (FileOutputStream out	= new FileOutputStream(path)) {
			screen.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Prints the absolute path so the saved image can be found.
		System.out.println(new File(path).getAbsolutePath());
	}
}
