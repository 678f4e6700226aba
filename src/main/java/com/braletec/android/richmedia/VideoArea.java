package com.braletec.android.richmedia;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

import com.braletec.android.rmengineport.avengine.AndroidVideoPlayer;
import com.braletec.android.rmengineport.avengine.CameraAVEngine;
import com.braletec.shared.ScriptExposed;

import java.nio.IntBuffer;

/**
 * A SurfaceView that displays engine video output
 */
@ScriptExposed
public class VideoArea extends SurfaceView implements Handler.Callback {

	
	/**
	 * All state is static, so there is one video area per process. Constructing a new view
	 * replaces the context, activity, handler and surface callback.
	 */
	public static Context appContext = null;	// app Context
	public static Activity activity = null;		// can be null
	
	/**
	 * 0 means no source is active. Type 1 frames are drawn by this class through frameBitmap;
	 * types 2 and 3 fill the surface themselves.
	 */
	private static byte sourceType = 0;
	private static boolean sizeKnown = false;	// indicate if size of video source is known 
	private static int frameWidth = 0;			// width and height of video source
	private static int frameHeight = 0;
	private static int frameSide = 0;			// frame insertion dimension (larger side of the frame)
	// video display area
	private static int topOffset = Integer.MIN_VALUE;
	/**
	 * The MIN_VALUE offsets and the 1x1 size are the defaults that onVideoOutputStop restores.
	 */
	private static int leftOffset = Integer.MIN_VALUE;
	private static int displayWidth = 1;
	private static int displayHeight = 1;
	private static int overflowHeight = 0;      // positive if scaled display is clipped vertically
	private static int overflowWidth  = 0;      // positive if scaled display is clipped horizontally
	// frame rotation
	private static int rotation = 0;			// display rotation (in multiple of 90 deg)
	public static int displayMode = 1;
	private static Bitmap frameBitmap = null;	// Bitmap for image display (allocated after media information received)
	private static int bitmapRotation = 0;		// current rotation of the frame bitmap, updated followed frame blit
	private static boolean transposed = false;  // true if width and height are inverted
	private static Matrix frameMatrix = new Matrix();
	
	private static Paint paint = new Paint();
    public static Handler messageHandler;
	private static SurfaceListener surfaceCallback;
	
    
	public VideoArea(Context context) {
		super(context);
		appContext = context;
		if (context instanceof Activity)
			activity = (Activity)context;
		messageHandler = new Handler(Looper.getMainLooper(), this);

		surfaceCallback = new SurfaceListener();
        getHolder().addCallback(surfaceCallback);

        paint.setFilterBitmap(true);
	}

	// draw the frame in the screen surface
	private static void drawFrame() {
		// Only the top-left frameSide square is locked, which covers the bitmap in either
		// orientation. The matrix is applied only while the bitmap still has its old rotation.
		Rect surfaceRect = new Rect(0,0,frameSide,frameSide);
		Canvas canvas = AppContext.surfaceHolder.lockCanvas(surfaceRect);
		if (canvas != null) {
			if (rotation != bitmapRotation)
				canvas.setMatrix(frameMatrix);
	        canvas.drawBitmap(frameBitmap, 0f, 0f, paint);

			AppContext.surfaceHolder.unlockCanvasAndPost(canvas);
		}
	}
	
	@ScriptExposed
	/* finalize video screen initialization */
	public static boolean finalizeVideoArea(byte type) {
		// Only one source at a time: onVideoOutputStop must reset sourceType before another type
		// can be finalized.
		if (VideoArea.sourceType != 0)
			return false;
		
		if (type == 1) {
			sourceType = type;
			AppContext.surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_NORMAL);
			AppContext.surfaceHolder.setFormat(PixelFormat.RGBA_8888);
			return true;
		} else if (type == 2 || type == 3) {
			sourceType = type;
			AppContext.surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			AppContext.surfaceHolder.setFormat(PixelFormat.TRANSLUCENT);
			return true;
		}
		
