package bitmap;

import android.graphics.Bitmap;

import com.bumptech.glide.load.resource.bitmap.BitmapResource;

import engine.ResourceHolder;
import pool.BitmapRecycler;

/**
 * A decoded bitmap that goes back to its pool when recycled.
 */
public final class PooledBitmap extends BitmapResource implements ResourceHolder<Bitmap> {

	public PooledBitmap(Bitmap bitmap, BitmapRecycler pool) {
		super(bitmap, pool);
	}
}
