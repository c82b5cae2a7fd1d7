package bitmap;

/**
 * Marks a decoder that takes frames from a MediaMetadataRetriever.
 */
public class FrameRetrieverFactory {
}