		return false;
	}

	@ScriptExposed
	public static int getTruePixelFormat() {
		return 0;
	}

	/* query the video source for frame size information
	 * @return true if video frame size is known
	 */

	public native static int[] getDSAVideoFrameSize(int engineHandle);
	/**
	 * Only type 1 allocates a bitmap; types 2 and 3 only record the size. For example, a 640x480
	 * frame with a non-zero rotation gets a 480x640 bitmap, and frameSide is 640.
	 */
	private static boolean getVideoFrameSize() {
		
		if (sourceType == 1) {
    		int[] frameSize = getDSAVideoFrameSize(AppContext.engineHost.engineHandle);
    		
        	if (frameSize != null) {
	        	frameWidth = frameSize[0];
	        	frameHeight = frameSize[1];
	        	frameSide = frameHeight < frameWidth ? frameWidth : frameHeight;
	        	sizeKnown = true;
	        	// create Bitmap for frame insertion
	            if (0 == rotation % 2)
	            	frameBitmap = Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.ARGB_8888);
	            else // invert dimensions, rotate before inserting frame  
	            	frameBitmap = Bitmap.createBitmap(frameHeight, frameWidth, Bitmap.Config.ARGB_8888);
	            frameBitmap.eraseColor(Color.BLACK);
	            bitmapRotation = rotation;
        	}
    	}
    	else if (sourceType == 2) {
    		int[] frameSize = AndroidVideoPlayer.getVideoSize();
    		
    		if (frameSize != null) {
	        	frameWidth  = frameSize[0];
	        	frameHeight = frameSize[1];
	        	frameSide = frameHeight < frameWidth ? frameWidth : frameHeight;
	        	sizeKnown = true;
    		}
    	}
    	else if (sourceType == 3) {
    		int[] frameSize = CameraAVEngine.getVideoFrameSize();

    		if (frameSize != null) {
	        	frameWidth  = frameSize[0];
	        	frameHeight = frameSize[1];
	        	frameSide = frameHeight < frameWidth ? frameWidth : frameHeight;
	        	sizeKnown = true;
    		}
    	}

    	return sizeKnown;
	}
	

    // update frame rotation and surface size
	@ScriptExposed
    public static synchronized void onVideoDisplayUpdate(byte type,int dspTop,int dspLeft,int dspWidth,int dspHeight,int rot,int uR,int uB) {
		
		if (type != sourceType)
			return;
		
		// Updates are dropped until the frame size is known, and the size query is retried on each
		// update.
		if (false == sizeKnown && !getVideoFrameSize()) {
			return;
		}

		rotation = rot;
		
        if (frameBitmap != null) {
    		// display size and position will be updated from handleMessage()
    		transposed = false;
        	// For example, with a 640x480 bitmap, bitmapRotation 0 and rot 1: translating by
        	// (-320,-240) and rotating -90° gives a box spanning x -240..240 and y -320..320.
        	// Translating by (240,320) then places it at 0..480 x 0..640.
        	if (rot != bitmapRotation) {
        		// position: put frame center at origin, rotate, put frame center at display side (half display size)
        		int width = frameBitmap.getWidth();
        		int height = frameBitmap.getHeight();
        		frameMatrix.reset();
				frameMatrix.postTranslate(-width/2, -height/2);
        		frameMatrix.postRotate(90*bitmapRotation - 90*rot);
        		// Width and height swap when exactly one of the rotations is a quarter or three
        		// quarter turn; a half turn keeps them.
        		if ((bitmapRotation + rot) % 2 != 0) {	// width an height have been inverted between origin and rotated frame
        			transposed = true;
        			frameMatrix.postTranslate(height/2, width/2);
        		} else
        			frameMatrix.postTranslate(width/2, height/2);
        	}
        	drawFrame(); // immediately draw frame
        }

    	topOffset  = dspTop;
    	leftOffset = dspLeft;
		// For example, screenHeight 800, dspTop 600 and dspHeight 300 give displayHeight 200 and
		// overflowHeight 100.
		if ((dspTop + dspHeight) > EngineHost.screenHeight) {	// prevent video display from exceeding screen height
			displayHeight = EngineHost.screenHeight - dspTop;
			overflowHeight = dspHeight - displayHeight;
		} else {
			displayHeight = dspHeight;
			overflowHeight = 0;
		}
		if ((dspLeft + dspWidth) > EngineHost.screenWidth) {
			displayWidth = EngineHost.screenWidth - dspLeft;
			overflowWidth = dspWidth - displayWidth;
		} else {
			displayWidth  = dspWidth;
			overflowWidth = 0;
		}
    	// Layout has to run on the main thread, and messageHandler posts to the main looper.
    	messageHandler.sendEmptyMessage(0);	// handleMessage() will call layoutSurface() 	
    }

    
	@ScriptExposed
	public static synchronized void onVideoFrameUpdate(byte type, int[] frame) {
		
		if (type != sourceType)
			return;
		
		if (false == sizeKnown)
			return;
		
		// After a swapping rotation, the bitmap is reallocated for the new rotation before the
		// next frame is copied in.
		if (transposed) {
            if (0 == rotation % 2)
            	frameBitmap = Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.ARGB_8888);
            else // invert dimensions, rotate before inserting frame  
            	frameBitmap = Bitmap.createBitmap(frameHeight, frameWidth, Bitmap.Config.ARGB_8888);
    		transposed = false;
		}
		// From here on, frames are expected in the current rotation's layout, so drawFrame no
		// longer applies the matrix. frame must hold at least as many pixels as the bitmap.
		bitmapRotation = rotation;
        
        IntBuffer pixels = IntBuffer.wrap(frame);
        frameBitmap.copyPixelsFromBuffer(pixels);

		drawFrame();
    }
	

    @ScriptExposed
	public static synchronized void onVideoOutputStop(byte type) {
		if (type != sourceType)
			return;

    	// This puts back the same values the fields start with, so finalizeVideoArea can accept a
    	// new source.
    	sourceType = 0;
    	rotation = 0;
    	bitmapRotation = 0;
        // release Bitmap memory
    	frameMatrix.reset();
        frameBitmap = null;
		// invalidate video information flag and data 
		sizeKnown = false;
		frameWidth = 0;
		frameHeight = 0;
		frameSide = 0;
		// restore default size and position
		topOffset = Integer.MIN_VALUE;
		leftOffset = Integer.MIN_VALUE;
		transposed = false;
		displayWidth = 1;
		displayHeight = 1;
		overflowHeight = 0;
		overflowWidth = 0;
		messageHandler.sendEmptyMessage(0);
	}

	/**
	 * Positions the view over the display area. The part clipped off the screen is removed from
	 * the surface buffer, so the visible part keeps the frame's scale.
	 */
	public void layoutSurface() {
		if (false == sizeKnown)
			return;
		
    	RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(displayWidth, displayHeight);
        layoutParams .leftMargin = leftOffset;
        layoutParams .topMargin = topOffset;
        this.setLayoutParams(layoutParams );
        
        if (null != AppContext.surfaceHolder) {
            int newFrameWidth;
            int newFrameHeight;
        	if (rotation % 2 == 0) {
        		newFrameWidth = frameWidth;
        		newFrameHeight = frameHeight;
        	} else {
        		newFrameWidth = frameHeight;
        		newFrameHeight = frameWidth;
        	}
        	// For example, frame width 640, displayWidth 300 and overflowWidth 100 give
        	// 640*300/400 = 480.
        	if (overflowWidth != 0) {
        		newFrameWidth = newFrameWidth * displayWidth / (displayWidth + overflowWidth);
        	}
        	if (overflowHeight != 0) {
        		newFrameHeight = newFrameHeight * displayHeight / (displayHeight + overflowHeight);
        	}
    		AppContext.surfaceHolder.setFixedSize(newFrameWidth, newFrameHeight);
        }
	}
    
	@Override
	public boolean handleMessage(Message msg) {
		// Message 0 is the only one handled; it is sent after display updates and stops.
		switch(msg.what) {
			case 0:
				layoutSurface();
				break;

			default:
				return false;
		}
		return true;
	}

	/**
	 * Redraws the last frame when the surface is created or resized, so it does not stay blank.
	 */
	private static class SurfaceListener implements SurfaceHolder.Callback {

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			synchronized (VideoArea.class) {
				if (VideoArea.frameBitmap != null) {
					drawFrame();
				}
			}
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			synchronized (VideoArea.class) {
				if (VideoArea.frameBitmap != null) {
					drawFrame();
				}
			}
		}
		
		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
		}
	}

}
