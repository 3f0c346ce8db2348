/*
 * Tests PayControl.showPDF, which takes a Base64-encoded PDF and a container and returns the
 * PDFView it added there, or null when the data is not a PDF. The rendering test builds a two-page
 * PDF with PDFBox and lays the container out at 600 × 1600 px under Robolectric's native graphics.
 * It draws the container into a bitmap, saves that as target/pdf-view.png, and checks pixels. It
 * finds the red separator by scanning down the centre column, then locates the header and both
 * pages relative to it.
 */
package com.altatro.paycontrol.sdk.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

import com.altatro.paycontrol.sdk.PayControl;
import com.altatro.paycontrol.stubs.AndroidKeyStoreProvider;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class PDFViewTest {

    private PayControl payControl;
    private FrameLayout container;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        AndroidKeyStoreProvider.install();
        payControl = new PayControl(context);
        container = new FrameLayout(context);
    }

    /**
     * NATIVE mode makes Robolectric really draw into bitmaps. The pixel counts below rely on that.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void showsHeaderAndBothPages() throws IOException {
        // split 20, header, 24 sp, blue, side margin 10, top margin 10, red separator
        PDFView view = payControl.showPDF(twoPagePdf(), container, 20, "Payment order", 24, Color.BLUE, 10, 10, Color.RED);
        assertNotNull(view);
        assertSame(container, view.getParent());
        // One entry per page of twoPagePdf.
        assertEquals(2, view.pageSizes.length);

        container.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        container.layout(0, 0, 600, 1600);
        Bitmap screenshot = Bitmap.createBitmap(600, 1600, Bitmap.Config.ARGB_8888);
        container.draw(new Canvas(screenshot));
        File png = new File("target/pdf-view.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // Pages are 580 px wide (600 less two side margins of 10), so 290 px high for 400 x 200 points;
        // the red separator between them is 20 px high.
        int separatorTop = 0;
        // Scans column x = 300 from the top for the first red pixel. If there is none,
        // separatorTop reaches 1600 and the getPixel below throws, which fails the test.
        while (separatorTop < 1600 && screenshot.getPixel(300, separatorTop) != Color.RED) {
            separatorTop++;
        }
        // A pixel 15 px into the 20 px separator must still be red, which checks its height.
        assertEquals("separator", Color.RED, screenshot.getPixel(300, separatorTop + 15));
        // The header is looked for only above separatorTop − 310, that is, 20 px above where the
        // 290 px first page starts. It must have over 50 pure-blue pixels.
        assertTrue("header", countColor(screenshot, 0, 10, 600, separatorTop - 310, Color.BLUE) > 50);
        // The first page spans the 290 px above the separator and lies inside the 10 px side
        // margins. The scan stops 2 px short of the separator. More than 500 dark pixels means the
        // word was drawn.
        assertTrue("first page", countDark(screenshot, 10, separatorTop - 290, 590, separatorTop - 2) > 500);
        // The second page starts just below the 20 px separator and covers 280 of its 290 px.
        assertTrue("second page", countDark(screenshot, 10, separatorTop + 20, 590, separatorTop + 300) > 500);
    }

    @Test
    public void textThatIsNotPdfGivesNull() {
        // This is valid Base64, so decoding succeeds; only the decoded bytes are not a PDF.
        String notPdf = Base64.getEncoder().encodeToString("plain text, no PDF".getBytes(StandardCharsets.UTF_8));
        assertNull(payControl.showPDF(notPdf, container));
    }

    /** Two landscape pages of 400 x 200 points, each with one large word. */
    private static String twoPagePdf() throws IOException {
        try (PDDocument document = new PDDocument()) {
            for (String word : new String[]{"FIRST", "SECOND"}) {
                // A 400 × 200 point page has a 2:1 ratio. At 580 px wide it becomes the 290 px
                // high page that the rendering test measures.
                PDPage page = new PDPage(new PDRectangle(400, 200));
                document.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    content.beginText();
                    // A 60-point bold word at baseline (30, 80) gives large dark glyphs, well over
                    // the 500-pixel thresholds.
                    content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD), 60);
                    content.newLineAtOffset(30, 80);
                    content.showText(word);
                    content.endText();
                }
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            document.save(bytes);
            // Returned in Base64, the form showPDF takes.
            return Base64.getEncoder().encodeToString(bytes.toByteArray());
        }
    }

    /**
     * Counts pixels that equal color exactly, alpha included, over [left, right) × [top, bottom).
     */
    private static int countColor(Bitmap bitmap, int left, int top, int right, int bottom, int color) {
        int count = 0;
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                count += bitmap.getPixel(x, y) == color ? 1 : 0;
            }
        }
        return count;
    }

    private static int countDark(Bitmap bitmap, int left, int top, int right, int bottom) {
        int count = 0;
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                int pixel = bitmap.getPixel(x, y);
                // A pixel is dark when R + G + B is below 200 out of 765. For example, black text
                // (0) counts, while blue (255), red (255) and white (765) do not.
                count += Color.red(pixel) + Color.green(pixel) + Color.blue(pixel) < 200 ? 1 : 0;
            }
        }
        return count;
    }
}
