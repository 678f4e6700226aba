/*
 * Runs one frame of renderer calls on the engine thread, then checks three things: what
 * Robolectric's legacy canvas recorded, the area the next refresh covers, and the bitmap, decode
 * and text results. Values that exist only inside the engine-thread lambda are copied into small
 * arrays declared outside it and asserted after onEngineThread returns. ShadowPolyMatrix replaces
 * Matrix.setPolyToPoly so that the corners of a perspective draw can be read, since legacy
 * graphics do not map them.
 */
package com.braletec.android.rmengineport.graphics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.Compatibility;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.braletec.android.richmedia.AppContext;
import com.braletec.android.richmedia.AppHarness;
import com.braletec.android.richmedia.OverlayView;
import com.braletec.android.richmedia.ShadowRMEInterface;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas.TextHistoryEvent;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowLegacyMatrix;

/**
 * The engine draws a frame into OverlayView's bitmap from its own thread. Robolectric's default
 * (legacy) graphics record what is drawn rather than set pixels, so the test reads that record.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowRMEInterface.class, GraphicRendererTest.ShadowPolyMatrix.class})
public class GraphicRendererTest {

    /** Keeps the corners that a perspective draw maps the bitmap onto (legacy graphics map none). */
    @Implements(Matrix.class)
    public static class ShadowPolyMatrix extends ShadowLegacyMatrix {
        /**
         * Holds only the destination corners of the latest setPolyToPoly call, so of two
         * perspective draws only the second one is checked.
         */
        static float[] corners;

        @Implementation
        protected boolean setPolyToPoly(float[] src, int srcIndex, float[] dst, int dstIndex, int pointCount) {
            // Copied so the recorded corners keep their values even if the caller later reuses its
            // array.
            corners = dst.clone();
            return false;
        }
    }

    @Test
    public void engineDrawsAFrameThatTheNextRefreshShows() throws Exception {
        AppHarness.startApp();
        // Android applies the app's targetSdk to Canvas when it binds the app; Robolectric does not
        Compatibility.setTargetSdkVersion(RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion);
        // A blank 3 x 2 PNG encoded in memory for ImageDecoder to decode on the engine thread; the
        // test expects width 3 and height 2 back.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_ARGB), "png", png);
        int[] decoded = new int[2];
        int[] measured = new int[3];
        int[] handles = new int[2];
        int[] colors = new int[2];
        // The bitmap's top-left (0,0) and bottom-right (4,2) corners, mapped in place through the
        // renderer's transform after the rotate-stretch draw.
        float[] corners = {0, 0, 4, 2};
        Paint.Align[] aligns = new Paint.Align[2];
        AppHarness.onEngineThread(() -> {
            ShadowLegacyCanvas canvas = (ShadowLegacyCanvas) Shadow.extract(AppContext.canvas);
            GraphicRenderer.beginRendering(10, 20, 30, 40);
            GraphicRenderer.setBrushColor(Color.RED);
            GraphicRenderer.drawFilledRect(10, 20, 40, 60);
            // The color is read right after the rect draw, before the later pen, font and fill
            // calls run.
            colors[0] = canvas.getLastDrawnRect().paint.getColor();
            GraphicRenderer.setPenColor(Color.BLUE);
            // Three points: (10,20), (40,20) and (25,60).
            GraphicRenderer.drawFilledPolygon(new int[] {10, 20, 40, 20, 25, 60}, 3);
            GraphicRenderer.drawPolyline(new int[] {10, 20, 40, 60}, 2, 3);
            GraphicRenderer.setClipRect(10, 20, 40, 60);
            handles[0] = BitmapImage.createBitmap(4, 2);
            // Row-major for the 4 x 2 bitmap: index 0 is pixel (0,0) and index 7 is pixel (3,1),
            // which is later checked to be blue.
            BitmapImage.setBitmapImage(handles[0], new int[] {Color.GREEN, 0, 0, 0, 0, 0, 0, Color.BLUE});
            GraphicRenderer.drawBitmap(handles[0], 12, 22);
            GraphicRenderer.drawRotateStretchBitmap(handles[0], 14, 24, 2, 4, 4, 2, 1);
            // Reads the transform left by the rotate-stretch draw before the perspective draws
            // replace it; the expected results are (14,28) and (16,24).
            GraphicRenderer.transformMatrix.mapPoints(corners);
            // ShadowPolyMatrix overwrites this draw's corners with those of the next draw.
            GraphicRenderer.drawPerspectiveBitmap(handles[0], 10, 20, 8, 4, 0, 1, 1, 1);
            // twice as wide, as high: the top edge narrows by 1 bitmap pixel a side, 2 on screen
            GraphicRenderer.drawPerspectiveBitmap(handles[0], 10, 20, 8, 2, 0, 3, 1, 1);
            GraphicRenderer.unSetClipRect();
            handles[1] = ImageDecoder.decodeImage(png.toByteArray(), png.size(), decoded);
            GraphicRenderer.overrideDefaultFontProperty(7, 255, 18, 0, null, null);
            GraphicRenderer.setFont(7, Color.BLACK);
            // The return value goes into the third slot and measureText fills the first two,
            // giving {5, 0, 5} for five characters.
            measured[2] = GraphicRenderer.measureText("hello", -1, measured);
            GraphicRenderer.drawString("hello", new int[] {15, 25});
            // Read after drawString: the color set by setFont and the default left alignment.
            colors[1] = GraphicRenderer.fillPaint.getColor();
            aligns[0] = GraphicRenderer.fillPaint.getTextAlign();
            // With flag 1 << 2 the fill paint is left right-aligned, as the final check expects.
            GraphicRenderer.drawText("hi", new int[] {39, 30}, null, 1 << 2);
            aligns[1] = GraphicRenderer.fillPaint.getTextAlign();
            GraphicRenderer.resetTransparency(new int[] {10, 20, 40, 60});
            GraphicRenderer.endRendering();
        });
        // After endRendering the bitmap lock is free, so the view can read the bitmap.
        assertFalse(OverlayView.bitmapLock.isLocked());

        // the next frame refreshes the view over the area drawn
        AppContext.renderRequested = false;
        AppHarness.waitFor(() -> AppContext.renderRequested);
        assertEquals(new Rect(10, 20, 40, 60), OverlayView.bounds);

        ShadowLegacyCanvas canvas = (ShadowLegacyCanvas) Shadow.extract(AppContext.canvas);
        assertEquals(new RectF(10, 20, 40, 60), canvas.getDrawnRect(0).rect);
        assertEquals(Color.RED, colors[0]);
        // Two calls give three paths: the polygon records a fill path and then one in the pen
        // color, and the polyline records the third, with width 3.
        assertEquals(3, canvas.getPathPaintHistoryCount());
        assertEquals(Paint.Style.FILL, canvas.getDrawnPathPaint(0).getStyle());
        assertEquals(Color.BLUE, canvas.getDrawnPathPaint(1).getColor());
        assertEquals(3f, canvas.getDrawnPathPaint(2).getStrokeWidth(), 0f);

        assertEquals(Color.BLUE, BitmapImage.getBitmap(handles[0]).getPixel(3, 1));
        // Legacy canvas describes a drawn bitmap by its size and position in this text.
        assertTrue(canvas.getDescription().contains("Bitmap (4 x 2) at (12,22)"));
        // rotated a quarter turn, the 4x2 bitmap fills the 2x4 destination at (14,24)
        assertArrayEquals(new float[] {14, 28, 16, 24}, corners, 0f);
        // Clockwise from top-left and relative to the draw position: the bottom edge spans the
        // full 8 pixels, while the top edge runs from 2 to 6.
        assertArrayEquals(new float[] {2, 0, 6, 0, 8, 2, 0, 2}, ShadowPolyMatrix.corners, 0f);

        assertArrayEquals(new int[] {3, 2}, decoded);
        assertEquals(3, BitmapImage.getBitmap(handles[1]).getWidth());

        // Index 0 is the drawString event; its size and bold style come from the font overridden
        // for id 7.
        TextHistoryEvent text = canvas.getDrawnTextEvent(0);
        assertEquals("hello", text.text);
        assertEquals(15f, text.x, 0f);
        assertEquals(18f, text.paint.getTextSize(), 0f);
        assertEquals(Typeface.BOLD, text.paint.getTypeface().getStyle());
        // legacy graphics measure a character as 1 pixel with no ascent or descent
        assertArrayEquals(new int[] {5, 0, 5}, measured);
        assertEquals(Color.BLACK, colors[1]);
        assertArrayEquals(new Paint.Align[] {Paint.Align.LEFT, Paint.Align.RIGHT}, aligns);
    }
}
