/*
 * Lays out a PDF's pages at the view's width minus the side margins, below an optional multi-line
 * header, and draws only the pages that cross the visible band. Each page is drawn from a bitmap
 * that is rendered once and then kept in an LRU cache. load reads every page size up front, so
 * heights can be computed without opening pages again. contentHeight, scrollBy and onDraw all
 * follow one layout: top margin, header lines plus one gap, then pages with a gap between each
 * pair. Touches always reach a scroll detector, and reach a pinch detector only when zoom is
 * enabled; both paths end in scrollBy. The renderer and cached bitmaps are released on each new
 * load and when the view leaves the window.
 */
package com.altatro.paycontrol.sdk.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.io.File;
import java.io.IOException;

/**
 * Shows the pages of a PDF file one under another, with an optional header text above them,
 * through the platform {@link PdfRenderer}. Pages scroll vertically and zoom with a pinch.
 */
public class PDFView extends View {

    /**
     * Null until load succeeds and again after recycle; onDraw draws nothing while it is null.
     */
    private PdfRenderer renderer;
    /** Page sizes in PDF points, width and height per page. */
    int[][] pageSizes = new int[0][];

    /**
     * Gap in pixels between pages and below the header; load clamps it to zero or more.
     */
    private int split;
    private boolean zoomEnabled;
    private String headerText;
    private final Paint headerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int sideMargin;
    private int topMargin;
    private final Paint separatorPaint = new Paint();
    private final Paint pagePaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    /**
     * Scale applied to the whole content; onScale keeps it between MINIMUM_ZOOM and MAXIMUM_ZOOM,
     * and load resets it.
     */
    private float zoom = Constants.Pinch.MINIMUM_ZOOM;
    /**
     * Scroll offsets are in screen pixels of the scaled content, which is why onDraw divides by
     * zoom to find the visible band.
     */
    private float scrollOffsetX;
    private float scrollOffsetY;

