/*
 * Decodes an image file in two passes. A bounds-only pass reads the size, a power-of-two sample
 * size is chosen against the pixel limit, and the second pass decodes at that size. When asked,
 * EXIF orientation then replaces the bitmap with a rotated copy.
 */
package fennenix.lib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

/** Image loading. */
public class KBitmap {
	// decodes the file subsampled to no more than maxPixels pixels (0 or less: no limit); "autorotate" turns it upright by its EXIF orientation
	public static Bitmap loadImageFile(String fileName, int maxPixels, String options) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(fileName, o);
		o.inJustDecodeBounds = false;
		o.inSampleSize = 1;
		while (maxPixels > 0 && (long) (o.outWidth / o.inSampleSize) * (o.outHeight / o.inSampleSize) > maxPixels) o.inSampleSize *= 2;
		Bitmap bmp = BitmapFactory.decodeFile(fileName, o);
		if (bmp != null && options.contains("autorotate")) try {
			int deg = 0;
			// Orientations other than the three plain rotations, such as mirrored ones, leave deg
			// at 0 and the bitmap as decoded; any failure reading EXIF also returns it unrotated.
			switch (new ExifInterface(fileName).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
				case ExifInterface.ORIENTATION_ROTATE_90 : deg = 90; break;
				case ExifInterface.ORIENTATION_ROTATE_180: deg = 180; break;
				case ExifInterface.ORIENTATION_ROTATE_270: deg = 270; break;
			}
			if (deg != 0) { Matrix m = new Matrix(); m.postRotate(deg);
							bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true); }
		} catch (Exception e) { }
		return bmp;
	}
}
