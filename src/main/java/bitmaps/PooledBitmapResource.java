package bitmaps;

import android.graphics.Bitmap;

import com.bumptech.glide.load.resource.bitmap.BitmapResource;

import pooling.BitmapRecycler;
import resources.DecodedResource;

/**
 * A GIF frame bitmap that goes back to its pool when recycled.
 */
public final class PooledBitmapResource extends BitmapResource implements DecodedResource<Bitmap> {

	public PooledBitmapResource(Bitmap bitmap, BitmapRecycler pool) {
		super(bitmap, pool);
	}
}
