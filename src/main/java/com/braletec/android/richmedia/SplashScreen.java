/*
 * Picks splash image assets for the device's screen size class and density, then shows the chosen
 * image with a centered spinner in the main layout until it is hidden. The constructor runs
 * chooseImages once: it drops entries whose asset cannot be opened from the four static file name
 * maps, picks a portrait and a landscape map with fallbacks, shifts the density index when an
 * image meant for the other size class is used, and stores the nearest file name for each
 * orientation. show creates splashView before calling loadImage, which writes into it, so
 * loadImage must not run before show. loadImage picks the file for the current orientation. hide
 * removes both views, recycles the shown bitmap and asks RichMedia to update overlay visibility.
 */
package com.braletec.android.richmedia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Display;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import tdp.app.col.R;

/**
 * SplashScreen
 *
 * Displays a custom-defined splash screen while the Engine is loading
 * and performing other actions.
 *
 */
@SuppressLint("UseSparseArrays")
public class SplashScreen {

  /**
   * Splash screen device screen size (normal, large or xlarge)
   */
  private static int SIZE_NORMAL = 1;
  private static int SIZE_LARGE = 2;
  private static int SIZE_XLARGE = 3;

  /**
   * Splash screen device screen density
   */
  private static final int[] DENSITY_BUCKETS = new int[] {
    DisplayMetrics.DENSITY_DEFAULT, DisplayMetrics.DENSITY_HIGH, DisplayMetrics.DENSITY_XHIGH, DisplayMetrics.DENSITY_XXHIGH, DisplayMetrics.DENSITY_XXXHIGH
  };

  /**
   * Splash screen file name constants
   */
  private static HashMap<Integer, String> phonePortraitImages = new HashMap<Integer, String>(5);
  static {
    // Keys are entries of DENSITY_BUCKETS, and findNearestImage looks files up by those keys. The
    // maps are static and pruned in place by removeMissingAssets, so removed entries stay removed
    // for later instances.
    phonePortraitImages.put(DisplayMetrics.DENSITY_DEFAULT,  "splash-mdpi-port.png");
    phonePortraitImages.put(DisplayMetrics.DENSITY_HIGH,     "splash-hdpi-port.png");
    phonePortraitImages.put(DisplayMetrics.DENSITY_XHIGH,    "splash-xhdpi-port.png");
    phonePortraitImages.put(DisplayMetrics.DENSITY_XXHIGH,   "splash-xxhdpi-port.png");
    phonePortraitImages.put(DisplayMetrics.DENSITY_XXXHIGH,  "splash-xxxhdpi-port.png");
  }

  /**
   * Tablet maps cover only the three lowest buckets, so a lookup at a higher position falls back
   * to the xhdpi file.
   */
  private static HashMap<Integer, String> tabletPortraitImages = new HashMap<Integer, String>(3);
  static {
    tabletPortraitImages.put(DisplayMetrics.DENSITY_DEFAULT, "splash-xlarge-mdpi-port.png");
    tabletPortraitImages.put(DisplayMetrics.DENSITY_HIGH,    "splash-xlarge-hdpi-port.png");
    tabletPortraitImages.put(DisplayMetrics.DENSITY_XHIGH,   "splash-xlarge-xhdpi-port.png");
  }

  private static HashMap<Integer, String> phoneLandscapeImages = new HashMap<Integer, String>(5);
  static {
    phoneLandscapeImages.put(DisplayMetrics.DENSITY_DEFAULT,  "splash-mdpi-land.png");
    phoneLandscapeImages.put(DisplayMetrics.DENSITY_HIGH,     "splash-hdpi-land.png");
    phoneLandscapeImages.put(DisplayMetrics.DENSITY_XHIGH,    "splash-xhdpi-land.png");
    phoneLandscapeImages.put(DisplayMetrics.DENSITY_XXHIGH,   "splash-xxhdpi-land.png");
    phoneLandscapeImages.put(DisplayMetrics.DENSITY_XXXHIGH,  "splash-xxxhdpi-land.png");
  }

  private static HashMap<Integer, String> tabletLandscapeImages = new HashMap<Integer, String>(3);
  static {
    tabletLandscapeImages.put(DisplayMetrics.DENSITY_DEFAULT, "splash-xlarge-mdpi-land.png");
    tabletLandscapeImages.put(DisplayMetrics.DENSITY_HIGH,    "splash-xlarge-hdpi-land.png");
    tabletLandscapeImages.put(DisplayMetrics.DENSITY_XHIGH,   "splash-xlarge-xhdpi-land.png");
  }

