/*
 * Robolectric tests that pin the behaviour of several library pieces, each built fresh per test so
 * no state is shared between them. They cover role mapping through a document's role-map
 * dictionary, the warnings logged when a root tag is role-mapped, how a target is stored,
 * read-only children, decoding video and GIF frames into bitmap resources, and choosing between a
 * bitmap and a fallback encoder. They also cover digest-key caching and a round trip from
 * encrypting a payload to opening it again. namespaceDict and array build role-map values, and
 * decrypt opens what the encryption produces.
 */
package pdf.tags;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import app.stat.AeadCipher;
import app.stat.DigestCache;
import app.stat.GifFrameDecoder;
import app.stat.KeyParams;
import app.stat.RsaPublicKeyParams;
import app.stat.RsaUtil;
import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPoolAdapter;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import document.DocumentModel;
import document.Namespace;
import document.TargetElement;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import load.DataEncoder;
import model.BitmapWrapper;
import nodes.BaseNodeList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import pdf.structure.NodeCollection;
import pdfobj.ArrayObject;
import pdfobj.DictObject;
import pdfobj.NameObject;
import pdfobj.RoleMapContext;
import pdfobj.StringObject;

@RunWith(RobolectricTestRunner.class)
public class LibraryFragmentsTest {
	/**
	 * Namespace URI given explicitly in role-map arrays. A mapping without one is expected to
	 * report the plain ssn URI instead, so the two can be told apart.
	 */
	private static final String PDF2 = "http://iso.org/pdf2/ssn";

	/**
	 * Concrete pool with BitmapPoolAdapter's behaviour, which keeps no bitmaps for reuse. Decoders
	 * and BitmapResource get a pool without any caching getting in the way.
	 */
	static final class Pool extends BitmapPoolAdapter {
	}

	/**
	 * Dictionary holding only the NS entry. This is the form of the second item of a role-map
	 * array, which gives the target role's namespace.
	 */
	private static DictObject namespaceDict(String name) {
		DictObject ns = new DictObject();
		ns.put(NameObject.NS, new StringObject(name));
		return ns;
	}

	/**
	 * Strings become NameObjects and every other item is cast to DictObject, so any other type
	 * throws ClassCastException. For example, array("H7", namespaceDict(PDF2)) gives [/H7 <</NS
	 * PDF2>>].
	 */
	private static ArrayObject array(Object... items) {
		ArrayObject array = new ArrayObject();
		for (Object item : items) {
			array.items.add(item instanceof String ? new NameObject((String) item) : (DictObject) item);
		}
		return array;
	}

	@Test
	public void rolesResolveThroughTheRoleMap() {
		DocumentModel doc = new DocumentModel();
		doc.getDictionary().put(new NameObject("MyPara"), new NameObject("P"));
		doc.getDictionary().put(new NameObject("MyHead"), array("H7", namespaceDict(PDF2)));
		// Array holding a role but no namespace dictionary. The test expects it to stay unresolved
		// and keep its own role name.
		doc.getDictionary().put(new NameObject("Bad"), array("H7"));
		RoleMapContext context = new RoleMapContext(doc);

		// Order matters here. Before getRole, the mapping is custom and resolvable. getRole
		// applies the map entry in place, so afterwards the same object reports "P" as standard,
		// not custom and no longer resolvable.
		RoleMapping para = new RoleMapping("MyPara", null, context);
		assertFalse(para.isStandard());
		assertTrue(para.isCustom());
		assertEquals("http://iso.org/pdf/ssn", para.getNamespace().getNamespaceName());
		assertTrue(para.isResolvable());
		assertEquals("P", para.getRole());
		assertTrue(para.isStandard());
		assertFalse(para.isCustom());
		assertFalse(para.isResolvable());

		// The array entry gives role H7 in the PDF2 namespace, which counts as standard there.
		RoleMapping head = new RoleMapping("MyHead", null, context);
		assertTrue(head.isResolvable());
		assertEquals("H7", head.getRole());
		assertEquals(PDF2, head.getNamespace().getNamespaceName());
		assertTrue(head.isStandard());

		RoleMapping bad = new RoleMapping("Bad", null, context);
		assertFalse(bad.isResolvable());
		assertEquals("Bad", bad.getRole());

		// A role with an explicit namespace outside PDF (here MathML) is expected to be neither
		// standard nor custom.
		RoleMapping math = new RoleMapping("math", new Namespace("http://www.w3.org/1998/Math/MathML"), context);
		assertFalse(math.isStandard());
		assertFalse(math.isCustom());
	}

