/*
 * Holds either a bitmap resource or another object in its place; both fields are public and start
 * null.
 */
package model;

import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.Resource;

/**
 * A decoded bitmap, or a fallback resource when there is none.
 */
public final class BitmapWrapper {
	public Resource<Bitmap> bitmapResource;
	public Object fallbackResource;
}
