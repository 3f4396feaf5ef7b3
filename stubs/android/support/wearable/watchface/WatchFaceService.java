/*
 * Stand-in for the Wearable Support Library's WatchFaceService, which no registry here serves: only
 * the members that the face calls. Its engine keeps the ambient and visible states that the host
 * reports.
 */
package android.support.wearable.watchface;

import android.os.Bundle;
import android.service.wallpaper.WallpaperService;

public abstract class WatchFaceService extends WallpaperService {
	public static final String	PROPERTY_LOW_BIT_AMBIENT	= "low_bit_ambient";

	public class Engine extends WallpaperService.Engine {
		private WatchFaceStyle	mWatchFaceStyle;
		private boolean	mAmbient;
		private boolean	mVisible;

		public void setWatchFaceStyle(WatchFaceStyle watchFaceStyle) {
			mWatchFaceStyle	= watchFaceStyle;
		}

		public void onPropertiesChanged(Bundle properties) {
		}

		public void onTimeTick() {
		}

		public void onAmbientModeChanged(boolean inAmbientMode) {
			mAmbient	= inAmbientMode;
		}

		public boolean isInAmbientMode() {
			return mAmbient;
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			mVisible	= visible;
		}

		@Override
		public boolean isVisible() {
			return mVisible;
		}
	}
}
