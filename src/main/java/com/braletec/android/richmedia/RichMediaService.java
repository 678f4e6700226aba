/*
 * Hosts the engine in a background service. Each start builds a screen-sized drawing canvas, marks
 * the host as not suspended, initializes RichMedia and starts an EngineHost thread. Destruction
 * releases that engine's wake lock and then its resources.
 */
package com.braletec.android.richmedia;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.view.WindowManager;

public class RichMediaService extends Service {
	EngineHost engine;
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	@Override
	public void onDestroy() {
		
		engine.releaseWakeLock();
		
		engine.releaseResources();
		
		super.onDestroy();
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		
		RichMedia.isAutoRotateOff(this);
		
		WindowManager wm = ((WindowManager)getSystemService(WINDOW_SERVICE));
        // The default display size is used for both the canvas and the engine.
        int nScreenWidth = wm.getDefaultDisplay().getWidth();
        int nScreenHeight = wm.getDefaultDisplay().getHeight();
        
		// create the drawing canvas
		AppContext.canvas = new Canvas(Bitmap.createBitmap(nScreenWidth, nScreenHeight, Bitmap.Config.ARGB_8888));
		
		AppContext.hostSuspended = false;
		
		RichMedia.initialize(this);
		
		engine = new EngineHost(this, intent, nScreenWidth, nScreenHeight, true);

		engine.startEngineThread();
	}
}
