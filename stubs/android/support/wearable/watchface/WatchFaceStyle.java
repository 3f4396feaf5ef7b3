/*
 * Stand-in for the Wearable Support Library's WatchFaceStyle, which no registry here serves: the
 * style that a face hands its host, with only the members that the face calls.
 */
package android.support.wearable.watchface;

import android.app.Service;

public class WatchFaceStyle {
	public static final int	PEEK_MODE_SHORT	= 1;
	public static final int	BACKGROUND_VISIBILITY_INTERRUPTIVE	= 0;

	private final int	mCardPeekMode;
	private final int	mBackgroundVisibility;
	private final boolean	mShowSystemUiTime;

	private WatchFaceStyle(int cardPeekMode, int backgroundVisibility, boolean showSystemUiTime) {
		mCardPeekMode	= cardPeekMode;
		mBackgroundVisibility	= backgroundVisibility;
		mShowSystemUiTime	= showSystemUiTime;
	}

	public static class Builder {
		private int	mCardPeekMode;
		private int	mBackgroundVisibility;
		private boolean	mShowSystemUiTime	= true;

		public Builder(Service service) {
		}

		public Builder setCardPeekMode(int cardPeekMode) {
			mCardPeekMode	= cardPeekMode;
			return this;
		}

		public Builder setBackgroundVisibility(int backgroundVisibility) {
			mBackgroundVisibility	= backgroundVisibility;
			return this;
		}

		public Builder setShowSystemUiTime(boolean showSystemUiTime) {
			mShowSystemUiTime	= showSystemUiTime;
			return this;
		}

		public WatchFaceStyle build() {
			return new WatchFaceStyle(mCardPeekMode, mBackgroundVisibility, mShowSystemUiTime);
		}
	}
}
