package model;

import android.graphics.Bitmap;

import engine.ResourceHolder;

/**
 * A decoded bitmap, or a fallback resource when there is none.
 */
public final class BitmapWrapper {
	public ResourceHolder<Bitmap> bitmapResource;
	public Object fallbackResource;
}