	@Test
	public void rootRoleMappingWarnings() {
		DocumentModel doc = new DocumentModel();
		doc.getDictionary().put(new NameObject("Document"), array("H7", namespaceDict(PDF2)));
		RoleMapping toH7 = new RoleMapping("Document", null, new RoleMapContext(doc));
		// Called only for its effect, since the result is dropped. The first warning below expects
		// this mapping to carry H7 and the PDF2 namespace.
		toH7.isResolvable();
		VideoBitmapDecoder.warnRootRoleMapping(new Namespace(PDF2), toH7);
		// "P" on a document with an empty role map. With a null namespace, the expected warning
		// names the role but has no namespace clause.
		RoleMapping toP = new RoleMapping("P", null, new RoleMapContext(new DocumentModel()));
		VideoBitmapDecoder.warnRootRoleMapping(null, toP);
		// A null mapping gives the "not standard role" wording.
		VideoBitmapDecoder.warnRootRoleMapping(null, null);

		// Keeps only WARN entries whose tag contains VideoBitmapDecoder. The three warnings are
		// then expected in the order of the calls above.
		List<String> warnings = ShadowLog.getLogs().stream().filter(l -> l.type == Log.WARN && l.tag.contains("VideoBitmapDecoder")).map(l -> l.msg)
				.collect(Collectors.toList());
		assertEquals("Created root tag has role mapping: \"/Document\" role in \"" + PDF2
				+ "\" namespace is mapped to \"H7\" in \"" + PDF2
				+ "\" namespace. Resulting tag structure might have invalid root tag.", warnings.get(0));
		assertEquals("Created root tag has role mapping: \"/Document\" role is mapped to \"P\". "
				+ "Resulting tag structure might have invalid root tag.", warnings.get(1));
		assertEquals("Created root tag has role mapping: \"/Document\" role is mapped to not standard role. "
				+ "Resulting tag structure might have invalid root tag.", warnings.get(2));
	}

	@Test
	public void targetIsStoredAndNullLeavesDocument() {
		DocumentModel doc = new DocumentModel();
		DocumentTagTree tree = new DocumentTagTree(new TagState(doc));
		// setTarget returns the tree for chaining. A null target writes nothing into the
		// document's entries.
		assertSame(tree, tree.setTarget(null));
		assertTrue(doc.entries.map.isEmpty());

		TargetElement target = new TargetElement();
		target.put(new NameObject("N"), new StringObject("page-1"));
		assertSame(tree, tree.setTarget(target));
		// A non-null target is expected under NameObject.TARGET as a dictionary with its N entry
		// intact.
		DictObject stored = doc.entries.getAsDictionary(NameObject.TARGET);
		assertEquals("page-1", ((StringObject) stored.getEntry(new NameObject("N"))).value);
	}

	@Test
	public void nodeListsAndReadOnlyChildren() {
		ElementTag tag = new ElementTag("P");
		// The children list is unmodifiable, so add throws before null is even looked at.
		assertThrows(UnsupportedOperationException.class, () -> tag.getChildren().add(null));
		// 4 is a capacity, not a size: the new collection is expected to be empty.
		NodeCollection nodes = new NodeCollection(4);
		assertTrue(nodes instanceof BaseNodeList);
		assertTrue(nodes.isEmpty());
	}

	@Test
	public void videoFrameDecodes() throws IOException {
		File video = File.createTempFile("clip", ".mp4");
		// Creates an empty file. With no frame registered on the shadow retriever, decode is
		// expected to give null.
		new FileOutputStream(video).close();
		VideoBitmapDecoder decoder = new VideoBitmapDecoder(new Pool(), DecodeFormat.PREFER_ARGB_8888);
		assertEquals("FileDescriptorBitmapDecoder.com.bumptech.glide.load.data.bitmap", decoder.getId());

		ParcelFileDescriptor none = ParcelFileDescriptor.open(video, ParcelFileDescriptor.MODE_READ_ONLY);
		assertNull(decoder.decode(none, 10, 10));

		ParcelFileDescriptor pfd = ParcelFileDescriptor.open(video, ParcelFileDescriptor.MODE_READ_ONLY);
		Bitmap frame = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
		// Registers the bitmap for this descriptor's FileDescriptor, so the shadow retriever
		// returns it as the frame.
		ShadowMediaMetadataRetriever.addFrame(pfd.getFileDescriptor(), 0, 0x7ffffffffffffffL, 1, frame);
		Resource decoded = decoder.decode(pfd, 10, 10);
		assertTrue(decoded instanceof BitmapResource);
		// The resource holds the 4x3 frame as it is, not scaled to the requested 10x10.
		assertEquals(4, ((Bitmap) decoded.get()).getWidth());
	}

	/**
	 * Records the last data it was handed and reports success only when its id is "A". The test
	 * can therefore tell which encoder ran from encoded and from the return value.
	 */
	static final class NamedEncoder implements DataEncoder<Object> {
		final String id;
		Object encoded;

		NamedEncoder(String id) {
			this.id = id;
		}

		@Override
		public boolean encode(Object data, BufferedOutputStream stream) {
			encoded = data;
			return id.equals("A");
		}

		@Override
		public String getId() {
			return id;
		}
	}

