/*
 * Renders an analog watch face from bitmaps: the background and hands are loaded once, scaled to
 * the surface size while drawing, and each hand is rotated about the face centre by an angle taken
 * from a Calendar. In interactive mode, a Handler message loop invalidates the face about every 20
 * ms. That loop moves the second hand and steps six Eye animations one frame per draw. In ambient
 * mode the loop stops, the system time tick redraws the face, and only the ambient background and
 * hour and minute hands are shown. Visibility and ambient changes both go through updateTimer, and
 * a time-zone receiver keeps the Calendar's zone current while the face is visible.
 */
package com.zalvenor.halloweenwatchface;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.support.wearable.watchface.WatchFaceService;
import android.support.wearable.watchface.WatchFaceStyle;
import android.view.SurfaceHolder;

import java.lang.ref.WeakReference;
import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.TimeZone;

public class HalloweenWatchface extends CanvasWatchFaceService {
    /**
     * Redraws are aligned to multiples of this period on the wall clock, not spaced 20 ms after
     * the previous draw.
     */
    private static final long INTERACTIVE_UPDATE_RATE_MS = 20;
	private static final int MSG_UPDATE_TIME = 0;

    @Override
    public Engine onCreateEngine() {
        return new Engine();
    }

    private class Engine extends CanvasWatchFaceService.Engine {
		private final String	TAG	= Engine.class.getName();
		
		/**
		 * Drives the interactive redraw loop by posting MSG_UPDATE_TIME back to this engine.
		 */
		final Handler mUpdateTimeHandler = new EngineHandler(this);
		boolean	mRegisteredTimeZoneReceiver	=	false;
		Bitmap 	mBackgroundBitmap,
				mAmbientBackgroundBitmap,
				mMinHand,
				mAmbientMinHand,
				mHourHand,
				mAmbientHourHand,
				mSecondHand;
		Paint	mHandPaint,
				mDatePaint;
		boolean mAmbient;
		Calendar mTime;
		/**
		 * The hand and ambient entries start out pointing at their unscaled sources, while
		 * mBackgroundScaledBitmap starts as null.
		 */
		Bitmap 	mBackgroundScaledBitmap,
				mAmbientBackgroundScaledBitmap,
				mMinHandScaled,
				mAmbientMinHandScaled,
				mHourHandScaled,
				mAmbientHourHandScaled,
				mSecondHandScaled;
		boolean mLowBitAmbient;
		// Animated eyes
		Eye[]	eyes		=	null;

		@Override
		public void onCreate(SurfaceHolder holder) {
			super.onCreate(holder);

			setWatchFaceStyle(new WatchFaceStyle.Builder(HalloweenWatchface.this)
					.setCardPeekMode(WatchFaceStyle.PEEK_MODE_SHORT)
					.setBackgroundVisibility(WatchFaceStyle.BACKGROUND_VISIBILITY_INTERRUPTIVE)
					.setShowSystemUiTime(false)
					.build());

			setPaintsAndBitmap();
			mTime = Calendar.getInstance();
		}

		/**
		 * Because the background's scaled field is never set here, the first interactive draw
		 * always builds a scaled background.
		 */
		public void setPaintsAndBitmap() {
			Resources resources = HalloweenWatchface.this.getResources();
			mBackgroundBitmap		=	((BitmapDrawable) resources.getDrawable(R.drawable.background)).getBitmap();
			mAmbientBackgroundBitmap	=	((BitmapDrawable) resources.getDrawable(R.drawable.ambient_background)).getBitmap();
			mAmbientBackgroundScaledBitmap	=	mAmbientBackgroundBitmap;

			mHourHand	=	((BitmapDrawable) resources.getDrawable(R.drawable.hours_hand)).getBitmap();
			mHourHandScaled	=	mHourHand;
			mAmbientHourHand	=	((BitmapDrawable) resources.getDrawable(R.drawable.ambient_hours_hand)).getBitmap();
			mAmbientHourHandScaled	=	mAmbientHourHand;
			mMinHand	=	((BitmapDrawable) resources.getDrawable(R.drawable.minutes_hand)).getBitmap();
			mMinHandScaled	=	mMinHand;
			mAmbientMinHand	=	((BitmapDrawable) resources.getDrawable(R.drawable.ambient_minutes_hand)).getBitmap();
			mAmbientMinHandScaled	=	mAmbientMinHand;
			mSecondHand	=	((BitmapDrawable) resources.getDrawable(R.drawable.seconds_hand)).getBitmap();
			mSecondHandScaled	=	mSecondHand;
			
			mHandPaint	=	new Paint();
			mHandPaint.setFilterBitmap(true);

			mDatePaint	=	new Paint();
			mDatePaint.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Noteworthy-Bold.otf"));
			// The size is a fixed pixel value, while the date positions are scaled with
			// getAbsoluteSize.
			mDatePaint.setTextSize(18);
			mDatePaint.setColor(resources.getColor(R.color.date_text));
			mDatePaint.setAntiAlias(true);
			mDatePaint.setTextAlign(Paint.Align.CENTER);
		}
		
