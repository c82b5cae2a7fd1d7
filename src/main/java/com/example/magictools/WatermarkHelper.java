/*
 * Loads a PDF from a content Uri with PDFBox and refuses it when the document forbids
 * modification. Each page then gets a semi-transparent rotated text and, when an image Uri is
 * given, a scaled image, both placed by the same position code. The font is chosen once per
 * document and falls back to the bundled CJK font when a standard font cannot encode the text. The
 * result is saved as a new file in AppState.PATH_DEFAULT, named after the source with a suffix and
 * a millisecond stamp.
 */
package com.example.magictools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.tom_roush.fontbox.ttf.TrueTypeCollection;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.font.PDFont;
import com.tom_roush.pdfbox.pdmodel.font.PDType0Font;
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font;
import com.tom_roush.pdfbox.pdmodel.graphics.image.LosslessFactory;
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject;
import com.tom_roush.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;
import com.tom_roush.pdfbox.util.Matrix;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import files.FileUtils;
import state.AppState;

/**
 * Stamps a text watermark, and optionally an image, on every page of a PDF and writes the result
 * into the downloads folder.
 */
public final class WatermarkHelper {
    /** The bundled font for Chinese text (and the first font option). */
    public static final String CJK_FONT_ASSET = "fonts/wqy-microhei.ttc";

    /** What to stamp; position and fontStyle are the codes of SpinnerOptions kinds 4 and 5. */
    public static final class WatermarkConfig {
        public String text = "";
        public int textSize = 16;
        /**
         * Fill alpha for the text, from 0 (invisible) to 1 (opaque).
         */
        public float textOpacity = 0.65f;
        /**
         * Rotation angle, counterclockwise in PDF page space.
         */
        public int rotationDegrees = 45;
        public boolean showTimestamp;
        public int position = 1;
        public int fontStyle = 1;
        public Uri imageUri;
        /**
         * Image width as a fraction of the page width; the image height follows its aspect ratio.
         */
        public float scale = 0.15f;
        public float imageOpacity = 0.3f;
    }