  private Activity activity = null;

  /**
   * Image splash screen
   *
   */
  private ImageView splashView = null;

  /**
   * ProgressBar splash screen 
   *
   */
  private ProgressBar spinner = null;

  /**
   * Portrait and Landscape splash screen file name
   *
   */
  private String portraitFileName = null;
  private String landscapeFileName = null;

  /**
   * SplashScreen constructor chooses the splash screen image assets
   * that best fit the device screen
   *
   * @param splashActivity The activity object responsible for rendering the splash screen 
   */
  public SplashScreen(Activity splashActivity) {
    // The activity must be set before chooseImages, which reads its resources, assets and display.
    activity = splashActivity;
    chooseImages();
  }

  /**
   * Rounds up to the first bucket at or above the given dpi; anything above the top bucket maps to
   * the top one. For example, 200 dpi gives DENSITY_HIGH (240), and 700 dpi gives DENSITY_XXXHIGH
   * (640). The result is always a member of DENSITY_BUCKETS.
   */
  private static int nearestDensityBucket(int density) {
    boolean found = false;

    for (int dpi : DENSITY_BUCKETS) {
      if (dpi >= density) {
        density = dpi;
        found = true;
        break;
      }
    }

    if (!found) {
      return DENSITY_BUCKETS[DENSITY_BUCKETS.length - 1];
    } else {
      return density;
    }
  }

  /**
   * position is an index into DENSITY_BUCKETS. The lookup tries the exact bucket, then higher ones
   * in ascending order, then lower ones in descending order. It returns null only for an empty
   * map.
   */
  private String findNearestImage(HashMap<Integer, String> screenImageMap, int position) {
    // Is the screen available in this density?
    String imageFile = screenImageMap.get(DENSITY_BUCKETS[position]);
    // For example, a tablet map at position 4 has nothing at 4, nothing above it, then finds the
    // xhdpi entry at position 2 on the downward pass.
    if (imageFile == null) {

      // First, try the ones above
      for (int i = position +1; i < DENSITY_BUCKETS.length; i++) {
        imageFile = screenImageMap.get(DENSITY_BUCKETS[i]);
        if (imageFile != null) {
          return imageFile;
        }
      }

      // Then try the ones under
      for (int i = position -1; i >= 0; i--) {
        imageFile = screenImageMap.get(DENSITY_BUCKETS[i]);
        if (imageFile != null) {
          return imageFile;
        }
      }

      // If we are here, the list is empty
      imageFile = null;
    }

    return imageFile;
  }

  /**
   * The stream is opened only to test that the asset exists. Only an IOException from open removes
   * the entry, and a failure while closing is ignored.
   */
  private void removeMissingAssets(HashMap<Integer, String> screenImageMap, AssetManager am) {
    Iterator<Map.Entry<Integer, String>> it = screenImageMap.entrySet().iterator();
    while(it.hasNext()) {
      String name = it.next().getValue();
      InputStream stream;
      try {
        stream = am.open(name);
        try {
          stream.close();
        } catch (Throwable t) {
        }
      } catch (IOException e) {
        // Removal goes through the iterator so the map can change while it is being iterated.
        it.remove();
      }
    }
  }