		@Override
		public void onDestroy() {
			// Drops any queued tick so the handler does not invalidate a destroyed engine.
			mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
			super.onDestroy();
		}

		@Override
		public void onPropertiesChanged(Bundle properties) {
			super.onPropertiesChanged(properties);
			mLowBitAmbient = properties.getBoolean(WatchFaceService.PROPERTY_LOW_BIT_AMBIENT, false);
		}

		@Override
		public void onTimeTick() {
			super.onTimeTick();
			// This is the only redraw source in ambient mode, because shouldTimerBeRunning is
			// false there.
			invalidate();
		}

		@Override
		public void onAmbientModeChanged(boolean inAmbientMode) {
			super.onAmbientModeChanged(inAmbientMode);
			if (mAmbient != inAmbientMode) {
				mAmbient = inAmbientMode;
				// On low-bit ambient screens, antialiasing is turned off while ambient and back on
				// when leaving it.
				if (mLowBitAmbient) {
					mHandPaint.setAntiAlias(!inAmbientMode);
				}
				invalidate();
			}

			// Called even when the mode did not change, so the timer state is re-checked on every
			// notification.
			updateTimer();
		}

		@Override
		public void onDraw(Canvas canvas, Rect bounds) {
			mTime.setTimeInMillis(System.currentTimeMillis());

			int width	=	bounds.width();
			int height	=	bounds.height();

			// Eyes are built from the first bounds only; a later size change keeps the original
			// eye sizes and positions.
			if(eyes == null) {
				createEyes(bounds);
			}

			Matrix m	=	new Matrix();

			// Only the bitmap set for the current mode is refreshed here.
			createScaledBitmaps(width,height);

			Bitmap hour		=	mHourHandScaled;
			Bitmap min		=	mMinHandScaled;
			// The background is drawn first so the eyes and hands appear over it.
			Bitmap background	=	mBackgroundScaledBitmap;

			if (isInAmbientMode()) {
				canvas.drawColor(Color.BLACK);
				hour	=	mAmbientHourHandScaled;
				min		=	mAmbientMinHandScaled;
				background	=	mAmbientBackgroundScaledBitmap;
			}

			canvas.drawBitmap(background, 0, 0, null);
			if (!isInAmbientMode()) {
				// Eyes are drawn and advanced only in interactive mode, so the blink pauses where
				// it was while ambient.
				for(int cont = 0; cont < eyes.length; cont++)	{
					eyes[cont].draw(canvas);
					eyes[cont].nextFrame();
				}
			}

			m.reset();
			// Hand bitmaps are scaled to the full face and rotated as a whole about the centre.
			// Integer division puts the pivot at 200 on a 401 px face.
			m.setRotate(getHourDegrees(mTime), width / 2, height / 2);
			canvas.drawBitmap(hour, m, mHandPaint);

			m.reset();
			m.setRotate(getMinDegrees(mTime), width / 2, height / 2);
			canvas.drawBitmap(min, m, mHandPaint);

			if (!isInAmbientMode()) {
				// DAY_OF_WEEK runs 1 to 7, which matches the indices of getShortWeekdays, whose
				// slot 0 is empty.
				String dayText = new DateFormatSymbols().getShortWeekdays()[mTime.get(Calendar.DAY_OF_WEEK)].toLowerCase();
				// The positions come from the 320-unit design. On a 400 px face, (75, 247.53)
				// becomes (93.75, 309.41).
				canvas.drawText(dayText, getAbsoluteSize(75, width), getAbsoluteSize(247.53f, height), mDatePaint);
				
				String dateText = String.valueOf(mTime.get(Calendar.DAY_OF_MONTH));
				canvas.drawText(dateText, getAbsoluteSize(75, width), getAbsoluteSize(267, height), mDatePaint);

				m.reset();
				m.setRotate(getSecondDegrees(mTime), width / 2, height / 2);
				canvas.drawBitmap(mSecondHandScaled, m, mHandPaint);
			}
		}
		