    /**
     * @return the new PDF; an edit-restricted or password-protected PDF throws.
     */
    public static File addWatermarkToPdf(Context context, Uri pdf, WatermarkConfig config) throws IOException {
        // PDFBox on Android needs this resource initialization before it loads documents, and it
        // runs again on every call.
        PDFBoxResourceLoader.init(context.getApplicationContext());
        // Both the input stream and the document close when the method returns or throws; only the
        // saved output file outlives the call.
        try (InputStream in = context.getContentResolver().openInputStream(pdf); PDDocument document = PDDocument.load(in)) {
            if (!document.getCurrentAccessPermission().canModify()) {
                throw new IOException("the PDF does not allow editing");
            }
            String text = config.text;
            if (config.showTimestamp) {
                // The stamp uses the yyyy-MM-dd HH:mm pattern in the device locale and becomes
                // part of the text that is measured and checked for font choice.
                text += " - " + new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date());
            }
            PDFont font = font(context, document, config.fontStyle, text);
            PDImageXObject image = null;
            if (config.imageUri != null) {
                try (InputStream imageIn = context.getContentResolver().openInputStream(config.imageUri)) {
                    // If the decoder cannot read the image, it returns null, and the pages are
                    // stamped without an image instead of failing.
                    Bitmap bitmap = BitmapFactory.decodeStream(imageIn);
                    if (bitmap != null) {
                        // The image is embedded once per document without lossy compression, and
                        // every page draws the same image object.
                        image = LosslessFactory.createFromImage(document, bitmap);
                    }
                }
            }
            for (PDPage page : document.getPages()) {
                stamp(document, page, config, font, text, image);
            }
            String name = FileUtils.getFileName(context, pdf);
            File folder = new File(AppState.PATH_DEFAULT);
            folder.mkdirs();
            // A trailing ".pdf" is removed regardless of case, so "Report.PDF" becomes "Report"
            // plus the suffix, the current milliseconds and ".pdf".
            File output = new File(folder, name.replaceAll("(?i)\\.pdf$", "") + "_水印_" + System.currentTimeMillis() + ".pdf");
            document.save(output);
            return output;
        }
    }

    /** Font codes: 1 the bundled Chinese font, 2 Helvetica, 3 Times, 4 Courier; text these cannot show uses the first. */
    static PDFont font(Context context, PDDocument document, int fontStyle, String text) throws IOException {
        // Codes 2 to 4 pick a standard Type 1 font; code 1 and any unknown code go straight to the
        // bundled font.
        PDFont latin = fontStyle == 2 ? PDType1Font.HELVETICA : fontStyle == 3 ? PDType1Font.TIMES_ROMAN
                : fontStyle == 4 ? PDType1Font.COURIER : null;
        if (latin != null) {
            try {
                // encode serves only as a test here: its output is discarded, and success means
                // every character has a glyph in the standard font.
                latin.encode(text);
                return latin;
            } catch (IllegalArgumentException e) {
                // characters outside the standard font: the Chinese font shows them
            }
        }
        try (InputStream in = context.getAssets().open(CJK_FONT_ASSET)) {
            TrueTypeCollection collection = new TrueTypeCollection(in);
            // The third argument turns on subsetting, so only the glyphs actually used are
            // embedded in the saved PDF.
            return PDType0Font.load(document, collection.getFontByName("WenQuanYiMicroHei"), true);
        }
    }

    private static void stamp(PDDocument document, PDPage page, WatermarkConfig config, PDFont font, String text,
            PDImageXObject image) throws IOException {
        PDRectangle box = page.getMediaBox();
        // Appending with compression on and a graphics-state reset draws over the existing page
        // content without inheriting state left by the page's own stream.
        try (PDPageContentStream content = new PDPageContentStream(document, page, PDPageContentStream.AppendMode.APPEND, true, true)) {
            PDExtendedGraphicsState textState = new PDExtendedGraphicsState();
            textState.setNonStrokingAlphaConstant(config.textOpacity);
            // The save/restore pair limits the alpha and grey colour to the text, so the image
            // later gets its own alpha.
            content.saveGraphicsState();
            content.setGraphicsStateParameters(textState);
            content.setNonStrokingColor(0.4f, 0.4f, 0.4f);
            // the turned text's bounding box goes to the position; the text turns about its centre
            float width = font.getStringWidth(text) / 1000f * config.textSize;
            float height = config.textSize;
            double angle = Math.toRadians(config.rotationDegrees);
            float cos = (float) Math.cos(angle);
            float sin = (float) Math.sin(angle);
            // For a 100 by 16 text at 45 degrees, cos and sin are both about 0.707, so the
            // bounding box is about 82 by 82.
            float boxWidth = width * Math.abs(cos) + height * Math.abs(sin);
            float boxHeight = width * Math.abs(sin) + height * Math.abs(cos);
            float[] at = anchor(config.position, box, boxWidth, boxHeight);
            // The rotated half-extent is subtracted from the box centre so that the text's own
            // centre lands on the box centre. At 0 degrees this reduces to an origin of at[0],
            // at[1].
            float originX = at[0] + boxWidth / 2 - (width / 2 * cos - height / 2 * sin);
            float originY = at[1] + boxHeight / 2 - (width / 2 * sin + height / 2 * cos);
            content.beginText();
            content.setFont(font, config.textSize);
            // The rotation matrix turns the text and moves it to the origin in one step, so no
            // separate translation is needed.
            content.setTextMatrix(Matrix.getRotateInstance(angle, originX, originY));
            content.showText(text);
            content.endText();
            content.restoreGraphicsState();
            if (image != null) {
                float imageWidth = box.getWidth() * config.scale;
                // A 400x200 image at scale 0.15 on a 595-wide page comes out at about 89 by 45.
                float imageHeight = imageWidth * image.getHeight() / image.getWidth();
                PDExtendedGraphicsState imageState = new PDExtendedGraphicsState();
                imageState.setNonStrokingAlphaConstant(config.imageOpacity);
                content.saveGraphicsState();
                content.setGraphicsStateParameters(imageState);
                // The image uses the same position code as the text, so at the centre the two
                // overlap.
                float[] imageAt = anchor(config.position, box, imageWidth, imageHeight);
                content.drawImage(image, imageAt[0], imageAt[1], imageWidth, imageHeight);
                content.restoreGraphicsState();
            }
        }
    }

    /** Where an item of the given size starts: position codes 1 centre, 2 top left, 3 top right, 4 bottom left, 5 bottom right. */
    static float[] anchor(int position, PDRectangle box, float width, float height) {
        // The margin is in PDF units of 1/72 inch, so 36 is half an inch from each edge.
        float margin = 36;
        switch (position) {
            case 2:
                return new float[] {box.getLowerLeftX() + margin, box.getUpperRightY() - margin - height};
            case 3:
                return new float[] {box.getUpperRightX() - margin - width, box.getUpperRightY() - margin - height};
            case 4:
                return new float[] {box.getLowerLeftX() + margin, box.getLowerLeftY() + margin};
            case 5:
                return new float[] {box.getUpperRightX() - margin - width, box.getLowerLeftY() + margin};
            default:
                // Code 1 and any code outside 2 to 5 centre the item; an 82-wide item on a
                // 595-wide page starting at 0 gets x = 256.5.
                return new float[] {box.getLowerLeftX() + (box.getWidth() - width) / 2, box.getLowerLeftY() + (box.getHeight() - height) / 2};
        }
    }

    private WatermarkHelper() {
    }
}
