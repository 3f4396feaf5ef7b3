/*
 * Stand-in for the watch's screen, a device: a SurfaceHolder whose canvas draws into a Bitmap of the
 * face's size, so that what the face showed can be read or saved.
 */
package device;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;

public class WatchScreen implements SurfaceHolder {
	private final Bitmap	mBitmap;

	public WatchScreen(int width, int height) {
		mBitmap	= Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	}

	public Bitmap getBitmap() {
		return mBitmap;
	}

	@Override
	public Canvas lockCanvas() {
		return new Canvas(mBitmap);
	}

	@Override
	public Canvas lockCanvas(Rect dirty) {
		return lockCanvas();
	}

	@Override
	public void unlockCanvasAndPost(Canvas canvas) {
	}

	@Override
	public Rect getSurfaceFrame() {
		return new Rect(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
	}

	@Override
	public Surface getSurface() {
		return null;
	}

	@Override
	public void addCallback(Callback callback) {
	}

	@Override
	public void removeCallback(Callback callback) {
	}

	@Override
	public boolean isCreating() {
		return false;
	}

	@Override
	public void setType(int type) {
	}

	@Override
	public void setFixedSize(int width, int height) {
	}

	@Override
	public void setSizeFromLayout() {
	}

	@Override
	public void setFormat(int format) {
	}

	@Override
	public void setKeepScreenOn(boolean screenOn) {
	}
}
