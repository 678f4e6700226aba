/*
 * Draws script requests onto AppContext.canvas with two shared paints: a fill paint for areas,
 * bitmaps and text, and a stroke paint for outlines. initialize stores the screen size, reads
 * configured font heights and configures FontCache. Each frame is bracketed by beginRendering,
 * which waits for frame sync and takes OverlayView.bitmapLock, and endRendering, which releases
 * it. Bitmaps come from BitmapImage handles, and setFont copies a cached typeface and size into
 * the static text state that the text methods apply.
 */
package com.braletec.android.rmengineport.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Typeface;

import com.braletec.android.richmedia.AppContext;
import com.braletec.android.richmedia.OverlayView;
import com.braletec.shared.ScriptExposed;

@ScriptExposed
public class GraphicRenderer {
    private static int screenWidth;
    private static int screenHeight;
    
    /**
     * Static and shared by every call, so color, alpha and filtering left by one method carry into
     * the next unless that method sets them again.
     */
    public static Paint strokePaint = new Paint();
    public static Paint fillPaint = new Paint();
    
    public static Typeface typeface = Typeface.DEFAULT;
    public static int textSize = FontSize.mediumSize;
    public static int textColor = 0x0;
    
    /**
     * Set by scripts; drawRotateStretchBitmap filters the bitmap only when this is 8 or more.
     */
    private static int blitMethodHint = 0;
    
    public static  Matrix transformMatrix = new Matrix();
    private static Path polyPath = new Path();
    
    private static Rect scratchRect = new Rect();
    