  private void chooseImages() {
    // Only the size bits of screenLayout matter. Small and undefined sizes fall into the normal
    // case below.
    int screenSize = activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    int resizeDensityP = 0;
    int resizeDensityL = 0;

    if (screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
      screenSize = SIZE_XLARGE;
    } else if (screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE) {
      screenSize = SIZE_LARGE;
    } else {
      screenSize = SIZE_NORMAL;
    }

    HashMap<Integer, String> portraitImageMap;
    HashMap<Integer, String> landscapeImageMap;

    AssetManager am = activity.getResources().getAssets();
    removeMissingAssets(phonePortraitImages, am);
    removeMissingAssets(phoneLandscapeImages, am);
    removeMissingAssets(tabletPortraitImages, am);
    removeMissingAssets(tabletLandscapeImages, am);

    // Choose the list
    if (screenSize == SIZE_NORMAL) {
      // On normal screens the portrait fallback order is phone portrait, tablet portrait, phone
      // landscape, then tablet landscape. Tablet art shifts the density index two buckets lower.
      // If every map is empty, the last branch still picks an empty map, and the name stays null.
      if (!phonePortraitImages.isEmpty()) {
        portraitImageMap = phonePortraitImages;
        resizeDensityP = 0;
      } else if (!tabletPortraitImages.isEmpty()) {
        portraitImageMap = tabletPortraitImages;
        resizeDensityP = -2;
      } else if (!phoneLandscapeImages.isEmpty()) {
        portraitImageMap = phoneLandscapeImages;
        resizeDensityP = 0;
      } else {
        portraitImageMap = tabletLandscapeImages;
        resizeDensityP = -2;
      }

      // The landscape choice mirrors the portrait one with the orientations swapped.
      if (!phoneLandscapeImages.isEmpty()) {
        landscapeImageMap = phoneLandscapeImages;
        resizeDensityL = 0;
      } else if (!tabletLandscapeImages.isEmpty()) {
        landscapeImageMap = tabletLandscapeImages;
        resizeDensityL = -2;
      } else if (!phonePortraitImages.isEmpty()) {
        landscapeImageMap = phonePortraitImages;
        resizeDensityL = 0;
      } else {
        landscapeImageMap = tabletPortraitImages;
        resizeDensityL = -2;
      }
    } else {
      // On large and xlarge screens tablet maps come first, and phone art shifts the index two
      // buckets higher.
      if (!tabletPortraitImages.isEmpty()) {
        portraitImageMap = tabletPortraitImages;
        resizeDensityP = 0;
      } else if (!phonePortraitImages.isEmpty()) {
        portraitImageMap = phonePortraitImages;
        resizeDensityP = +2;
      } else if (!tabletLandscapeImages.isEmpty()) {
        portraitImageMap = tabletLandscapeImages;
        resizeDensityP = 0;
      } else {
        portraitImageMap = phoneLandscapeImages;
        resizeDensityP = +2;
      }

      if (!tabletLandscapeImages.isEmpty()) {
        landscapeImageMap = tabletLandscapeImages;
        resizeDensityL = 0;
      } else if (!phoneLandscapeImages.isEmpty()) {
        landscapeImageMap = phoneLandscapeImages;
        resizeDensityL = +2;
      } else if (!tabletPortraitImages.isEmpty()) {
        landscapeImageMap = tabletPortraitImages;
        resizeDensityL = 0;
      } else {
        landscapeImageMap = phonePortraitImages;
        resizeDensityL = +2;
      }

      // Large screens move one bucket lower than xlarge. Tablet art therefore gets -1 and phone
      // art gets +1.
      if (screenSize == SIZE_LARGE) {
        resizeDensityP--;
        resizeDensityL--;
      }
    }

    DisplayMetrics metrics = new DisplayMetrics();
    Display display = activity.getWindowManager().getDefaultDisplay();
    display.getMetrics(metrics);
    // Because bestDensity is always a bucket value, the loop below always finds its position. For
    // example, 320 dpi is position 2, and a normal screen using a tablet map then looks up
    // position 0.
    int bestDensity = nearestDensityBucket(metrics.densityDpi);

    int bestPosition = -1;
    for (int i = 0; i < DENSITY_BUCKETS.length && bestPosition == -1; i++) {
      if (bestDensity == DENSITY_BUCKETS[i]) {
        bestPosition = i;
      }
    }
    int bestPositionP = bestPosition;
    // The shifted index is clamped to 0 through 4 so it stays a valid DENSITY_BUCKETS position.
    if (resizeDensityP != 0) {
      bestPositionP += resizeDensityP;
      if (bestPositionP < 0) {
        bestPositionP = 0;
      }
      if (bestPositionP >= DENSITY_BUCKETS.length) {
        bestPositionP = DENSITY_BUCKETS.length -1;
      }
    }
    int bestPositionL = bestPosition;
    if (resizeDensityL != 0) {
      bestPositionL += resizeDensityL;
      if (bestPositionL < 0) {
        bestPositionL = 0;
      }
      if (bestPositionL >= DENSITY_BUCKETS.length) {
        bestPositionL = DENSITY_BUCKETS.length -1;
      }
    }

    // Actually get the best images
    portraitFileName = findNearestImage(portraitImageMap, bestPositionP);
    landscapeFileName = findNearestImage(landscapeImageMap, bestPositionL);
  }

