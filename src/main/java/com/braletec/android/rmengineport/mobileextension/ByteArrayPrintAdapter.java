/*
 * Hands a byte buffer to the Android print framework. Layout reports one document with no page
 * count, and write copies the first length bytes of the buffer to the file descriptor the
 * framework supplies.
 */
package com.braletec.android.rmengineport.mobileextension;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Provide byte array printing option
 */
public class ByteArrayPrintAdapter extends PrintDocumentAdapter {
	private byte[] data = null;
	/**
	 * Number of leading bytes of data that onWrite sends. If it is larger than data.length, write
	 * throws and the failure goes to onWriteFailed.
	 */
	private int length = 0;
	private String documentName = "";

	public ByteArrayPrintAdapter(byte[] data, int length, String documentName) {
		this.data = data;
		this.length = length;
		this.documentName = documentName;
	}

	@Override
	public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
		if (cancellationSignal.isCanceled()) {
			callback.onLayoutCancelled();
		} else {
			PrintDocumentInfo info = new PrintDocumentInfo.Builder(documentName)
			.setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
			.build();
			// Passing true reports the layout as changed, so the framework asks for new content.
			callback.onLayoutFinished(info, true);
		}
	}

	@Override
	public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback) {
		OutputStream output = new FileOutputStream(destination.getFileDescriptor());
		try {
			output.write(data, 0, length);
			// The requested pages are ignored. The whole buffer is written and reported as all
			// pages.
			callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
		} catch (Exception e){
			e.printStackTrace();
			callback.onWriteFailed(e.toString());
		} finally {
			try {
				// Closing in finally releases the descriptor stream after both success and
				// failure.
				output.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
