/*
 * Checks the Halloween face by driving its engine through the host's calls and reading back pixel
 * colours from a 400 by 400 in-memory screen. Each test builds an engine with start, which hands
 * it the counting screen and a low-bit-ambient property. Frames are drawn by invalidate, time
 * ticks, ambient changes or the redraw timer, which runs on Robolectric's main looper. The helpers
 * count pixels near a colour, either over a region or along a short line crossing a hand's angle
 * at a set radius. setZoneApartFromMinuteHand sets the default time zone so that the hour and
 * minute hands stand far apart and can be told apart.
 */
package com.zalvenor.halloweenwatchface;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Looper;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.support.wearable.watchface.WatchFaceService;
import device.WatchScreen;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HalloweenWatchfaceTest {
	// The placeholder art's colours, and R.color.date_text.
	private static final int	BACKGROUND	= 0xFF2E1A47;
	private static final int	HOUR	= 0xFFFF8000;
	private static final int	MINUTE	= 0xFF40E040;
	private static final int	SECOND	= 0xFFFF2020;
	private static final int	AMBIENT_HOUR	= 0xFFA0A0A0;
	private static final int	AMBIENT_MINUTE	= 0xFFE0E0E0;
	private static final int	EYE	= 0xFFFFF200;
	private static final int	DATE	= 0xFFFFFFFF;

	/** The screen stand-in, counting the frames that the face posts. */
	private static class CountingScreen extends WatchScreen {
		/**
		 * Counts every posted canvas, so a test can tell whether an action drew a frame and how
		 * many times.
		 */
		int	mFrames;

		CountingScreen() {
			super(400, 400);
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			mFrames++;
		}
	}

	/**
	 * JUnit makes a new test instance for each test, so every test starts with a fresh screen and
	 * a frame count of zero.
	 */
	private final CountingScreen	mScreen	= new CountingScreen();

	/**
	 * Creates the face's engine through Robolectric, attaches it to mScreen, then reports the
	 * low-bit-ambient flag; the engine starts neither visible nor ambient, so nothing redraws
	 * until a test says so.
	 */
	private CanvasWatchFaceService.Engine start(boolean lowBitAmbient) {
		CanvasWatchFaceService.Engine engine	= Robolectric.setupService(HalloweenWatchface.class).onCreateEngine();
		engine.onCreate(mScreen);
		Bundle properties	= new Bundle();
		properties.putBoolean(WatchFaceService.PROPERTY_LOW_BIT_AMBIENT, lowBitAmbient);
		engine.onPropertiesChanged(properties);
		return engine;
	}

	@Test
	public void startLoadsArtFontAndColourForAFirstDraw() {
		start(false).invalidate();
		// A corner pixel, away from the hands and the date, should show the background art.
		assertEquals(BACKGROUND, mScreen.getBitmap().getPixel(2, 2));
		assertTrue(count(DATE) > 0);
	}

	@Test
	public void interactiveFaceShowsHandsAtTheTimeAndTheDate() {
		setZoneApartFromMinuteHand(0);
		start(false).invalidate();
		Calendar now	= assertHands(HOUR, MINUTE);
		// The second may have turned since the draw.
		assertTrue(Math.max(across(now.get(Calendar.SECOND) * 6, 170, SECOND), across(now.get(Calendar.SECOND) * 6 - 6, 170, SECOND)) > 0);
		// Weekday and day of month, below left of the centre.
		assertTrue(count(DATE, 40, 280, 150, 345) > 100);
		// The date must stay entirely below y = 280; count treats its right and bottom bounds as
		// exclusive.
		assertEquals(0, count(DATE, 0, 0, 400, 280));
	}

	@Test
	public void eyesWaitUpToThirtyRedrawsThenPlayTheirFramesInTurnThenWaitAgain() {
		// Heights in pixels of the eye's middle column for the twelve blink frames: closing from
		// 14 to 2, held, then opening again.
		List<Integer> blink	= List.of(14, 10, 4, 2, 2, 2, 2, 2, 2, 4, 10, 14);
		int longestWait	= 0;
		for (int e = 0; e < 20; e++) {
			List<Integer> heights	= eyeHeights(new Eye(32, 16, 0, 0, 0, RuntimeEnvironment.getApplication().getResources()));
			// A wait, the blink, one blank redraw, then a new wait and the next blink.
			int first	= Collections.indexOfSubList(heights, blink);
			// Skips the 12 blink frames and the blank redraw that follows them.
			List<Integer> rest	= heights.subList(first + 13, heights.size());
			int second	= Collections.indexOfSubList(rest, blink);
			assertEquals(heights.toString(), Collections.nCopies(first, 0), heights.subList(0, first));
			assertEquals(heights.toString(), 0, (int) heights.get(first + 12));
			assertEquals(heights.toString(), Collections.nCopies(second, 0), rest.subList(0, second));
			// With 88 redraws, two waits of at most 30, one blink plus its blank redraw (13) and a
			// second blink (12) take at most 85, so both blinks always fit.
			assertTrue(heights.toString(), first <= 30 && second <= 30);
			longestWait	= Math.max(longestWait, Math.max(first, second));
		}
		// At least one of the 40 waits across 20 fresh eyes must pass 15 redraws, so a face whose
		// waits all stay short fails.
		assertTrue(longestWait > 15);
	}

	@Test
	public void redrawTimerRunsOnlyWhileVisibleAndInteractive() {
		CanvasWatchFaceService.Engine engine	= start(false);
		// Interactive but not yet visible, so the timer must stay off.
		engine.onAmbientModeChanged(false);
		assertRedraws(false);
		engine.onVisibilityChanged(true);
		assertRedraws(true);
		engine.onVisibilityChanged(false);
		assertRedraws(false);
		engine.onVisibilityChanged(true);
		engine.onAmbientModeChanged(true);
		assertRedraws(false);
		engine.onAmbientModeChanged(false);
		assertRedraws(true);
		// After onDestroy the timer must not post again, even though the face was last visible and
		// interactive.
		engine.onDestroy();
		assertRedraws(false);
	}

	@Test
	public void ambientShowsOnlyAmbientArtAndRedrawsOnTimeTick() {
		setZoneApartFromMinuteHand(0);
		CanvasWatchFaceService.Engine engine	= start(false);
		engine.onAmbientModeChanged(true);
		assertHands(AMBIENT_HOUR, AMBIENT_MINUTE);
		// Ambient art is drawn on black, not on the background colour.
		assertEquals(Color.BLACK, mScreen.getBitmap().getPixel(2, 2));
		// Every eye would blink within 31 redraws if eyes were drawn.
		for (int i = 0; i < 31; i++) {
			int frames	= mScreen.mFrames;
			engine.onTimeTick();
			assertEquals(frames + 1, mScreen.mFrames);
			assertEquals(0, count(EYE) + count(DATE) + count(SECOND) + count(BACKGROUND));
		}
	}

	@Test
	public void ambientChangeRedrawsOnlyOnAChangeAndLowBitSwitchesAntiAliasing() throws Exception {
		CanvasWatchFaceService.Engine engine	= start(true);
		engine.onAmbientModeChanged(true);
		assertFalse(handPaint(engine).isAntiAlias());
		// A repeated ambient change must not redraw: the count stays at the single frame drawn by
		// the first change.
		engine.onAmbientModeChanged(true);
		assertEquals(1, mScreen.mFrames);
		engine.onAmbientModeChanged(false);
		assertEquals(2, mScreen.mFrames);
		assertTrue(handPaint(engine).isAntiAlias());
		engine.onAmbientModeChanged(true);
		assertFalse(handPaint(engine).isAntiAlias());

		engine	= start(false);
		engine.onAmbientModeChanged(true);
		// Without low-bit ambient, the hand paint keeps a fresh Paint's anti-alias setting in
		// ambient mode.
		assertEquals(new Paint().isAntiAlias(), handPaint(engine).isAntiAlias());
	}

	@Test
	public void timeZoneReceiverIsRegisteredOnceWhileVisibleAndSetsTheZone() {
		setZoneApartFromMinuteHand(0);
		CanvasWatchFaceService.Engine engine	= start(false);
		engine.onVisibilityChanged(false);
		engine.onVisibilityChanged(true);
		engine.onVisibilityChanged(true);
		// Hiding and then showing twice must leave exactly one time-zone receiver, so a repeated
		// visible call registers nothing more.
		assertEquals(1, timeZoneReceivers());

		// Turns the hour hand three hours on; assertHands reads the same default zone, so the face
		// must pick up the change through its receiver.
		setZoneApartFromMinuteHand(3);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
		// Runs the queued broadcast so that the receiver updates the face before the redraw.
		shadowOf(Looper.getMainLooper()).idle();
		engine.invalidate();
		assertHands(HOUR, MINUTE);

		engine.onVisibilityChanged(false);
		assertEquals(0, timeZoneReceivers());
		// A change while hidden shows once the face is visible again.
		setZoneApartFromMinuteHand(-3);
		engine.onVisibilityChanged(true);
		engine.invalidate();
		assertHands(HOUR, MINUTE);
	}

	private void assertRedraws(boolean expected) {
		int frames	= mScreen.mFrames;
		// Advances the main looper by 100 ms of virtual time; a running timer must post more than
		// three frames in that span, a stopped one none.
		shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
		assertTrue(expected ? mScreen.mFrames > frames + 3 : mScreen.mFrames == frames);
	}

	/** Draws the eye on each of 88 redraws and returns the height of what each showed. */
	private static List<Integer> eyeHeights(Eye eye) {
		Bitmap bitmap	= Bitmap.createBitmap(32, 16, Bitmap.Config.ARGB_8888);
		List<Integer> heights	= new ArrayList<>();
		for (int i = 0; i < 88; i++) {
			// Clearing to transparent each time means only this frame's pixels count; the height
			// is the number of pixels in column 16 with alpha above 128.
			bitmap.eraseColor(Color.TRANSPARENT);
			eye.draw(new Canvas(bitmap));
			// Drawing before advancing makes the first entry the eye's starting frame.
			eye.nextFrame();
			int height	= 0;
			for (int y = 0; y < 16; y++) {
				height	+= Color.alpha(bitmap.getPixel(16, y)) > 128 ? 1 : 0;
			}
			heights.add(height);
		}
		return heights;
	}

	private static Paint handPaint(CanvasWatchFaceService.Engine engine) throws Exception {
		// getDeclaredField looks only at the engine's own class, so mHandPaint must be declared
		// there and not in a superclass.
		java.lang.reflect.Field field	= engine.getClass().getDeclaredField("mHandPaint");
		field.setAccessible(true);
		return (Paint) field.get(engine);
	}

	private static long timeZoneReceivers() {
		// Counts receivers registered on the application whose filter handles
		// ACTION_TIMEZONE_CHANGED.
		return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
				.filter(wrapper -> wrapper.intentFilter.hasAction(Intent.ACTION_TIMEZONE_CHANGED)).count();
	}

	private int count(int colour) {
		return count(colour, 0, 0, 400, 400);
	}

	private int count(int colour, int left, int top, int right, int bottom) {
		int[] pixels	= new int[(right - left) * (bottom - top)];
		// The region is read row by row into one array, using its width as the stride.
		mScreen.getBitmap().getPixels(pixels, 0, right - left, left, top, right - left, bottom - top);
		return (int) Arrays.stream(pixels).filter(pixel -> near(pixel, colour)).count();
	}

	private static boolean near(int pixel, int colour) {
		// Allows for rounding in the filtered scaling.
		return Math.abs(Color.red(pixel) - Color.red(colour)) + Math.abs(Color.green(pixel) - Color.green(colour))
				+ Math.abs(Color.blue(pixel) - Color.blue(colour)) <= 24;
	}

	/** Sets a zone that puts the hour hand about opposite the minute hand, turned on by the given hours. */
	private static void setZoneApartFromMinuteHand(int hours) {
		Calendar utc	= Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		// Picks the whole-hour offset that brings the hour hand nearest 180° past the minute hand:
		// at 10:20 UTC, (20 × 5.5 + 180) / 30 = 9.67 rounds to 10, minus hour 10 gives offset 0,
		// putting the hour hand at 310° and the minute hand at 120°; each added hour turns the
		// hour hand 30° further.
		int offset	= Math.round((utc.get(Calendar.MINUTE) * 5.5f + 180) / 30) - utc.get(Calendar.HOUR) + hours;
		// The offset may be negative; SimpleTimeZone takes it in milliseconds and applies no
		// daylight saving.
		TimeZone.setDefault(new SimpleTimeZone(offset * 3600000, "face"));
	}

	/** Asserts that the hour and minute hands stand where the machine's time puts them. */
	private Calendar assertHands(int hourColour, int minuteColour) {
		Calendar now	= Calendar.getInstance();
		// The hour hand turns 30° an hour plus 0.5° a minute and is checked at radius 80; the
		// minute hand turns 6° a minute plus 0.1° a second and is checked at radius 120.
		assertTrue(across(now.get(Calendar.HOUR) * 30 + now.get(Calendar.MINUTE) * 0.5, 80, hourColour) > 0);
		assertTrue(across(now.get(Calendar.MINUTE) * 6 + now.get(Calendar.SECOND) * 0.1, 120, minuteColour) > 0);
		return now;
	}

	/** Counts the points across the given angle, clockwise from 12 o'clock, that show the colour. */
	private int across(double degrees, double radius, int colour) {
		double angle	= Math.toRadians(degrees);
		int n	= 0;
		// Samples five points, 4 px apart from -8 to 8, along the perpendicular to the hand at the
		// given radius from the centre (200, 200); at 90° and radius 80 they run from (280, 192)
		// to (280, 208).
		for (int offset = -8; offset <= 8; offset += 4) {
			double x	= 200 + radius * Math.sin(angle) + offset * Math.cos(angle);
			double y	= 200 - radius * Math.cos(angle) + offset * Math.sin(angle);
			n	+= near(mScreen.getBitmap().getPixel((int) x, (int) y), colour) ? 1 : 0;
		}
		return n;
	}
}
