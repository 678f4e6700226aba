/*
 * Decodes the first length bytes of data into a bitmap and registers it with BitmapImage. It
 * returns the new handle and writes the width and height into dimensions[0] and dimensions[1].
 */
package com.braletec.android.rmengineport.graphics;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.braletec.shared.ScriptExposed;

@ScriptExposed
public class ImageDecoder {

    @ScriptExposed
    public static int decodeImage(byte[] data, int length, int[] dimensions) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPurgeable = true;
            options.inInputShareable = true;
            
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, length, options);
            if (null != bitmap) {
                dimensions[0] = bitmap.getWidth();
                dimensions[1] = bitmap.getHeight();
                return BitmapImage.addBitmap(bitmap);
            }
        } catch (OutOfMemoryError e) {
        }
        
        // -1 covers both undecodable data and running out of memory; dimensions is then left as it
        // was.
        return -1;
    }
}
