/*
 * Runs UserIconConvert under Robolectric on a 1000x800 bitmap with one zoom setting and checks the
 * crop size and icon matrix in two cases. In one case the mask fits inside the photo; in the other
 * the mask is wider than the photo.
 */
package tw.com.valnevel.util.usericon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserIconConvertTest {

	/**
	 * Picks only scale and translation out of the nine matrix values, in the order the assertions
	 * list them.
	 */
	private static float[] values(Matrix m) {
		float[] v = new float[9];
		m.getValues(v);
		return new float[] { v[Matrix.MSCALE_X], v[Matrix.MSCALE_Y], v[Matrix.MTRANS_X], v[Matrix.MTRANS_Y] };
	}

	@Test
	public void cropSizeAndMatrixForNormalAndMaskBiggerThanPhoto() {
		Bitmap photo = Bitmap.createBitmap(1000, 800, Bitmap.Config.ARGB_8888);
		IconZoomImageInfo info = new IconZoomImageInfo(0.5f, 1.5f, 40f, 30f);

		// A 300x200 mask gives a crop twice its size, 600x400, with scale 3 and translation 40,
		// 40.
		UserIconConvert normal = new UserIconConvert(20, 10, 300, 200, photo, info);
		Bitmap crop = normal.createBitmap();
		assertEquals(600, crop.getWidth());
		assertEquals(400, crop.getHeight());
		assertArrayEquals(new float[] { 3f, 3f, 40f, 40f }, values(normal.getUsericonMatrix()), 0.001f);

		// A 1200-wide mask exceeds the 1000-wide photo; the crop keeps the mask size and the scale
		// halves to 1.5.
		UserIconConvert mask = new UserIconConvert(20, 10, 1200, 200, photo, info);
		crop = mask.createBitmap();
		assertEquals(1200, crop.getWidth());
		assertEquals(200, crop.getHeight());
		assertArrayEquals(new float[] { 1.5f, 1.5f, 20f, 20f }, values(mask.getUsericonMatrix()), 0.001f);
	}
}
