package load;

/**
 * The bitmap configuration a decoder prefers.
 */
public enum DecodeFormat {
	PREFER_ARGB_8888,
	PREFER_RGB_565
}
