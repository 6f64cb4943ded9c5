/*
 * Stands in for the native PDF writer behind android.graphics.pdf.PdfDocument (Skia's PDF backend
 * in libandroid_runtime), which Robolectric does not have: without it every new PdfDocument is
 * "closed". This shadow keeps the document's pages (each page's size as the app's PageInfo gives
 * it) and writeTo writes a real PDF 1.4 file with one page object of that media box per finished
 * page. What the app draws on a page's canvas is not rendered; the pages' content streams are
 * empty. Tests install it with @Config(shadows = ShadowPdfDocument.class); no app code does.
 */
package com.valtavia.daybook.stubs;

import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    private static final AtomicLong HANDLES = new AtomicLong(1);
    private static final Map<Long, ShadowPdfDocument> OPEN = new ConcurrentHashMap<>();

    private final List<int[]> pages = new ArrayList<>();
    private int[] current;
    private Canvas canvas;

    @Implementation
    protected long nativeCreateDocument() {
        long handle = HANDLES.getAndIncrement();
        OPEN.put(handle, this);
        return handle;
    }

    /** The page's canvas handle is one Robolectric's canvas made, so the page canvas can draw and be released. */
    @Implementation
    protected static long nativeStartPage(long document, int width, int height, int left, int top, int right, int bottom) {
        ShadowPdfDocument shadow = OPEN.get(document);
        shadow.current = new int[] {width, height};
        shadow.canvas = new Canvas();
        return shadow.canvas.getNativeCanvasWrapper();
    }

    @Implementation
    protected void nativeFinishPage(long document) {
        pages.add(current);
        current = null;
    }

    @Implementation
    protected void nativeWriteTo(long document, OutputStream out, byte[] chunk) throws IOException {
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        write(pdf, "%PDF-1.4\n");
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages.size(); i++) kids.append(3 + 2 * i).append(" 0 R ");
        offsets.add(pdf.size());
        write(pdf, "1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n");
        offsets.add(pdf.size());
        write(pdf, "2 0 obj\n<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>\nendobj\n");
        for (int i = 0; i < pages.size(); i++) {
            int[] size = pages.get(i);
            offsets.add(pdf.size());
            write(pdf, (3 + 2 * i) + " 0 obj\n<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + size[0] + " " + size[1]
                + "] /Contents " + (4 + 2 * i) + " 0 R >>\nendobj\n");
            offsets.add(pdf.size());
            write(pdf, (4 + 2 * i) + " 0 obj\n<< /Length 0 >>\nstream\n\nendstream\nendobj\n");
        }
        int xref = pdf.size();
        write(pdf, "xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) write(pdf, String.format("%010d 00000 n \n", offset));
        write(pdf, "trailer\n<< /Size " + (offsets.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
        out.write(pdf.toByteArray());
    }

    @Implementation
    protected void nativeClose(long document) {
        OPEN.remove(document);
    }

    private static void write(ByteArrayOutputStream out, String text) {
        out.writeBytes(text.getBytes(StandardCharsets.US_ASCII));
    }
}