    /** Rendered pages by index, at most {@link Constants.Cache#CACHE_SIZE} of them. */
    private final LruCache<Integer, Bitmap> pageCache = new LruCache<Integer, Bitmap>(Constants.Cache.CACHE_SIZE) {
        @Override
        protected void entryRemoved(boolean evicted, Integer key, Bitmap oldValue, Bitmap newValue) {
            // Evictions, including those from evictAll, free the bitmap's pixels at once; a cached
            // bitmap must never be drawn after it leaves the cache.
            if (evicted) {
                oldValue.recycle();
            }
        }
    };

    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector scrollDetector;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.WHITE);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Multiplies the current zoom by the pinch factor and clamps it, so 1.0 × 1.5
                // gives 1.5 unless the maximum is lower.
                zoom = Math.max(Constants.Pinch.MINIMUM_ZOOM,
                        Math.min(Constants.Pinch.MAXIMUM_ZOOM, zoom * detector.getScaleFactor()));
                // A zero move re-clamps both offsets to the limits for the new zoom; zooming out
                // would otherwise leave the view scrolled past the content.
                scrollBy(0f, 0f);
                return true;
            }
        });
        scrollDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                scrollBy(distanceX, distanceY);
                return true;
            }
        });
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    /**
     * Collects the display settings; {@link #load()} opens the file and shows it.
     */
    public class Configurator {
        private final File file;
        /**
         * -1 in split, fontSize, headerColor and separatorColor tells load to use its default.
         */
        private int split = -1;
        private boolean zoom;
        private String headerText;
        private int fontSize = -1;
        private int headerColor = -1;
        private int sideMargin;
        private int topMargin;
        private int separatorColor = -1;

        private Configurator(File file) {
            this.file = file;
        }

        /** Space between pages in pixels; negative for none. */
        public Configurator setSplit(int split) {
            this.split = split;
            return this;
        }

        public Configurator enableZoom(boolean zoom) {
            this.zoom = zoom;
            return this;
        }

        /** Text above the first page; a negative size or colour keeps the default. */
        public Configurator setHeader(String text, int fontSize, int color) {
            this.headerText = text;
            this.fontSize = fontSize;
            this.headerColor = color;
            return this;
        }

        /** Margin in pixels at both sides of the pages. */
        public Configurator setBottomOffset(int sideMargin) {
            this.sideMargin = sideMargin;
            return this;
        }

        /** Margin in pixels above the header and the pages. */
        public Configurator setTopOffset(int topMargin) {
            this.topMargin = topMargin;
            return this;
        }

        /** Colour of the space between pages; -1 keeps the default grey. */
        public Configurator setShadow(int separatorColor) {
            this.separatorColor = separatorColor;
            return this;
        }

        /**
         * @throws IllegalStateException when the file is not a readable PDF document
         */
        public void load() {
            // Hands the collected settings to the enclosing view; nothing is opened before this
            // call.
            PDFView.this.load(this);
        }
    }

    private void load(Configurator config) {
        // Closes any previous document and frees its bitmaps before the new one replaces them, so
        // stale pages of another file are never drawn.
        recycle();
        try {
            renderer = new PdfRenderer(ParcelFileDescriptor.open(config.file, ParcelFileDescriptor.MODE_READ_ONLY));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot open PDF " + config.file, e);
        }
        pageSizes = new int[renderer.getPageCount()][];
        // PdfRenderer allows only one open page at a time, so each page is closed before the next
        // is opened.
        for (int i = 0; i < pageSizes.length; i++) {
            PdfRenderer.Page page = renderer.openPage(i);
            pageSizes[i] = new int[]{page.getWidth(), page.getHeight()};
            page.close();
        }
        split = Math.max(0, config.split);
        zoomEnabled = config.zoom;
        headerText = config.headerText;
        // Sizes are given in sp; the default of 16 sp becomes 42 px on a 2.625 scaled-density
        // screen, since applyDimension multiplies by the display's scaled density.
        float textSize = config.fontSize < 0 ? 16 : config.fontSize;
        headerPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize,
                getResources().getDisplayMetrics()));
        headerPaint.setColor(config.headerColor == -1 ? Color.BLACK : config.headerColor);
        sideMargin = Math.max(0, config.sideMargin);
        topMargin = Math.max(0, config.topMargin);
        separatorPaint.setColor(config.separatorColor == -1 ? Color.LTGRAY : config.separatorColor);
        // A new document always starts unzoomed at the top-left.
        zoom = Constants.Pinch.MINIMUM_ZOOM;
        scrollOffsetX = 0;
        scrollOffsetY = 0;
        invalidate();
    }

    private int pageWidth() {
        // At least 1 so that bitmap creation and page heights never see zero or a negative width;
        // with a 1080 px view and 40 px margins, pages are 1000 px wide.
        return Math.max(1, getWidth() - 2 * sideMargin);
    }

    private int pageHeight(int index) {
        // Keeps the page's aspect ratio: an A4 page of 595 × 842 points at width 1000 gets
        // round(1000 × 842 / 595) = 1415 px.
        return Math.round(pageWidth() * (float) pageSizes[index][1] / pageSizes[index][0]);
    }

    private float headerHeight() {
        if (headerText == null || headerText.isEmpty()) {
            return 0;
        }
        // Must match onDraw, which advances one font spacing per header line and then adds one
        // gap.
        return headerPaint.getFontSpacing() * headerText.split("\n").length + split;
    }

    private float contentHeight() {
        float height = topMargin + headerHeight();
        for (int i = 0; i < pageSizes.length; i++) {
            // The gap is counted before every page except the first, just as onDraw draws it.
            height += pageHeight(i) + (i > 0 ? split : 0);
        }
        return height;
    }

    private void scrollBy(float dx, float dy) {
        // Horizontal room exists only when zoomed: a 1000 px wide view at zoom 2 can scroll up to
        // 1000 px.
        float maxX = getWidth() * (zoom - 1);
        // Zero when the scaled content is shorter than the view, so such content cannot scroll
        // vertically.
        float maxY = Math.max(0, contentHeight() * zoom - getHeight());
        scrollOffsetX = Math.max(0, Math.min(maxX, scrollOffsetX + dx));
        scrollOffsetY = Math.max(0, Math.min(maxY, scrollOffsetY + dy));
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (zoomEnabled) {
            scaleDetector.onTouchEvent(event);
        }
        scrollDetector.onTouchEvent(event);
        // Returns true so the view keeps receiving the later events of each gesture.
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw) {
            // Cached bitmaps are sized to the old page width, so a width change must re-render
            // them; a height-only change keeps them.
            pageCache.evictAll();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (renderer == null) {
            return;
        }
        canvas.save();
        // Translating before scaling keeps the offsets in screen pixels while all later drawing
        // uses unscaled layout coordinates.
        canvas.translate(-scrollOffsetX, -scrollOffsetY);
        canvas.scale(zoom, zoom);
        float top = topMargin;
        if (headerText != null && !headerText.isEmpty()) {
            for (String line : headerText.split("\n")) {
                top += headerPaint.getFontSpacing();
                // Text is drawn at its baseline, so the descent is subtracted to keep each line
                // inside its font-spacing slot.
                canvas.drawText(line, sideMargin, top - headerPaint.descent(), headerPaint);
            }
            top += split;
        }
        // The visible band in layout coordinates; pages outside it are neither rendered nor drawn.
        float visibleTop = scrollOffsetY / zoom;
        float visibleBottom = (scrollOffsetY + getHeight()) / zoom;
        for (int i = 0; i < pageSizes.length; i++) {
            if (i > 0 && split > 0) {
                canvas.drawRect(0, top, getWidth(), top + split, separatorPaint);
                top += split;
            }
            int height = pageHeight(i);
            // The page is skipped only when its bottom is above the band or its top is below it.
            if (top + height >= visibleTop && top <= visibleBottom) {
                // The bitmap is stretched to the target rect, which stays at zoom-1 size; the
                // canvas scale enlarges it, and pagePaint's filtering smooths the result.
                canvas.drawBitmap(pageBitmap(i), null,
                        new Rect(sideMargin, Math.round(top), sideMargin + pageWidth(), Math.round(top) + height), pagePaint);
            }
            top += height;
        }
        canvas.restore();
    }

    private Bitmap pageBitmap(int index) {
        Bitmap bitmap = pageCache.get(index);
        if (bitmap == null) {
            // Rendered at unzoomed page size, so memory per page does not grow with zoom.
            bitmap = Bitmap.createBitmap(pageWidth(), pageHeight(index), Bitmap.Config.ARGB_8888);
            // PdfRenderer draws onto the bitmap's existing content, so the white fill gives each
            // page an opaque background.
            bitmap.eraseColor(Color.WHITE);
            PdfRenderer.Page page = renderer.openPage(index);
            // A null clip and null transform render the whole page scaled to fill the bitmap.
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            page.close();
            // put may evict the least recently used page, which entryRemoved then recycles.
            pageCache.put(index, bitmap);
        }
        return bitmap;
    }

    private void recycle() {
        // Bitmaps are released before the renderer closes; after this call the view needs a new
        // load to show anything.
        pageCache.evictAll();
        if (renderer != null) {
            renderer.close();
            renderer = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        recycle();
        super.onDetachedFromWindow();
    }
}
