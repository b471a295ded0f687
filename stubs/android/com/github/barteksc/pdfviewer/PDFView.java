// Stand-in for com.github.barteksc.pdfviewer.PDFView (barteksc AndroidPdfViewer, 1.x API), which no registry here
// serves: opens the named asset and shows its pages, drawn by android.graphics.pdf.PdfRenderer where that works.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.exception.FileNotFoundException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class PDFView extends RelativeLayout {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean bestQuality;
    private Runnable pendingLoad;

    public PDFView(Context context, AttributeSet set) {
        super(context, set);
    }

    /**
     * As the real one: copies the asset into the cache folder to open it from there, and throws
     * FileNotFoundException when there is no such asset.
     */
    public Configurator fromAsset(String assetName) {
        try {
            return new Configurator(fileFromAsset(assetName));
        } catch (IOException e) {
            throw new FileNotFoundException(assetName + " does not exist.", e);
        }
    }

    /** True renders pages as ARGB_8888 bitmaps, false as RGB_565 (the real default). */
    public void useBestQuality(boolean bestQuality) {
        this.bestQuality = bestQuality;
    }

    private File fileFromAsset(String assetName) throws IOException {
        File outFile = new File(getContext().getCacheDir(), assetName + "-pdfview.pdf");
        if (assetName.contains("/")) {
            outFile.getParentFile().mkdirs();
        }
        InputStream in = getContext().getAssets().open(assetName);
        try {
            OutputStream out = new FileOutputStream(outFile);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        return outFile;
    }

    /** As the real view, the document is decoded after load() returns; the pages are shown on the main thread. */
    private void load(final File file, final int defaultPage) {
        if (pendingLoad != null) {
            mainHandler.removeCallbacks(pendingLoad);
        }
        pendingLoad = new Runnable() {
            @Override
            public void run() {
                pendingLoad = null;
                show(file, defaultPage);
            }
        };
        mainHandler.post(pendingLoad);
    }

    private void show(File file, int defaultPage) {
        removeAllViews();
        List<Bitmap> pages = renderPages(file);
        if (pages.isEmpty()) {
            // PdfRenderer could not draw the document here: name it instead.
            TextView name = new TextView(getContext());
            name.setText(file.getName().replace("-pdfview.pdf", ""));
            name.setGravity(Gravity.CENTER);
            addView(name, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            return;
        }
        final ScrollView scrollView = new ScrollView(getContext());
        final LinearLayout column = new LinearLayout(getContext());
        column.setOrientation(LinearLayout.VERTICAL);
        for (Bitmap page : pages) {
            ImageView pageView = new ImageView(getContext());
            pageView.setAdjustViewBounds(true);
            pageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            pageView.setImageBitmap(page);
            column.addView(pageView, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        scrollView.addView(column);
        addView(scrollView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Pages count from 1, as in the 1.x API.
        final int first = Math.max(0, Math.min(pages.size() - 1, defaultPage - 1));
        if (first > 0) {
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(0, column.getChildAt(first).getTop());
                }
            });
        }
    }

    /** Every page as a bitmap as wide as the view (or the page at screen density); none where PdfRenderer fails. */
    private List<Bitmap> renderPages(File file) {
        List<Bitmap> pages = new ArrayList<>();
        ParcelFileDescriptor descriptor = null;
        PdfRenderer renderer = null;
        try {
            descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            renderer = new PdfRenderer(descriptor);
            int dpi = getResources().getDisplayMetrics().densityDpi;
            for (int i = 0; i < renderer.getPageCount(); i++) {
                PdfRenderer.Page page = renderer.openPage(i);
                try {
                    int width = getWidth() > 0 ? getWidth() : Math.max(1, page.getWidth() * dpi / 72);
                    int height = Math.max(1, Math.round(width * (float) page.getHeight() / Math.max(1, page.getWidth())));
                    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    bitmap.eraseColor(Color.WHITE);
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    pages.add(bestQuality ? bitmap : bitmap.copy(Bitmap.Config.RGB_565, false));
                } finally {
                    page.close();
                }
            }
        } catch (IOException | RuntimeException | LinkageError e) {
            // Robolectric's PdfRenderer cannot open a document (it fails in the platform's native code).
            pages.clear();
        } finally {
            if (renderer != null) {
                renderer.close();
            } else if (descriptor != null) {
                try {
                    descriptor.close();
                } catch (IOException e) {
                    // nothing more to release
                }
            }
        }
        return pages;
    }

    public class Configurator {

        private final File file;
        private int defaultPage = 1;

        private Configurator(File file) {
            this.file = file;
        }

        public Configurator defaultPage(int defaultPage) {
            this.defaultPage = defaultPage;
            return this;
        }

        public void load() {
            PDFView.this.load(file, defaultPage);
        }
    }
}