    static {
        // Anti-aliasing is on by default; drawFilledRect turns it off for its own draw only.
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);
        
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeWidth(1);
    }
    
    public static void initialize(int screenWidth, int screenHeight) {
        GraphicRenderer.screenWidth = screenWidth;
        GraphicRenderer.screenHeight = screenHeight;
        byte flags = 0;
        try {
            // An empty string means the height is not configured, so the default stays. Each size
            // that is set also sets its bit in flags, and FontCache then uses that size as given
            // instead of fitting it. A value that fails to parse ends the block, so the sizes
            // after it are not read, but the flags for earlier sizes still reach configure.
            if(!AppContext.fontSmallHeight.equals("")){
                FontSize.smallSize = new Integer(AppContext.fontSmallHeight);
                flags |= (1 << 0);
            }
            if(!AppContext.fontMediumHeight.equals("")){
                FontSize.mediumSize= new Integer(AppContext.fontMediumHeight);
                flags |= (1 << 1);
            }
            if(!AppContext.fontLargeHeight.equals("")){
                FontSize.largeSize= new Integer(AppContext.fontLargeHeight);
                flags |= (1 << 2);
            }
        } catch (Exception e) {
        }
        fillPaint.setStrokeWidth(1);
        FontCache.configure(fillPaint, screenWidth, screenHeight, flags);
    }
    
    @ScriptExposed
    public static void beginRendering(int x, int y, int width, int height) {
            synchronized (AppContext.lock) {
                try {
                // When frame sync is on and a frame is awaited, the thread blocks until
                // AppContext.lock is notified; any exception from the wait is swallowed.
                if (AppContext.awaitingFrame && AppContext.frameSyncEnabled) {
                        AppContext.lock.wait();
                        AppContext.awaitingFrame = false;
                    }
                } catch (Exception e) {
                }
            }
          // The lock is held until endRendering, so the two calls must come in pairs on the same
          // thread.
          OverlayView.bitmapLock.lock();
          OverlayView.bounds.set(x, y, x + width, y + height);
    }
       

    @ScriptExposed
    public static void drawBitmap(int bitmapHandle, int x, int y) {
        Bitmap bitmap = BitmapImage.getBitmap(bitmapHandle);
        if (bitmap != null) {
            // Bitmaps are drawn opaque whatever alpha setBrushColor gave, and the brush keeps
            // alpha 255 afterwards.
            fillPaint.setAlpha(255);
            AppContext.canvas.drawBitmap(bitmap, x, y, fillPaint);
        }
    }

    @ScriptExposed
    public static void drawFilledPolygon(int[] points, int n) {
        polyPath.reset();
        strokePaint.setStrokeWidth(1);
        // points holds x,y pairs, so it needs at least 2*n entries; the half-pixel offset puts
        // each vertex on a pixel center.
        polyPath.moveTo(points[0] + .5f, points[1] + .5f);
        for (int i = 1; i < n; i++) {
            polyPath.lineTo(points[2 * i] + .5f, points[2 * i + 1] + .5f);
        }
        polyPath.close();
        try {
            // The fill uses the brush color and the 1-pixel outline uses the pen color, so the
            // edge is drawn by both.
            AppContext.canvas.drawPath(polyPath, fillPaint);
            AppContext.canvas.drawPath(polyPath, strokePaint);
        } catch (Exception e) {
        }
    }

    @ScriptExposed
    public static void drawFilledRect(int x1, int y1, int x2, int y2) {
        try {
            // With anti-aliasing off, the rectangle edges stay on whole pixels; it is turned back
            // on for later shapes.
            fillPaint.setAntiAlias(false);
            AppContext.canvas.drawRect(x1, y1, x2, y2, fillPaint);
            fillPaint.setAntiAlias(true);
        } catch (Exception e) {
        }
    }
    
    @ScriptExposed
    public static void drawPerspectiveBitmap(int bitmapHandle,int x,int y,int width,int height,int corner,int persType,int topPercent,int lowPercent) {
        Bitmap bitmap = BitmapImage.getBitmap(bitmapHandle);
        if (null == bitmap) {
            return;
        }

        if (AppContext.canvas == null)
            return;

        if (width <= 0 || height <= 0)
            return;

        final int originalBitmapWidth = bitmap.getWidth();
        final int originalBitmapHeight = bitmap.getHeight();

        transformMatrix.reset();

        float[] originalSourcePoints = new float[] {
                0, 0, //
                originalBitmapWidth, 0, //
                originalBitmapWidth, originalBitmapHeight, //
                0, originalBitmapHeight
        };

        float[] adjustedDestinationPoints = new float[8];

        // keep the combined shift below 98% of the bitmap size
        switch (persType) {
        case 3:
        case 4:
            // Shifts are in pixels of the original bitmap. When their sum passes the limit, both
            // are scaled down and keep their ratio; for example, width 100 with shifts of 60 and
            // 60 gives 100*60*98/(120*100) = 49 each.
            if ((topPercent + lowPercent) > (originalBitmapWidth * 98) / 100) {
                int total = topPercent + lowPercent;
                topPercent = ((originalBitmapWidth * topPercent * 98) / (total * 100));
                lowPercent = ((originalBitmapWidth * lowPercent * 98) / (total * 100));
            }
            break;
        case 1:
        case 2:
            if ((topPercent + lowPercent) > (originalBitmapHeight * 98) / 100)  {
                int total = topPercent + lowPercent;
                topPercent = ((originalBitmapHeight * topPercent * 98) / (total * 100));
                lowPercent = ((originalBitmapHeight * lowPercent * 98) / (total * 100));
            }
            break;
        }
        
        // scale the shift according to the ratio between the destination and original
        // width, for the horizontal shifts of types 3 and 4, or height
        final float shiftScale = (persType == 3 || persType == 4) ? (float) width / (float) originalBitmapWidth : (float) height / (float) originalBitmapHeight;
        // Continuing the example, a destination width of 200 gives shiftScale 2 and shifts of 98,
        // so type 3 maps the top edge to x 98 through 102.
        int scaledTopPercent = (int) (shiftScale * topPercent);
        int scaledLowPercent = (int) (shiftScale * lowPercent);

        switch (persType) {
        // Types 1 and 2 pull the corners of one vertical edge inward, and types 3 and 4 those of
        // one horizontal edge. The corner order is top-left, top-right, bottom-right, bottom-left,
        // matching the source points.
        case 1: // left
            adjustedDestinationPoints[0] = 0; // x1
            adjustedDestinationPoints[1] = scaledTopPercent; // y1
            adjustedDestinationPoints[2] = width; // x2
            adjustedDestinationPoints[3] = 0; // y2
            adjustedDestinationPoints[4] = width; // x3
            adjustedDestinationPoints[5] = height; // y3
            adjustedDestinationPoints[6] = 0; //x4
            adjustedDestinationPoints[7] = height - scaledLowPercent; // y4
            break;
        case 2: // right
            adjustedDestinationPoints[0] = 0; // x1
            adjustedDestinationPoints[1] = 0; // y1
            adjustedDestinationPoints[2] = width; // x2
            adjustedDestinationPoints[3] = scaledTopPercent; // y2
            adjustedDestinationPoints[4] = width; // x3
            adjustedDestinationPoints[5] = height - scaledLowPercent; // y3
            adjustedDestinationPoints[6] = 0; //x4
            adjustedDestinationPoints[7] = height; // y4
            break;
            
        case 3: // vert top 
            adjustedDestinationPoints[0] = scaledTopPercent; // x1
            adjustedDestinationPoints[1] = 0; // y1
            adjustedDestinationPoints[2] = width - scaledLowPercent; // x2
            adjustedDestinationPoints[3] = 0; // y2
            adjustedDestinationPoints[4] = width; // x3
            adjustedDestinationPoints[5] = height; // y3
            adjustedDestinationPoints[6] = 0; //x4
            adjustedDestinationPoints[7] = height; // y4
            break;
            
        case 4: // vert low 
            adjustedDestinationPoints[0] = 0; // x1
            adjustedDestinationPoints[1] = 0; // y1
            adjustedDestinationPoints[2] = width; // x2
            adjustedDestinationPoints[3] = 0; // y2
            adjustedDestinationPoints[4] = width - scaledLowPercent; // x3
            adjustedDestinationPoints[5] = height; // y3
            adjustedDestinationPoints[6] = scaledTopPercent; //x4
            adjustedDestinationPoints[7] = height; // y4
            break;
        default:
            // Any other type maps the bitmap onto itself, so it is drawn at its original size and
            // width and height do not scale it.
            System.arraycopy(originalSourcePoints, 0, adjustedDestinationPoints, 0, 8);
        }
        
        if (transformMatrix.setPolyToPoly(originalSourcePoints,0,adjustedDestinationPoints,0,4)) {
            if (corner != 0) {
                // move the rotation point to the center
                float x1 = (width / 2);
                // Integer division, so an odd width or height puts the center half a pixel toward
                // the left or top.
                float y1 = (height / 2);
                
                transformMatrix.postTranslate(-x1, -y1);
                
                if (corner < 0) {
                    // left vertical
                    transformMatrix.postRotate(90);
                }
                else {
                    // right vertical
                    transformMatrix.postRotate(-90);
                }

                // recenter the rotation point
                transformMatrix.postTranslate(x1, y1);
            }
            
            // Up to here the transform works in a local box with its origin at 0,0; this moves the
            // box to x, y on the canvas.
            transformMatrix.postTranslate(x,y);
            
            fillPaint.setFilterBitmap(true);
            fillPaint.setAlpha(255);
            AppContext.canvas.drawBitmap(bitmap, transformMatrix, fillPaint);
            fillPaint.setFilterBitmap(false);
        }
    }
    
    @ScriptExposed
    public static void drawPolyline(int[] points, int count, int thickness) {
        polyPath.reset();
        // Each call sets its own stroke width, and drawFilledPolygon sets it back to 1. The path
        // is left open, so the last point is not joined to the first.
        strokePaint.setStrokeWidth(thickness);
        polyPath.moveTo(points[0] + .5f, points[1] + .5f);
        for (int i = 1; i < count; i++) {
            polyPath.lineTo(points[2 * i] + .5f, points[2 * i + 1] + .5f);
        }
        try {
            AppContext.canvas.drawPath(polyPath, strokePaint);
        } catch (Exception e) {
        }
    }

    @ScriptExposed
    public static void drawRotateStretchBitmap(int bitmapHandle, int x, int y, int width, int height, int originalBitmapWidth,
            int originalBitmapHeight, int corner) {
        Bitmap bitmap = BitmapImage.getBitmap(bitmapHandle);
        if (bitmap != null) {
            transformMatrix.reset();
            if (corner == 0) {
                // The scale comes from the caller's originalBitmapWidth and originalBitmapHeight,
                // not from the bitmap's own size.
                transformMatrix.postScale((float) width / (float) originalBitmapWidth,
                        (float) height / (float) originalBitmapHeight);
                transformMatrix.postTranslate(x, y);
            }
            else {
                // Rotation happens about the center: the bitmap is centered on the origin, turned
                // a quarter turn, scaled, then moved to the middle of the destination box.
                transformMatrix.postTranslate(-originalBitmapWidth / 2, -originalBitmapHeight / 2);

                if (corner < 0) {
                    // Vertical left S2
                    transformMatrix.postRotate(90);
                }
                else {
                    transformMatrix.postRotate(-90);
                }
                // After a quarter turn the bitmap's height lies along x, so width is divided by
                // the original height; for example, a 100x50 bitmap drawn into width 50 and height
                // 100 gets scale 1 on both axes.
                final float xScale = ((float) width / (float) originalBitmapHeight);
                final float yScale = ((float) height / (float) originalBitmapWidth);
                transformMatrix.postScale(xScale, yScale);
                transformMatrix.postTranslate(width / 2 + x, height / 2 + y);

            }
            if (blitMethodHint >= 8)
                fillPaint.setFilterBitmap(true);

            fillPaint.setAlpha(255);
            AppContext.canvas.drawBitmap(bitmap, transformMatrix, fillPaint);
            fillPaint.setFilterBitmap(false);
        }
    }

    @ScriptExposed
    public static void drawString(String string, int[] point) {
        float x = point[0];
        float y = point[1];
        fillPaint.setTypeface(typeface);
        fillPaint.setTextSize(textSize);
        // This also becomes the fill color, so a shape filled after text uses textColor until
        // setBrushColor runs again.
        fillPaint.setColor(textColor);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setStrokeWidth(1);
        fillPaint.setTextAlign(Paint.Align.LEFT);
        // The given point is the top of the text. Ascent is negative, so an ascent of -11.3, for
        // example, rounds to -11 and puts the baseline 11 pixels lower.
        y = y - Math.round(fillPaint.ascent());
        AppContext.canvas.drawText(string, x, y, fillPaint);
    }

    @ScriptExposed
    public static void drawText(String text, int[] point, int[] escapement, int anchor) {
        float x = point[0];
        float y = point[1];
        fillPaint.setTypeface(typeface);
        fillPaint.setTextSize(textSize);
        fillPaint.setColor(textColor);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setStrokeWidth(1);
        y = y - Math.round(fillPaint.ascent());
        Paint.Align align = Paint.Align.CENTER;
        // Anchor bit 1 aligns left, bit 2 aligns right, and with neither the text is centered on
        // x; bit 1 wins if both are set.
        if ((anchor & (1 << 1)) != 0)
            align = Paint.Align.LEFT;
        else if ((anchor & (1 << 2)) != 0)
            align = Paint.Align.RIGHT;
        fillPaint.setTextAlign(align);
        AppContext.canvas.drawText(text, x, y, fillPaint);
    }

    @ScriptExposed
    public static void endRendering() {
          try {
          OverlayView.bitmapLock.unlock();
            } catch (IllegalMonitorStateException e) {
        }
            
    }

    @ScriptExposed
    public static int measureText(String text, int maxWidth, int[] width) {
        fillPaint.setTypeface(typeface);
        fillPaint.setTextSize(textSize);
        // width needs two slots: [0] gets the text width and [1] the line height, which is ascent
        // plus descent, each rounded up.
        width[0] = (int) Math.ceil(fillPaint.measureText(text));
        width[1] = (int) (Math.ceil(fillPaint.descent()) + Math.ceil(-fillPaint.ascent()));
        // -1 means no width limit; the return value is how many characters fit within maxWidth.
        if (-1 == maxWidth) {
            maxWidth = Integer.MAX_VALUE;
        }
        return fillPaint.breakText(text, true, maxWidth, null);

    }
    
    @ScriptExposed
    public static void overrideDefaultFontProperty(int font, int attribute, int newSize, int rgb, String newTypeface, String newFontFileName) {
        // Replaces the cached font, but the current typeface and textSize change only when setFont
        // is called again.
        FontCache.overrideFont(font, attribute, newSize, newTypeface, newFontFileName);
    }

    @ScriptExposed
    public static void resetTransparency(int rectCoords[]) {
        // rectCoords holds left, top, right, bottom, and CLEAR makes those pixels fully
        // transparent. Saving and restoring keeps this clip from limiting later drawing.
        AppContext.canvas.save(Canvas.CLIP_SAVE_FLAG);
        AppContext.canvas.clipRect(rectCoords[0], rectCoords[1], rectCoords[2], rectCoords[3]);
        AppContext.canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        AppContext.canvas.restore();
    }

    @ScriptExposed
    public static boolean resize(int screenWidth, int screenHeight) {
        // Only the size used by unSetClipRect changes; the font target widths stay those set by
        // initialize.
        GraphicRenderer.screenWidth = screenWidth;
        GraphicRenderer.screenHeight = screenHeight;
        
        return true;
    }
    
    @ScriptExposed
    public static void setBlitMethodHint(int hintMethod) {
        blitMethodHint = hintMethod;
    }
    
    @ScriptExposed
    public static void setBrushColor(int color) {
        fillPaint.setColor(color);
    }
    
    @ScriptExposed
    public static void setClipRect(int x1, int y1, int x2, int y2) {
        // Apps targeting API 28+ may not clip with REPLACE, so the last clip is restored away first.
        AppContext.canvas.restoreToCount(1);
        // After the restore a single save level is left, so each new clip replaces the previous
        // one instead of intersecting with it.
        AppContext.canvas.save();
        AppContext.canvas.clipRect(x1, y1, x2, y2);
    }
    
    @ScriptExposed
    public static void setFillingRule(int rule) {
    }

    @ScriptExposed
    public static void setFont(int font, int color) {
        // drawString and drawText apply textColor; textSize and typeface are copied from the cache
        // at this moment.
        textColor = color;
        FontCache.FontSpec f = FontCache.getFont(font);
        textSize = f.textSize;
        typeface = f.typeface;
    }

    @ScriptExposed
    public static void setPenColor(int color) {
        strokePaint.setColor(color);
    }
    
    @ScriptExposed
    public static void unSetClipRect() {
        setClipRect(0, 0, screenWidth, screenHeight);
    }
}
