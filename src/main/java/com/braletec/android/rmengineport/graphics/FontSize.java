/*
 * Default text sizes, which GraphicRenderer.initialize can replace from configuration.
 */
package com.braletec.android.rmengineport.graphics;

public abstract class FontSize {
    public static int smallSize = 10;
    public static int mediumSize = 12;
    public static int largeSize = 15;    
}
