package com.altatro.paycontrol.stubs;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the platform's {@link PdfRenderer} (PDFium), which cannot run under Robolectric:
 * a shadow that reads the document from the file descriptor with Apache PDFBox, gives its page
 * count and page sizes in points, and renders pages into Android bitmaps through PDFBox. Like the
 * platform renderer it owns the descriptor and closes it on {@link #close()}. Registered for all
 * tests in robolectric.properties.
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {

    @RealObject
    private PdfRenderer realRenderer;
    private ParcelFileDescriptor input;
    private PDDocument document;
    private PDFRenderer pageRenderer;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        // The stream is not closed: that would close the descriptor, which close() does.
        InputStream stream = new FileInputStream(input.getFileDescriptor());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int count; (count = stream.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, count);
        }
        document = Loader.loadPDF(bytes.toByteArray());
        pageRenderer = new PDFRenderer(document);
        this.input = input;
    }

    @Implementation
    protected int getPageCount() {
        return document.getNumberOfPages();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        if (index < 0 || index >= getPageCount()) {
            throw new IllegalArgumentException("Invalid page index");
        }
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, realRenderer), ClassParameter.from(int.class, index));
    }

    @Implementation
    protected void close() {
        try {
            document.close();
            input.close();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Stand-in for {@link PdfRenderer.Page}: a page of the shadowed renderer's document.
     */
    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {

        private ShadowPdfRenderer owner;
        private int index;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            this.owner = Shadow.extract(renderer);
            this.index = index;
        }

        /** Width in points, turned with the page's rotation. */
        @Implementation
        protected int getWidth() {
            PDPage page = owner.document.getPage(index);
            PDRectangle box = page.getCropBox();
            return (int) (page.getRotation() % 180 == 0 ? box.getWidth() : box.getHeight());
        }

        /** Height in points, turned with the page's rotation. */
        @Implementation
        protected int getHeight() {
            PDPage page = owner.document.getPage(index);
            PDRectangle box = page.getCropBox();
            return (int) (page.getRotation() % 180 == 0 ? box.getHeight() : box.getWidth());
        }

        /**
         * Draws the page over the bitmap's content, inside destClip (the whole bitmap when null),
         * mapped by transform from points to bitmap pixels (when null, stretched over the clip).
         */
        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
            int width = destination.getWidth();
            int height = destination.getHeight();
            Rect clip = destClip != null ? destClip : new Rect(0, 0, width, height);
            if (transform == null) {
                transform = new Matrix();
                transform.postScale((float) clip.width() / getWidth(), (float) clip.height() / getHeight());
                transform.postTranslate(clip.left, clip.top);
            }
            float[] values = new float[9];
            transform.getValues(values);

            BufferedImage layer = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D graphics = layer.createGraphics();
            graphics.setBackground(new Color(0, 0, 0, 0));
            graphics.clipRect(clip.left, clip.top, clip.width(), clip.height());
            graphics.transform(new AffineTransform(values[Matrix.MSCALE_X], values[Matrix.MSKEW_Y],
                    values[Matrix.MSKEW_X], values[Matrix.MSCALE_Y], values[Matrix.MTRANS_X], values[Matrix.MTRANS_Y]));
            try {
                owner.pageRenderer.renderPageToGraphics(index, graphics);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot render page " + index, e);
            } finally {
                graphics.dispose();
            }

            int[] pixels = new int[width * height];
            destination.getPixels(pixels, 0, width, 0, 0, width, height);
            BufferedImage result = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            result.setRGB(0, 0, width, height, pixels, 0, width);
            Graphics2D over = result.createGraphics();
            over.setComposite(AlphaComposite.SrcOver);
            over.drawImage(layer, 0, 0, null);
            over.dispose();
            result.getRGB(0, 0, width, height, pixels, 0, width);
            destination.setPixels(pixels, 0, width, 0, 0, width, height);
        }

        /** Nothing to free: the page holds no state of its own. */
        @Implementation
        protected void close() {
        }
    }
}
