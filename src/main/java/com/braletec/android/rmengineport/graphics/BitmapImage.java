/*
 * Keeps created or decoded bitmaps in a static map under integer handles, so scripts can refer to
 * them by number. Handles count up from 0 and are not handed out again after a release.
 */
package com.braletec.android.rmengineport.graphics;

import android.graphics.Bitmap;

import com.braletec.shared.ScriptExposed;

import java.util.HashMap;

@ScriptExposed
public class BitmapImage {
    protected static HashMap<Integer, Bitmap> bitmaps = new HashMap<Integer, Bitmap>();
    private static int nextHandle = 0;
    
    public static int addBitmap(Bitmap bitmap) {
        bitmaps.put(nextHandle, bitmap);
        return nextHandle++;
    }
    
    public static Bitmap getBitmap(int handle) {
        return bitmaps.get(handle);
    }
    
    @ScriptExposed
    public static int createBitmap(int width,int height) {
        // The handle stays -1 when no bitmap comes back; width and height must be positive for
        // Bitmap.createBitmap.
        int handle = -1; 
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        if (bitmap != null) {
            handle = addBitmap(bitmap);
        }
        return handle;
    }
    
    @ScriptExposed    
    public static void releaseBitmap(int bitmapHandle) {
        Bitmap bitmap = bitmaps.remove(bitmapHandle);
        if (bitmap != null) {
            // The pixel memory is freed at once, and the handle no longer resolves.
            bitmap.recycle();
        }
    }
    
    @ScriptExposed
    public static void setBitmapImage(int bitmapHandle,int[] image) {
        Bitmap bitmap = bitmaps.get(bitmapHandle);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // image holds row-major ARGB pixels with a stride equal to the bitmap width, so it needs
        // at least width*height entries; the handle must still be live.
        bitmap.setPixels(image,0,width,0,0,width,height);
    }
}
