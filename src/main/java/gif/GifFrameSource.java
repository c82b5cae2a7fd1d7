package gif;

import android.graphics.Bitmap;

import com.bumptech.glide.gifdecoder.GifDecoder;

/**
 * A GIF decoder that hands out its frames one after the other.
 */
public class GifFrameSource extends GifDecoder {

	public GifFrameSource(BitmapProvider provider) {
		super(provider);
	}

	public Bitmap nextFrame() {
		return getNextFrame();
	}
}