  /**
   * Load the splash image for the current orientation
   *  
   */  
  @SuppressWarnings("deprecation")
  public void loadImage() {    
    Bitmap bm = null;
    InputStream is = null ;
    try {
      AssetManager am = activity.getAssets();
      Configuration config = activity.getResources().getConfiguration();

      // Only landscape uses the landscape file; portrait, square and undefined orientations use
      // the portrait file.
      if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) { 
        is = am.open(landscapeFileName );
        bm = BitmapFactory.decodeStream(is);
      } else {
        is = am.open(portraitFileName);
        bm = BitmapFactory.decodeStream(is);
      }
    } catch (Exception e) {
    } finally {
      // The stream is closed whether decoding succeeded or threw.
      if (is != null) {
        try {
          is.close();
        } catch (IOException e) {
        }
      }
    }
    // If the open or decode failed, or the file name was null, splashView is replaced by a fresh
    // empty ImageView. show then adds that view, which shows only the background color.
    if (bm != null) {
      splashView.setImageBitmap(bm);
      splashView.setAdjustViewBounds(true);
    } else {
      splashView = new ImageView(activity);
    }
  }

  /**
   * Show splash image and ProgressBar
   *   
   */
  public void show() {

    // Image
    splashView = new ImageView(activity);
    // loadImage may replace splashView, so the color and layout below apply to whichever view it
    // leaves.
    loadImage();

    // Opaque black is used unless a valid color string is configured.
    int color = 0xFF000000;

    try {
      String strColor = activity.getString(R.string.stz_background_color);
      // Only "0x"-prefixed hex is accepted. It is parsed as a long and cast so that eight-digit
      // ARGB values such as 0xFF102030 keep their high alpha byte. A six-digit value has alpha 0,
      // so the color is fully transparent. Any other format or parse error keeps black.
      if (strColor.startsWith("0x")) {
        color = (int) Long.parseLong(strColor.substring(2), 16);
      }
    } catch (Exception e) {
    }

    splashView.setBackgroundColor(color);

    // Progress Bar
    RelativeLayout mainLayout = (RelativeLayout)activity.findViewById(R.id.mainLayout);
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
          RelativeLayout.LayoutParams.FILL_PARENT,
          RelativeLayout.LayoutParams.FILL_PARENT
        );
    // The image fills the parent. The spinner is added after it, so it is drawn on top.
    mainLayout.addView(splashView,params);

    spinner = new ProgressBar(activity);
    spinner.setIndeterminate(true);
    mainLayout.addView(spinner);

    // The params are read after addView because the view has none before it is added to the
    // layout. The rule then centers the spinner.
    RelativeLayout.LayoutParams spinnerParams = (RelativeLayout.LayoutParams) spinner.getLayoutParams();
    spinnerParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
    spinner.setLayoutParams(spinnerParams);
  }

  /**
   * Hide and destroy splash image and ProgressBar 
   *   
   */
  public void hide() {
    RelativeLayout mainLayout = (RelativeLayout)activity.findViewById(R.id.mainLayout);

    // Each view is null-checked and nulled after removal, so a second hide call only updates
    // overlay visibility.
    if (splashView != null) {
      mainLayout.removeView(splashView);
      Drawable drawable = splashView.getDrawable();
      // The decoded bitmap is recycled after the view is removed, because nothing else draws it.
      if (drawable instanceof BitmapDrawable) {
        Bitmap b = ((BitmapDrawable)drawable).getBitmap();
        if (b != null) {
          b.recycle();
        }
      }
      splashView = null;
    }

    if (spinner != null) {
      mainLayout.removeView(spinner);
      spinner = null;
    }

    // Overlay visibility is updated only after both splash views have left the layout.
    RichMedia.updateOverlayVisibility();
  }

  /**
   * Bring splash image and ProgressBar to front
   *   
   */
  public void bringToFront() {
    // The image is raised first and then the spinner, so the spinner stays above the image.
    if (splashView != null) {
      splashView.bringToFront();
    }
    if (spinner != null) {
      spinner.bringToFront();
    }
  }
}