		private float getHourDegrees(Calendar time) {
			// HOUR is 0 to 11 and each minute adds half a degree. At 3:30 the angle is 3*30 +
			// 30*0.5 = 105.
			return time.get(Calendar.HOUR) * 30 + time.get(Calendar.MINUTE) * 0.5f;
		}
		
		private float getMinDegrees(Calendar time) {
			// At 20 minutes 30 seconds the angle is 20*6 + 30*0.1 = 123 degrees.
			return time.get(Calendar.MINUTE) * 6 + time.get(Calendar.SECOND) * 0.1f;
		}
		
		private float getSecondDegrees(Calendar time) {
			// Milliseconds are not used, so the hand jumps once per second even though the face
			// redraws every 20 ms.
			return time.get(Calendar.SECOND) * 6;
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			super.onVisibilityChanged(visible);

			if (visible) {
				registerReceiver();
				/* Update time zone in case it changed while we weren't visible. */
				mTime.setTimeZone(TimeZone.getDefault());
				mTime.setTimeInMillis(System.currentTimeMillis());
			} else {
				unregisterReceiver();
			}

			/* Whether the timer should be running depends on whether we're visible (as well as whether we're in ambient mode), so we may need to start or stop the timer. */
			updateTimer();
		}
		
		// Scales a value designed for a 320px face to the actual size
		private float getAbsoluteSize(float value, float faceSize) {
			// On a 400 px face, 120 becomes 120 * 400 / 320 = 150.
			return value * faceSize / 320;
		}
		
		private void createEyes(Rect dimen)
		{
			// Widths and x positions scale by the surface width, and heights and y positions by
			// its height. Every eye is given a rotation of 0.
			eyes	=	new Eye[6];

			// Sizes and positions are in 320-unit design space. The int cast truncates, so on a 400 px
			// face a height of 19 becomes 23.75 and then 23.
			eyes[0]	=	new Eye((int) getAbsoluteSize(32, dimen.width()), (int) getAbsoluteSize(19, dimen.height()), getAbsoluteSize(120, dimen.width()), getAbsoluteSize(25,dimen.height()) , 0, getResources());	// Top
			eyes[1]	=	new Eye((int) getAbsoluteSize(60, dimen.width()), (int) getAbsoluteSize(35, dimen.height()), getAbsoluteSize(200, dimen.width()), getAbsoluteSize(30,dimen.height()), 0, getResources());// Top Right
			eyes[2]	=	new Eye((int) getAbsoluteSize(30, dimen.width()), (int) getAbsoluteSize(17, dimen.height()), getAbsoluteSize(265, dimen.width()), getAbsoluteSize(100,dimen.height()), 0,  getResources());// Right
			eyes[3]	=	new Eye((int) getAbsoluteSize(35, dimen.width()), (int) getAbsoluteSize(20, dimen.height()), getAbsoluteSize(270, dimen.width()), getAbsoluteSize(150,dimen.height()), 0,  getResources());// Right
			eyes[4]	=	new Eye((int) getAbsoluteSize(50, dimen.width()), (int) getAbsoluteSize(29, dimen.height()), getAbsoluteSize(249, dimen.width()), getAbsoluteSize(210,dimen.height()), 0, getResources());// Bottom right
			eyes[5]	=	new Eye((int) getAbsoluteSize(40, dimen.width()), (int) getAbsoluteSize(23, dimen.height()), getAbsoluteSize(230, dimen.width()), getAbsoluteSize(255,dimen.height()), 0, getResources());// Bottom
		}
		
