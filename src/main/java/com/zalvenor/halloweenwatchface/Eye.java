/*
 * Animates one blinking eye at a fixed spot on the canvas. A random countdown of nextFrame calls
 * keeps the eye hidden, then twelve pre-scaled bitmaps play in order, one per call, before a new
 * wait starts. The caller draws and then advances each frame, so draw always shows the state from
 * before that frame's nextFrame.
 */
package com.zalvenor.halloweenwatchface;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;

public class Eye {
	private static final String	TAG	= Eye.class.getName();
	
	/**
	 * Blink frames in play order, all scaled to the size given to the constructor and indexed by
	 * animationFrame.
	 */
	private Bitmap[] bitmaps;
	/**
	 * Runs from 0 to bitmaps.length. The value equal to the length is a one-call gap in which
	 * nothing is drawn, after which it resets to 0.
	 */
	private int animationFrame;
	/**
	 * Counts down in nextFrame calls. While it is above zero the eye is not drawn.
	 */
	private long randomTimeBetweenAnimations;
	private float x, y;
	
	public Eye(int width, int height, float x, float y, float rot, Resources res) {
		this.x	=	x;
		this.y	=	y;
		bitmaps	=	createEyeResources(width, height, rot, res);
		animationFrame = 0;
		// Each eye starts with its own random wait before its first blink.
		generateRandomTime();
	}
	
	public void draw(Canvas c) {
		if (randomTimeBetweenAnimations <= 0 && animationFrame < bitmaps.length) {
			c.drawBitmap(bitmaps[animationFrame], x, y, null);
		}
	}
	
	public void nextFrame() {
		if(randomTimeBetweenAnimations > 0) {
			randomTimeBetweenAnimations--;
		} else {
			// After frame 11 has been shown the index reaches 12. On the call after that, the wait
			// is re-rolled and the sequence starts over.
			if(animationFrame  >= bitmaps.length) {
				generateRandomTime();
				animationFrame   =  0;
			} else {
				animationFrame++;
			}
		}
	}
	
	private void generateRandomTime() {
		// Math.round of a value in [0, 30) yields 0 to 30 inclusive. A roll of 0 makes the next
		// blink start on the following call.
		randomTimeBetweenAnimations	=	Math.round(Math.random() * 30);
	}
	
	/**
	 * Decodes the drawables and scales each to width x height with filtering on every call, so it
	 * allocates twelve new bitmaps each time. rot is not applied to any frame.
	 */
	public static Bitmap[] createEyeResources(int width, int height, float rot, Resources resources) {
		// Blink sequence: open, closing, closed, opening
		return new Bitmap[] { Bitmap.createScaledBitmap(((BitmapDrawable) resources.getDrawable(R.drawable.ojos14)).getBitmap(), width, height, true),
											  Bitmap.createScaledBitmap(((BitmapDrawable) resources.getDrawable(R.drawable.ojos10)).getBitmap(), width, height, true),
											  Bitmap.createScaledBitmap(((BitmapDrawable) resources.getDrawable(R.drawable.ojos5)).getBitmap(), width, height, true),
											  Bitmap.createScaledBitmap(((BitmapDrawable) resources.getDrawable(R.drawable.ojos0)).getBitmap(), width, height, true),
											  Bitmap.createScaledBitmap(((BitmapDrawable) resources.getDrawable(R.drawable.ojos0)).getBitmap(), width, height, true),
											  Bitmap.createScaledBitmap(((BitmapDrawable) resources.getDrawable(R.drawable.ojos0)).getBitmap(), width, height, true),
											  Bitmap.createScaledBitmap(((BitmapDrawable) resources.getDrawable(R.drawable.ojos0)).getBitmap(), width, height, true),
											  Bitmap.createScaledBitmap(((BitmapDrawable) resources.getDrawable(R.drawable.ojos0)).getBitmap(), width, height, true),
											  Bitmap.createScaledBitmap(((BitmapDrawable) resources.getDrawable(R.drawable.ojos0)).getBitmap(), width, height, true),
											  Bitmap.createScaledBitmap(((BitmapDrawable) resources.getDrawable(R.drawable.ojos5)).getBitmap(), width, height, true),
											  Bitmap.createScaledBitmap(((BitmapDrawable) resources.getDrawable(R.drawable.ojos10)).getBitmap(), width, height, true),
											  Bitmap.createScaledBitmap(((BitmapDrawable) resources.getDrawable(R.drawable.ojos14)).getBitmap(), width, height, true)
												  };
	}
}
