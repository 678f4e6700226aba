/*
 * Turns packed font ids into Android typefaces and text sizes and caches up to 36 of them. getFont
 * builds a font from the id bits on first use, while overrideFont lets a script replace an entry
 * with an explicit style, size, typeface name or asset file. configure must run first, because it
 * stores the measuring paint and the target widths that fitTextSize aims the sample text at. reset
 * empties the cache but keeps that configuration.
 */
package com.braletec.android.rmengineport.graphics;

import android.graphics.Paint;
import android.graphics.Typeface;

import com.braletec.android.richmedia.AppContext;

public class FontCache {
    /**
     * Target widths in pixels for the sample text, set by configure.
     */
    private static int mediumTargetWidth;
    private static int smallTargetWidth;
    private static int largeTargetWidth;

    // ids of the fonts held in the cache
    private static int[] fontIds = new int[] { 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF,
            0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF,
            0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF,
            0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF,
            0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF };
    /**
     * fontIds and fonts are parallel arrays; only the first count slots are searched, so the fill
     * values of unused slots never take part in a lookup.
     */
    private static FontSpec[] fonts = new FontSpec[36];
    private static int count = 0;
    /**
     * This is GraphicRenderer's fillPaint. Fitting changes its typeface and text size, and
     * GraphicRenderer's text methods set both again before they draw.
     */
    private static Paint measurePaint;
    /**
     * Bits 0, 1 and 2 belong to the small, medium and large sizes, as GraphicRenderer.initialize
     * sets them.
     */
    private static byte styleFlags = 0;

    public static FontSpec getFont(int idFont) {
        for (int i = 0; i < count; i++)
            if (fontIds[i] == idFont)
                return fonts[i];

        // On a miss the font is built from the id alone: attribute 255 takes the style from the
        // id, and size 0 takes the size from it. When all 36 slots are taken, the font is returned
        // without being stored, so it is rebuilt on every call.
        FontSpec font = FontSpec.createFont(idFont, 255, 0, null, null);

        cacheFont(idFont, font);

        return font;
    }

    public static void reset() {
        fontIds = new int[] { 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF,
                0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF,
                0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF,
                0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF };

        fonts = new FontSpec[36];

        count = 0;
    }
    
    protected static void overrideFont(int newRMFont, int newAttribute, int newSize, String newTypeface, String newFontFileName) {
        int foundIndex = -1;
        for (int i = 0; i < count; i++) {
            if (fontIds[i] == newRMFont) {
                foundIndex = i;
            }
        }
        
        FontSpec newFont = FontSpec.createFont(newRMFont, newAttribute, newSize, newTypeface, newFontFileName);
        
        // A new id is appended while there is room; when all 36 slots hold other ids, the override
        // is dropped.
        if (foundIndex == -1  &&  count < 36) {
            fontIds[count] = newRMFont;
            fonts[count] = newFont;
            
            count++;
        }
        else if (foundIndex != -1  &&  foundIndex < 36) {
            fontIds[foundIndex] = newRMFont;
            fonts[foundIndex] = newFont;
        }
    }

    private static void cacheFont(int idfont, FontSpec font) {
        // Skips an id that is already present, so each id holds at most one slot.
        for (int i = 0; i < count; i++)
            if (fontIds[i] == idfont)
                return;

        if (count < 36) {
            fontIds[count] = idfont;
            fonts[count] = font;
            count++;
        }
    }

    // target widths of the sample text for each font size, relative to the smaller screen side
    protected static void configure(Paint refMeasurePaint, int screenWidth, int screenHeight, byte flags) {
        // Adding 500 before dividing by 1000 rounds to the nearest pixel; for example, a 480x800
        // screen gives 480, so large is (480*735+500)/1000 = 353, medium 302 and small 242.
        int screenSize = Math.min(screenWidth, screenHeight);
        largeTargetWidth = (screenSize*735+500)/1000;
        mediumTargetWidth =  (screenSize*630+500)/1000;
        smallTargetWidth = (screenSize*504+500)/1000;
        styleFlags = flags;
        measurePaint = refMeasurePaint;
    }

    public static class FontSpec {
        public Typeface typeface = Typeface.DEFAULT;
        public Typeface family = null;
        public int textSize = FontSize.mediumSize;
        
