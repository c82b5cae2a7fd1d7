/*
 * Exercises the PDF watermark screen end to end. Each test builds a small two-page PDF with
 * PDFBox, hands it to the screen as a picker result and inspects what the screen does with it.
 * Before each test, image and camera permissions are granted, the main screen is started and
 * PDFBox resources are initialized, which PDFBox on Android needs before loading or saving
 * documents. The main test also turns the screen while stamping runs, to show the recreated
 * activity gets the result.
 */
package com.example.magictools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PointF;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.EditText;
import androidx.appcompat.app.AlertDialog;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.cos.COSName;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.encryption.AccessPermission;
import com.tom_roush.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import com.tom_roush.pdfbox.text.PDFTextStripper;
import com.tom_roush.pdfbox.text.TextPosition;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import state.AppState;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatermarkTest extends AppTestBase {

	@Before
	public void grantAndStart() {
		shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.CAMERA);
		startMain();
		PDFBoxResourceLoader.init(app);
	}

	/**
	 * Writes a blank two-page PDF. When restricted, it is encrypted with an owner password, an
	 * empty user password and modification forbidden, so it opens without a password but may not
	 * be changed.
	 */
	private File pdf(String name, boolean restricted) throws Exception {
		File file = new File(app.getCacheDir(), name);
		try (PDDocument document = new PDDocument()) {
			document.addPage(new PDPage());
			document.addPage(new PDPage());
			if (restricted) {
				AccessPermission permission = new AccessPermission();
				permission.setCanModify(false);
				document.protect(new StandardProtectionPolicy("owner", "", permission));
			}
			document.save(file);
		}
		return file;
	}

	/**
	 * Opens the watermark screen, checks that the picker asks for application/pdf and returns the
	 * file as the picked uri. The controller is returned so callers can recreate the screen.
	 */
	private ActivityController<PdfAddSignActivity> pickPdf(File pdf) {
		ActivityController<PdfAddSignActivity> controller = Robolectric.buildActivity(PdfAddSignActivity.class).setup();
		PdfAddSignActivity activity = controller.get();
		activity.findViewById(R.id.btn_pick_pdf).performClick();
		Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("application/pdf", picker.getType());
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(shared(pdf)));
		return controller;
	}

	@Test
	public void textAndImageAreStampedOnEveryPage() throws Exception {
		ActivityController<PdfAddSignActivity> controller = pickPdf(pdf("contract.pdf", false));
		PdfAddSignActivity activity = controller.get();
		File logo = new File(app.getCacheDir(), "logo.png");
		writeImage(logo, Color.RED);
		activity.findViewById(R.id.btn_pick_image).performClick();
		Intent imagePicker = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(imagePicker, Activity.RESULT_OK, new Intent().setData(shared(logo)));
		((EditText) activity.findViewById(R.id.et_watermark_text)).setText("CONFIDENTIAL 机密");
		activity.timestampCheckBox.setChecked(true);
		activity.positionSpinner.setSelection(1); // 左上, at the default rotation of 45°
		// With the timestamp checked, the preview ends in a yyyy-MM-dd HH:mm minute after the text
		// and a separator.
		String preview = activity.previewText.getText().toString();
		assertTrue(preview.startsWith("CONFIDENTIAL 机密 - "));

		// turned while the watermark is being added: the screen shown takes the result
		CountDownLatch turned = new CountDownLatch(1);
		// A task blocking on the latch is queued first on AsyncTask's serial executor. Any
		// AsyncTask the sign click queues cannot run until the activity is recreated and the latch
		// released.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				turned.await();
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		});
		activity.findViewById(R.id.btn_sign).performClick();
		controller.recreate();
		turned.countDown();
		waitFor(controller.get()::isFinishing);
		// Exactly one output in the default path may start with the source's base name and the
		// screen's marker.
		File[] outputs = new File(AppState.PATH_DEFAULT).listFiles((dir, name) -> name.startsWith("contract_水印_"));
		assertEquals(1, outputs.length);
		try (PDDocument signed = PDDocument.load(outputs[0])) {
			assertEquals(2, signed.getNumberOfPages());
			List<TextPosition> glyphs = new ArrayList<>();
			// The stripper's hook collects every glyph with its position instead of the joined
			// text.
			PDFTextStripper stripper = new PDFTextStripper() {
				@Override
				protected void processTextPosition(TextPosition glyph) {
					glyphs.add(glyph);
				}
			};
			stripper.getText(signed);
			StringBuilder stamped = new StringBuilder();
			for (TextPosition glyph : glyphs) {
				stamped.append(glyph.getUnicode());
				// the glyph's em box, from its origin to its advance and one em up
				float advance = glyph.getFont().getWidth(glyph.getCharacterCodes()[0]) / 1000f;
				for (float[] corner : new float[][] {{0, 0}, {advance, 0}, {0, 1}, {advance, 1}}) {
					PointF at = glyph.getTextMatrix().transformPoint(corner[0], corner[1]);
					assertTrue(glyph.getUnicode() + " at " + at, signed.getPage(0).getMediaBox().contains(at.x, at.y));
				}
			}
			// The same stamp on both pages makes the glyph string two equal halves.
			String each = stamped.substring(0, stamped.length() / 2);
			assertEquals(each + each, stamped.toString());
			// the stamp is the preview's text with its own minute: the preview's or a later one
			int timestamp = preview.length() - "yyyy-MM-dd HH:mm".length();
			// Same length and same text before the minute. The strictly parsed minute must lie
			// between the preview's minute and now, since stamping may cross into a later minute.
			assertEquals(preview.length(), each.length());
			assertEquals(preview.substring(0, timestamp), each.substring(0, timestamp));
			SimpleDateFormat minute = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
			minute.setLenient(false);
			long stampedAt = minute.parse(each.substring(timestamp)).getTime();
			assertTrue(each, stampedAt >= minute.parse(preview.substring(timestamp)).getTime() && stampedAt <= System.currentTimeMillis());
			// Every page also carries an XObject, the stamped image.
			for (PDPage page : signed.getPages()) {
				assertTrue(page.getResources().getXObjectNames().iterator().hasNext());
			}
		}
	}

	@Test
	public void signNeedsPdfAndText() throws Exception {
		PdfAddSignActivity activity = Robolectric.buildActivity(PdfAddSignActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.et_watermark_text)).setText("Draft");
		// Text alone does not enable signing without a picked PDF.
		assertFalse(activity.signButton.isEnabled());

		PdfAddSignActivity picked = pickPdf(pdf("draft.pdf", false)).get();
		// A picked PDF without text stays disabled, and text of spaces only counts as empty.
		assertFalse(picked.signButton.isEnabled());
		((EditText) picked.findViewById(R.id.et_watermark_text)).setText("   ");
		assertFalse(picked.signButton.isEnabled());
		((EditText) picked.findViewById(R.id.et_watermark_text)).setText("Draft");
		assertTrue(picked.signButton.isEnabled());
	}

	@Test
	public void restrictedPdfShowsFailure() throws Exception {
		// The owner-restricted PDF may not be modified, so signing must end in an AlertDialog
		// while the screen stays open.
		PdfAddSignActivity activity = pickPdf(pdf("locked.pdf", true)).get();
		((EditText) activity.findViewById(R.id.et_watermark_text)).setText("Copy");
		activity.findViewById(R.id.btn_sign).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		assertFalse(activity.isFinishing());
	}
}
