/*
 * Combines several Glide roles in one class: kind picks the behaviour, and the untyped fields
 * first, second and extra hold its parts. As an encoder it writes a wrapped bitmap through first,
 * or the fallback resource through second when there is no bitmap. As a decoder it grabs a frame
 * from a video file descriptor and wraps it in a pooled BitmapResource. getId returns a fixed
 * string for kind 1 and otherwise joins the two encoders' ids. A static helper logs a warning when
 * the created root tag has a role mapping.
 */
package pdf.tags;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.ParcelFileDescriptor;

import bitmap.FrameRetrieverFactory;

import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;

import document.Namespace;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.text.MessageFormat;

import load.DataEncoder;

import org.slf4j.LoggerFactory;

import model.BitmapWrapper;

public final class VideoBitmapDecoder implements ResourceDecoder, DataEncoder {

	// selects which of the combined behaviours this instance has
	public int kind;
	/**
	 * Holds the primary encoder for kind 2, or the frame retriever factory for the pool-and-format
	 * constructor. Each method casts it to the type it needs, so it must match the method called.
	 */
	public Object first;
	/**
	 * Holds the fallback encoder, or the BitmapPool used to wrap decoded frames.
	 */
	public Object second;
	/**
	 * Holds the decode format for the pool constructor; otherwise it caches getId's combined id.
	 */
	public Object extra;

	public VideoBitmapDecoder() {
		// Only kind is set here; first, second and extra stay null.
		kind = 3;
	}

	public static void warnRootRoleMapping(Namespace namespace, RoleDescriptor mapping) {
		// Empty when the namespace or its name is missing, so the message simply drops that
		// clause.
		String namespaceText = namespace != null && namespace.getNamespaceName() != null ? " in \"" + namespace.getNamespaceName() + "\" namespace" : "";
		String mappingText;
		if (mapping != null) {
			mappingText = " to \"" + mapping.getRole() + "\"";
			// The target namespace is named only when it differs from the PDF 1.7 one, so a PDF
			// 2.0 mapping of P reads to "P" followed by its namespace name.
			if (mapping.getNamespace() != null && !"http://iso.org/pdf/ssn".equals(mapping.getNamespace().getNamespaceName())) {
				mappingText = new StringBuilder(mappingText).append(" in \"").append(mapping.getNamespace().getNamespaceName()).append("\" namespace")
						.toString();
			}
		} else {
			// A null mapping is reported as a mapping to a role that is not standard.
			mappingText = " to not standard role";
		}
		// MessageFormat puts the namespace clause into {0} and the mapping clause into {1}; each
		// clause already begins with a space.
		LoggerFactory.getLogger(VideoBitmapDecoder.class)
				.warn(MessageFormat.format("Created root tag has role mapping: \"/Document\" role{0} is mapped{1}. Resulting tag structure might have invalid root tag.",
				namespaceText, mappingText));
	}

	@Override
	public boolean encode(Object data, BufferedOutputStream stream) {
		// Expects a Resource whose content is a BitmapWrapper; any other data fails the cast.
		BitmapWrapper wrapper = (BitmapWrapper) ((Resource) data).get();
		Resource<Bitmap> bitmapResource = wrapper.bitmapResource;
		// Prefers the bitmap, and passes the fallback resource to second only when the bitmap
		// resource is null.
		return bitmapResource != null ? ((DataEncoder) this.first).encode(bitmapResource, stream) : ((DataEncoder) second).encode(wrapper.fallbackResource, stream);
	}

	@Override
	public Resource decode(Object source, int width, int height) throws IOException {
		ParcelFileDescriptor descriptor = (ParcelFileDescriptor) source;
		// null check on the retriever factory
		((FrameRetrieverFactory) first).getClass();
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		Bitmap frameAtTime;
		// The retriever and descriptor are released before wrapping, also when decoding throws. A
		// missing frame gives null, not an empty resource.
		try {
			retriever.setDataSource(descriptor.getFileDescriptor());
			frameAtTime = retriever.getFrameAtTime();
		} finally {
			retriever.release();
			descriptor.close();
		}
		BitmapPool bitmapPool = (BitmapPool) this.second;
		// Wrapping the frame with the pool lets the bitmap go back to the pool when the resource
		// is recycled.
		return frameAtTime == null ? null : new BitmapResource(frameAtTime, bitmapPool);
	}

	@Override
	public String getId() {
		switch (kind) {
			case 1:
				// Kind 1 reports a fixed id that does not depend on the stored parts.
				return "FileDescriptorBitmapDecoder.com.bumptech.glide.load.data.bitmap";
			default:
				// The combined id is built once and cached in extra, so later calls return the
				// same string.
				if (extra == null) {
					extra = ((DataEncoder) first).getId() + ((DataEncoder) second).getId();
				}
				return (String) extra;
		}
	}

	public VideoBitmapDecoder(DataEncoder first, DataEncoder second) {
		kind = 2;
		this.first = first;
		this.second = second;
	}

	public VideoBitmapDecoder(Object first, Object second, Object extra, int kind) {
		this.kind = kind;
		this.first = first;
		this.second = second;
		this.extra = extra;
	}

	public VideoBitmapDecoder(BitmapPool bitmapPool, DecodeFormat format) {
		// Passes a new frame retriever factory as first, the pool as second and the format as
		// extra, with kind 1.
		this(new FrameRetrieverFactory(), bitmapPool, format, 1);
	}
}
