/*
 * Stand-in for the Wearable Support Library's CanvasWatchFaceService, which no registry here serves:
 * only the members that the face calls. invalidate() draws the face on the surface given to onCreate.
 */
package android.support.wearable.watchface;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;

public abstract class CanvasWatchFaceService extends WatchFaceService {
	public class Engine extends WatchFaceService.Engine {
		private SurfaceHolder	mHolder;

		@Override
		public void onCreate(SurfaceHolder holder) {
			super.onCreate(holder);
			mHolder	= holder;
		}

		public void invalidate() {
			Canvas canvas	= mHolder.lockCanvas();
			onDraw(canvas, mHolder.getSurfaceFrame());
			mHolder.unlockCanvasAndPost(canvas);
		}

		public void onDraw(Canvas canvas, Rect bounds) {
		}
	}
}