        // binary search for the text size whose sample text width is closest to the target width
        private static int fitTextSize(Paint paint,Typeface typeface,int targetWidth,boolean bigger) {
            // Sizes 1 to 100 are searched. The first probe is 50, and each probe moves the bounds
            // toward the size whose measured width equals targetWidth.
            int maxSize = 100;
            int minSize = 1;
            int bestSize = -1;

            // If no probe improves on this starting distance, -1 comes back and createFont keeps
            // the size it has already set.
            int bestDistance = targetWidth;
            while (maxSize >= minSize) {
                int fontSize = (maxSize+minSize)/2;
                paint.setTypeface(typeface);
                paint.setTextSize(fontSize);
                String sampleText = "Sampletext Sampletext";
                int textWidth = (int)Math.ceil(paint.measureText(sampleText));
                int distanceFromTarget = targetWidth-textWidth;
                if( Math.abs(distanceFromTarget) < Math.abs(bestDistance) ) {
                    bestSize = fontSize;
                } else if (Math.abs(distanceFromTarget)==Math.abs(bestDistance)
                        && (bigger && distanceFromTarget>bestDistance || !bigger && distanceFromTarget<bestDistance)) {
                    // On a tie in absolute distance, with bigger true the probe wins when its
                    // signed distance is larger, meaning narrower text than the current best; with
                    // bigger false it wins when its text is wider.
                    bestSize = fontSize;
                } else {
                    // Keeps bestDistance unchanged at the assignment below when this probe does
                    // not win.
                    distanceFromTarget = bestDistance;
                }
                // An exact width match ends the search, with that size already recorded.
                if( targetWidth==textWidth ) {
                    break;
                } else if( targetWidth<textWidth ) {
                    maxSize = fontSize-1;
                } else {
                    minSize = fontSize+1;
                }
                bestDistance = distanceFromTarget;
            }
            return bestSize;
        }

        private static FontSpec createFont(int newRMFont, int newAttribute, int newSize, String newTypeface, String newFontFileName) {
            FontSpec font = new FontSpec();

            // The id packs the face into bits 0-1, the style into bits 2-3 and the size into bits
            // 4-5; for example, 0x25 gives face 1 (serif), style 0x04 (bold) and size 0x20, which
            // falls to the large case.
            int faceBits = (newRMFont & 0x03);
            int styleBits = (newRMFont & 0x0C);
            int sizeBits = (newRMFont & 0x30);
            
            if (newFontFileName != null) {
                try {
                    // A font loaded from an asset ignores newAttribute and newTypeface and gets no
                    // family; if loading throws, the default typeface is used.
                    font.typeface = Typeface.createFromAsset(AppContext.assets, newFontFileName);
                } catch (Exception e) {
                    font.typeface = Typeface.DEFAULT;
                }
                
            } else {  
                if (newAttribute == 255) {
                    // The style bits are already in the 0x04, 0x08 and 0x0C form that the switch
                    // below expects.
                    newAttribute = styleBits;
                }
                
                // Only bold and italic are mapped
                int typefaceStyle = 0;
                switch (newAttribute) {
                    case 0x04:
                        typefaceStyle = Typeface.BOLD;
                        break;                
                    case 0x08:
                        typefaceStyle = Typeface.ITALIC;
                        break;                     
                    case 0x0C:
                        typefaceStyle = Typeface.BOLD_ITALIC;
                        break;
                    default:
                        typefaceStyle = Typeface.NORMAL;
                        break;
                }
                
                if (newTypeface != null) {
                    font.typeface = Typeface.create(newTypeface, typefaceStyle);
                }
                else {
                    switch (faceBits) {
                        case 0x00:
                            font.typeface = Typeface.SANS_SERIF;
                            break;
                        case 0x01:
                            font.typeface = Typeface.SERIF;
                            break;
                        case 0x02:
                            font.typeface = Typeface.MONOSPACE;
                            break;
                        default:
                            font.typeface = Typeface.DEFAULT;
                            break;
                    }
            
                    // family keeps the unstyled base face, while typeface carries the bold or
                    // italic style.
                    font.family = font.typeface;
                    font.typeface = Typeface.create(font.typeface, typefaceStyle);
                }
            }
                
            // a size flag set in styleFlags means the size was configured explicitly and is not fitted
            int targetWidth=0;
            boolean fitSize = true;
            boolean isBigger = true;
            if( newSize!=0 ) {
                font.textSize = newSize;
                fitSize = false;
            } else {
                switch (sizeBits) {
                    case 0x00:
                        font.textSize = FontSize.mediumSize;
                        targetWidth = mediumTargetWidth;
                        fitSize = (styleFlags&(1<<1))==0;
                        break;
                    case 0x10:
                        font.textSize = FontSize.smallSize;
                        targetWidth = smallTargetWidth;
                        fitSize = (styleFlags&(1<<0))==0;
                        // Through fitTextSize's bigger argument, small sizes break ties toward
                        // wider text and the other sizes toward narrower text.
                        isBigger = false;
                        break;
                    default:
                        // Both 0x20 and 0x30 land here and give the large size.
                        font.textSize = FontSize.largeSize;
                        targetWidth = largeTargetWidth;
                        fitSize = (styleFlags&(1<<2))==0;
                        break;
                }
            }
            if( fitSize ) {
                // Needs configure to have run, since measurePaint is used here for measuring.
                int fontSize = fitTextSize(measurePaint,font.typeface,targetWidth,isBigger);
                if( -1 != fontSize ) {
                    font.textSize = fontSize;
                }
            }

            return font;
        }   
    }
    
}