		private void registerReceiver() {
			// The flag keeps the receiver from being registered twice, and the matching check in
			// unregisterReceiver avoids unregistering a receiver that is not registered, which
			// Android rejects with an exception.
			if (mRegisteredTimeZoneReceiver) {
				return;
			}
			mRegisteredTimeZoneReceiver = true;
			IntentFilter filter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
			HalloweenWatchface.this.registerReceiver(mTimeZoneReceiver, filter);
		}

		private void unregisterReceiver() {
			if (!mRegisteredTimeZoneReceiver) {
				return;
			}
			mRegisteredTimeZoneReceiver = false;
			HalloweenWatchface.this.unregisterReceiver(mTimeZoneReceiver);
		}
		
		final BroadcastReceiver mTimeZoneReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Picks up the new default zone and refreshes the time so the next draw uses it.
				mTime.setTimeZone(TimeZone.getDefault());
				mTime.setTimeInMillis(System.currentTimeMillis());
			}
		};
		
		private void updateTimer() {
			// Clearing first ensures that at most one chain of tick messages is ever pending.
			mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
			if (shouldTimerBeRunning()) {
				// An immediate message starts the chain; handleUpdateTimeMessage then schedules
				// each following tick.
				mUpdateTimeHandler.sendEmptyMessage(MSG_UPDATE_TIME);
			}
		}
		
		private boolean shouldTimerBeRunning() {
			return isVisible() && !isInAmbientMode();
		}
		
		private void handleUpdateTimeMessage() {
			invalidate();
			if (shouldTimerBeRunning()) {
				long timeMs = System.currentTimeMillis();
				// The delay runs from 1 to 20 ms and is never 0. At 1005 ms it is 20 - 5 = 15, so
				// the next tick lands at 1020.
				long delayMs = INTERACTIVE_UPDATE_RATE_MS - (timeMs % INTERACTIVE_UPDATE_RATE_MS);
				mUpdateTimeHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, delayMs);
			}
		}

		private Bitmap createScaledVersion(Bitmap source, Bitmap previous, int w, int h) {
			// Reuses previous only when the source already has the requested size. Otherwise a new
			// scaled copy is made on each call.
			if(previous == null || source.getWidth() != w || source.getHeight() != h) {
				// The true flag scales with bilinear filtering.
				return Bitmap.createScaledBitmap(source, w, h, true);
			}

			return previous;
		}

		private void createScaledBitmaps(int width, int height) {
			// Only the interactive set has a second hand, because it is never drawn in ambient
			// mode.
			if (!isInAmbientMode()) {
				mBackgroundScaledBitmap	=	createScaledVersion(mBackgroundBitmap,mBackgroundScaledBitmap,width,height);
				mHourHandScaled	=	createScaledVersion(mHourHand,mHourHandScaled, width,height);
				mSecondHandScaled	=	createScaledVersion(mSecondHand,mSecondHandScaled, width,height);
				mMinHandScaled	=	createScaledVersion(mMinHand,mMinHandScaled,width,height);
			} else {
				mAmbientBackgroundScaledBitmap	=	createScaledVersion(mAmbientBackgroundBitmap,mAmbientBackgroundScaledBitmap,width,height);
				mAmbientHourHandScaled	=	createScaledVersion(mAmbientHourHand,mAmbientHourHandScaled, width,height);
				mAmbientMinHandScaled	=	createScaledVersion(mAmbientMinHand,mAmbientMinHandScaled,width,height);
			}

		}
	}
	
	private static class EngineHandler extends Handler {
		/**
		 * A weak reference means a queued message does not hold the engine in memory. Once the
		 * engine is collected, messages are dropped.
		 */
		private final WeakReference<HalloweenWatchface.Engine> mWeakReference;

		public EngineHandler(HalloweenWatchface.Engine reference) {
			mWeakReference = new WeakReference<HalloweenWatchface.Engine>(reference);
		}

		@Override
		public void handleMessage(Message msg) {
			HalloweenWatchface.Engine engine = mWeakReference.get();
			if (engine != null) {
				// Only MSG_UPDATE_TIME is handled; any other message code is ignored.
				switch (msg.what) {
					case MSG_UPDATE_TIME:
						engine.handleUpdateTimeMessage();
						break;
				}
			}
		}
	}
}