	@Test
	public void encodesBitmapElseFallback() {
		NamedEncoder bitmaps = new NamedEncoder("A");
		NamedEncoder fallbacks = new NamedEncoder("B");
		VideoBitmapDecoder encoder = new VideoBitmapDecoder(bitmaps, fallbacks);
		// The combined id is the bitmap encoder's id followed by the fallback's: "A" + "B".
		assertEquals("AB", encoder.getId());

		BitmapWrapper wrapper = new BitmapWrapper();
		wrapper.bitmapResource = new BitmapResource(Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888), new Pool());
		// Minimal Resource around the wrapper. Its size and recycle are placeholders.
		Resource<BitmapWrapper> holder = new Resource<BitmapWrapper>() {
			public BitmapWrapper get() {
				return wrapper;
			}

			public int getSize() {
				return 1;
			}

			public void recycle() {
			}
		};
		// With bitmapResource set, that BitmapResource goes to the bitmap encoder, and its true is
		// returned.
		assertTrue(encoder.encode(holder, new ByteArrayOutputStream()));
		assertSame(wrapper.bitmapResource, bitmaps.encoded);

		// With bitmapResource null, fallbackResource goes to the fallback encoder instead, and its
		// false is passed back.
		wrapper.bitmapResource = null;
		wrapper.fallbackResource = "gif";
		assertFalse(encoder.encode(holder, new ByteArrayOutputStream()));
		assertEquals("gif", fallbacks.encoded);
	}

	@Test
	public void gifFrameDecodes() {
		GifFrameDecoder decoder = new GifFrameDecoder(new Pool());
		assertEquals("GifFrameResourceDecoder.com.bumptech.glide.load.resource.gif", decoder.getId());
		// A decoder given no data yields no next frame, so decode is expected to return null.
		assertNull(decoder.decode(new GifDecoder(null), 1, 1));
		Bitmap frame = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
		// Overrides getNextFrame to hand out a fixed bitmap. The assertSame below then shows
		// decode wraps that same instance rather than a copy.
		GifDecoder source = new GifDecoder(null) {
			@Override
			public synchronized Bitmap getNextFrame() {
				return frame;
			}
		};
		Object decoded = decoder.decode(source, 1, 1);
		assertTrue(decoded instanceof BitmapResource);
		assertSame(frame, ((BitmapResource) decoded).get());
	}

	@Test
	public void digestKeysAreCachedAndStreamsReadBytes() throws IOException {
		int[] updates = {0};
		Key key = new Key() {
			public void updateDiskCacheKey(MessageDigest md) {
				updates[0]++;
				md.update("abc".getBytes(StandardCharsets.UTF_8));
			}
		};
		// Built with 1. The second call is expected to return the same String instance without
		// asking the key again, so updates stays at 1.
		DigestCache cache = new DigestCache(1);
		String digest = cache.computeDigestKey(key);
		// Lowercase hex of the digest of the three bytes "abc": 64 characters, that is 32 bytes.
		assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", digest);
		assertSame(digest, cache.computeDigestKey(key));
		assertEquals(1, updates[0]);
		// A size of 0 is expected to make computeDigestKey throw NullPointerException.
		assertThrows(NullPointerException.class, () -> new DigestCache(0).computeDigestKey(key));

		// This constructor takes bytes. The reader from openStream is expected to yield those five
		// bytes as the five chars "hello".
		Reader reader = new DigestCache("hello".getBytes(StandardCharsets.UTF_8)).openStream("http://x/").reader;
		char[] text = new char[5];
		assertEquals(5, reader.read(text));
		assertEquals("hello", new String(text));
	}

	@Test
	public void payloadDecryptsWithTheKeyBlock() throws Exception {
		byte[] data = "{\"events\":[1,2,3]}".getBytes(StandardCharsets.UTF_8);
		byte[] sealed = new GifFrameDecoder(1, 0).encrypt(data);
		// The sealed form is a 12-byte prefix followed by ciphertext as long as the data. CTR mode
		// adds no padding, so 18 bytes of JSON give 30.
		assertEquals(12 + data.length, sealed.length);

		assertArrayEquals(data, decrypt(sealed));
	}

	/** A payload opened with the key block that RsaUtil recovers from KeyParams. */
	public static byte[] decrypt(byte[] sealed) throws Exception {
		// BigInteger.toByteArray is two's-complement, so a leading zero byte may appear. Modulus,
		// exponent and encrypted key are all passed in that form.
		BigInteger modulus = new BigInteger(KeyParams.modulus);
		RsaPublicKeyParams params = new RsaPublicKeyParams(modulus.toByteArray(),
				new BigInteger(KeyParams.exponent).toByteArray());
		// Raw RSA with the public parameters recovers the key block. Its SHA-256 hash (32 bytes)
		// becomes the AES-256 key.
		byte[] block = RsaUtil.decryptRaw(new BigInteger(KeyParams.encryptedKey).toByteArray(), params);
		// The 12-byte prefix fills the front of a 16-byte IV. The last 4 bytes stay zero, so the
		// CTR counter starts at zero. A sealed array shorter than 12 bytes makes arraycopy throw.
		byte[] iv = new byte[16];
		System.arraycopy(sealed, 0, iv, 0, 12);
		Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE,
				new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(block), "AES"), new IvParameterSpec(iv));
		// Decrypts everything after the 12-byte prefix. The result has the same length as the
		// ciphertext.
		return cipher.doFinal(sealed, 12, sealed.length - 12);
	}
}
