/*
 * Holds the zoom and pan state of a displayed image: an initial fit ratio, an accumulated scale
 * and an accumulated x and y offset. UserIconConvert reads these values to build its crop bitmap
 * and matrix.
 */
package tw.com.valnevel.util.usericon;

public class IconZoomImageInfo {

	/**
	 * Divisor that UserIconConvert uses to scale crop sizes, scale and offsets back to the source
	 * image's resolution when the crop fits inside the source.
	 */
	private float mInitRatio;

	/**
	 * Scale put into the crop matrix, used directly when the crop is larger than the source and
	 * otherwise divided by mInitRatio.
	 */
	private float mTotalRatio;
	private float mTotalTranslateX;
	private float mTotalTranslateY;

	public IconZoomImageInfo(float mInitRatio, float mTotalRatio,
			float mTotalTranslateX, float mTotalTranslateY) {
		this.mInitRatio = mInitRatio;
		this.mTotalRatio = mTotalRatio;
		this.mTotalTranslateX = mTotalTranslateX;
		this.mTotalTranslateY = mTotalTranslateY;
	}

	public float getmInitRatio() {
		return mInitRatio;
	}

	public void setmInitRatio(float mInitRatio) {
		this.mInitRatio = mInitRatio;
	}

	public float getmTotalRatio() {
		return mTotalRatio;
	}

	public void setmTotalRatio(float mTotalRatio) {
		this.mTotalRatio = mTotalRatio;
	}

	public float getmTotalTranslateX() {
		return mTotalTranslateX;
	}

	public void setmTotalTranslateX(float mTotalTranslateX) {
		this.mTotalTranslateX = mTotalTranslateX;
	}

	public float getmTotalTranslateY() {
		return mTotalTranslateY;
	}

	public void setmTotalTranslateY(float mTotalTranslateY) {
		this.mTotalTranslateY = mTotalTranslateY;
	}
}
