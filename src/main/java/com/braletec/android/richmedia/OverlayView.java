package com.braletec.android.richmedia;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.concurrent.locks.ReentrantLock;

import tdp.app.col.R;

/**
 * OverlayView
 * 
 * Android <code>View</code> for rendering the engine's overlay layer.
 * 
 */
public class OverlayView extends View {

  /**
   * The bitmap instance loaded with rich media frame
   */
  public static Bitmap bitmap;

  /**
   * The overlay <code>Rect</code> bounds
   */
  public static Rect bounds = new Rect();

  /**
   * The thread lock for safe handling of overlay image data
   */
  public static ReentrantLock bitmapLock = new ReentrantLock();

  /** Constructor */
  public OverlayView(Activity activity) {
    super(activity);

    // setLayerType exists only from API 11, so it is called by reflection. Any failure is ignored
    // and the view keeps its default layer type.
    if (AppContext.sdkVersion >= 11) {
      try {
        // Depending on SDK version, this call may raise an exception
        View.class.getMethod("setLayerType", int.class, Paint.class).invoke(this, View.LAYER_TYPE_SOFTWARE, null);
      } catch (Exception e){
      }
    }

    // The first bitmap is sized to the whole display. onSizeChanged replaces it with one matching
    // the view once the engine is running.
    bitmap = Bitmap.createBitmap(
      activity.getWindowManager().getDefaultDisplay().getWidth(),
      activity.getWindowManager().getDefaultDisplay().getHeight(),
      Bitmap.Config.ARGB_8888
    );
    AppContext.canvas = new Canvas(bitmap);
    this.paint = new Paint();
  }

  /**
   * Overlay placement across widgets
   * Checks what widgets are above the overlay, and make it visible only if needed 
   */
  public void updateVisibility() {

    RelativeLayout mainLayout = (RelativeLayout) AppContext.engineHost.activity.findViewById(R.id.mainLayout);
    AppContext.overlayVisible = true;

    boolean aboveThis = false;
    // Only children after this view in child order, which are drawn above it, are checked. The
    // first visible one whose bounds fully contain the overlay hides it.
    for (int i = 0; i < mainLayout.getChildCount(); i++) {
      View view = mainLayout.getChildAt(i);

      if (aboveThis) {
        if (view.getVisibility() == VISIBLE) {
          if (view.getLeft() <= getLeft() && view.getRight() >= getRight() && view.getTop() <= getTop() && view.getBottom() >= getBottom()) {
            AppContext.overlayVisible = false;
            break;
          }
        }
      }

      if (view == this) {
        aboveThis = true;
      }
    }

    if (AppContext.overlayVisible) {
      setVisibility(View.VISIBLE);
    } else {
      setVisibility(View.INVISIBLE);
      // An invisible view gets no onDraw, so a thread waiting for a draw is woken here with
      // frameReady false.
      synchronized (AppContext.lock) {
        if (AppContext.awaitingFrame) {
          AppContext.frameReady = false;
          AppContext.lock.notify();
        }
      }
    }
  }

  private static int lastRight = -1;
  private static int lastBottom = -1;

  /**
   * Send resize query when the bottom of the overlay layer changes while
   * its right edge stays the same
   * @param clientRect The client area of the content view
   * @param visibleRect The visible display frame of the window
   */
  protected void notifyBoundsChanged(final Rect clientRect, final Rect visibleRect) {
    final int bottom = visibleRect.bottom;

    // A new right edge only records the new right and bottom. A resize is sent only when the right
    // edge is unchanged and the bottom moved. For example, client (0,0,320,400) and visible
    // (0,0,320,480) with lastRight 320 give resize(320, 480).
    if (visibleRect.right != lastRight) {
      lastRight = visibleRect.right;
      lastBottom = bottom;
    } else {

      if (lastBottom != bottom) {
        lastBottom = bottom;

        int width = lastRight;
        int height = lastBottom - clientRect.top;

        if (visibleRect.bottom != clientRect.bottom) { 
          width = clientRect.right - clientRect.left;
        }
        AppContext.engineHost.setScreenSize(width, height);
      }
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {
    // The lock is held while drawing so that onSizeChanged cannot recycle or swap the bitmap
    // mid-draw.
    bitmapLock.lock();
    if (bitmap != null) {
      canvas.drawBitmap(bitmap, 0, 0, this.paint);
    }
    bitmapLock.unlock();

    // If a thread is waiting for this draw, it is woken and the flag is cleared. Otherwise
    // drawPending records that a draw already happened.
    synchronized (AppContext.lock) {
      if (AppContext.awaitingFrame) {
        AppContext.frameReady = false;
        AppContext.awaitingFrame = false;
        AppContext.lock.notify();
      } else {
        AppContext.drawPending = true;
      }
    }

    super.onDraw(canvas);
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    if (AppContext.engineHost != null && !AppContext.engineHost.isActivityFinishing()) {
      // An engineHandle of 0 means the engine is not started. The first size decides the
      // orientation, which is set only once, and starts the engine after layout.
      if (AppContext.engineHost.engineHandle == 0) {

        // First call to onSizeChanged() => Engine must be started after computing the layout
        if (AppContext.portrait == null) {
          AppContext.portrait = h >= w;
        }
        AppContext.engineHost.setScreenSize(w, h);
        AppContext.engineHost.startEngineThread();

      } else {

        // Engine is running
        // Reset the canvas
        AppContext.engineHost.setScreenSize(w, h);
        AppContext.engineHost.pushScreenLayout();

        // The old bitmap is recycled and replaced under the same lock that onDraw takes, so onDraw
        // never sees a recycled bitmap.
        bitmapLock.lock();
        if (bitmap != null) {
          bitmap.recycle();
        }

        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        AppContext.canvas = new Canvas(bitmap);
        bitmapLock.unlock();
      }
    }

    super.onSizeChanged(w, h, oldw, oldh);
  }

  @Override
  public boolean onTouchEvent(final MotionEvent event) {
    return AppContext.engineHost.handleTouch(event);
  }

  private Paint paint;

}
