/*
 * Builds the target bitmap and the transform matrix for cutting a user icon out of a zoomed and
 * panned source image. The constructor stores the crop rectangle, the source bitmap and the zoom
 * state, then decides once whether the crop exceeds the source in either dimension. That flag
 * chooses the working scale for both createBitmap and getUsericonMatrix. If it is set they work at
 * crop size with the total ratio as is; otherwise they divide by the initial ratio and work at
 * source resolution.
 */
package tw.com.valnevel.util.usericon;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class UserIconConvert {

	private int mCropX;
	private int mCropY;
	private int mCropWidth;
	private int mCropHeight;
	private Bitmap.Config mConfig;
	private Bitmap mResourceImage;
	private IconZoomImageInfo mIconZoomImageInfo;
	/**
	 * Fixed at construction, because the setters for crop size or source image do not recompute
	 * it, so both builders keep the branch first chosen.
	 */
	private boolean isMaskBiggerThenPhoto;

	public UserIconConvert(int mCropX, int mCropY, int mCropWidth,
			int mCropHeight, Bitmap mResourceImage,
			IconZoomImageInfo mIconZoomImageInfo) {
		this.mCropX = mCropX;
		this.mCropY = mCropY;
		this.mCropWidth = mCropWidth;
		this.mCropHeight = mCropHeight;
		this.mResourceImage = mResourceImage;
		this.mIconZoomImageInfo = mIconZoomImageInfo;
		// Must come after the crop size and mResourceImage are assigned, because it reads them; a
		// null source image throws here.
		this.isMaskBiggerThenPhoto = getIsMaskBiggerThenPhoto();
	}

	/**
	 * A 300x300 crop on a 200x400 image returns true, because 300 > 200, even though the height
	 * fits.
	 */
	private boolean getIsMaskBiggerThenPhoto() {
		if ((this.mCropWidth > this.mResourceImage.getWidth())
				|| (this.mCropHeight > this.mResourceImage.getHeight())) {
			return true;
		}
		return false;
	}

	public Bitmap createBitmap() {
		Bitmap newBitmap;
		// With a 300x300 crop and an initial ratio of 0.5, the second branch gives a 600x600
		// bitmap; the int casts truncate any fraction. Both branches use ARGB_8888 whatever
		// mConfig holds.
		if (this.isMaskBiggerThenPhoto) {
			newBitmap = Bitmap.createBitmap(this.mCropWidth,
					this.mCropHeight, Bitmap.Config.ARGB_8888);
		} else {
			// Crop size scaled back to the source image's resolution
			newBitmap = Bitmap.createBitmap(
					(int) (this.mCropWidth / this.mIconZoomImageInfo
							.getmInitRatio()),
					(int) (this.mCropHeight / this.mIconZoomImageInfo
							.getmInitRatio()), Bitmap.Config.ARGB_8888);
		}
		return newBitmap;
	}

	public Matrix getUsericonMatrix() {
		Matrix m = new Matrix();
		m.reset();
		// Scaling comes before translating, so the offset is added after scaling and is not itself
		// scaled.
		if (this.isMaskBiggerThenPhoto) {
			m.postScale(mIconZoomImageInfo.getmTotalRatio(),
					mIconZoomImageInfo.getmTotalRatio());
			m.postTranslate(mIconZoomImageInfo.getmTotalTranslateX()
					- this.mCropX, mIconZoomImageInfo.getmTotalTranslateY()
					- this.mCropY);
		} else {
			// Same transform, expressed relative to the initial fit ratio
			m.postScale(mIconZoomImageInfo.getmTotalRatio()
					/ mIconZoomImageInfo.getmInitRatio(),
					mIconZoomImageInfo.getmTotalRatio()
							/ mIconZoomImageInfo.getmInitRatio());
			// For example, with total ratio 1.0, initial ratio 0.5, x offset 40 and crop x 100,
			// the scale is 2 and the x shift is (40 - 100) / 0.5 = -120.
			m.postTranslate((mIconZoomImageInfo.getmTotalTranslateX() - this.mCropX)
					/ mIconZoomImageInfo.getmInitRatio(),
					(mIconZoomImageInfo.getmTotalTranslateY() - this.mCropY)
							/ mIconZoomImageInfo.getmInitRatio());
		}
		return m;
	}

	public int getmCropX() {
		return mCropX;
	}

	public void setmCropX(int mCropX) {
		this.mCropX = mCropX;
	}

	public int getmCropY() {
		return mCropY;
	}

	public void setmCropY(int mCropY) {
		this.mCropY = mCropY;
	}

	public int getmCropWidth() {
		return mCropWidth;
	}

	public void setmCropWidth(int mCropWidth) {
		this.mCropWidth = mCropWidth;
	}

	public int getmCropHeight() {
		return mCropHeight;
	}

	public void setmCropHeight(int mCropHeight) {
		this.mCropHeight = mCropHeight;
	}

	public Bitmap.Config getmConfig() {
		return mConfig;
	}

	public void setmConfig(Bitmap.Config mConfig) {
		this.mConfig = mConfig;
	}

	public Bitmap getmResourceImage() {
		return mResourceImage;
	}

	public void setmResourceImage(Bitmap mResourceImage) {
		this.mResourceImage = mResourceImage;
	}

	public IconZoomImageInfo getmIconZoomImageInfo() {
		return mIconZoomImageInfo;
	}

	public void setmIconZoomImageInfo(IconZoomImageInfo mIconZoomImageInfo) {
		this.mIconZoomImageInfo = mIconZoomImageInfo;
	}
}
