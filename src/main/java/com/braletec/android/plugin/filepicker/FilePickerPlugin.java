/*
 * Lets a web page pick a file through the system content chooser and get its bytes back as Base64
 * inside JSON. onWebCommand stores the JSON options and callback names in fields, installs the
 * static pendingCallback, then asks the host for storage read permission. The permission result
 * launches the picker, and onActivityResult with request code 0x04 passes the chosen Uri to
 * pendingCallback. That callback resolves the name, type and size for each Uri by scheme, reads
 * the whole stream into memory, and reports either a JSON array to the success callback or an
 * error code to the error callback. resetState clears the stored callback names and options after
 * each outcome so that a later command starts a new request.
 */
package com.braletec.android.plugin.filepicker;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;

import com.braletec.android.plugin.PluginBase;
import com.braletec.android.plugin.PluginHost;
import com.braletec.android.plugin.PluginHost.PermissionCallback;
import com.braletec.android.plugin.annotation.PluginInfo;
import com.braletec.shared.io.DrainableByteArrayOutputStream;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@PluginInfo
public class FilePickerPlugin extends PluginBase {

	private PluginHost host;
	
	/**
	 * While non-null, a request is in progress, and onWebCommand treats any further command as
	 * overlapping rather than starting a second picker.
	 */
	String successCallback = null;
	String errorCallback = null;
	String cancelCallback = null;
	String acceptType = "*/*";
	/**
	 * Upper bound in bytes, compared against the size reported for each file before it is read.
	 */
	int maxSize = Integer.MAX_VALUE;
	int callbackId;
	
	/**
	 * Static so that onActivityResult can reach the handler built by the most recent onWebCommand;
	 * each new request replaces it.
	 */
	public static ValueCallback<Uri[]> pendingCallback;

	class FileInfo {
		String name = null;
		String mimeType = null;
		/**
		 * -1 means the size is unknown; such files pass the maxSize check and get a default-sized
		 * buffer.
		 */
		long size = -1;
	}
	
	/**
	 * Returns null for schemes other than content and file, and the handler treats null as a
	 * failed file.
	 */
	private FileInfo resolveFileInfo(Uri uri, ContentResolver cr) {
		FileInfo fi = null;
		if ("content".equalsIgnoreCase(uri.getScheme()))
		    fi = queryContentInfo(uri, cr);
		else if ("file".equalsIgnoreCase(uri.getScheme()))
			fi = queryFileInfo(uri, cr);
		else
			Log.e("UXFMEFP", "FilePicker: unsupported scheme '" + uri.getScheme() + "'");
		return fi;
	}

	/**
	 * The request code 0x04 must match the one checked in onActivityResult. Returns false only
	 * when no activity can handle the intent, which the caller reports as UnsupportedType.
	 */
	private boolean startPicker(String acceptType) {
		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		i.addCategory(Intent.CATEGORY_OPENABLE);
		if (acceptType != null && !acceptType.isEmpty())
			i.setType(acceptType);
		else
			i.setType("*/*");
    	
    	boolean success = false;
    	try {
    		host.getActivity().startActivityForResult(i, 0x04);
    		success = true;
    	} catch (ActivityNotFoundException anf) {
    	}	
    	return success;
	}
	
	private FileInfo queryContentInfo(Uri uri, ContentResolver cr) {
		FileInfo fi = new FileInfo();
		
		Cursor cursor = cr.query(uri, null, null, null, null);
		// With no cursor or no rows, the name stays null and the size stays -1, so the fallback
		// name below applies.
		if (cursor != null && cursor.getCount() != 0) {
			int columnDisplayName = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
			int columnSize = cursor.getColumnIndex(OpenableColumns.SIZE);

			cursor.moveToFirst();
			try {
				fi.name = cursor.getString(columnDisplayName);
				fi.size = cursor.getLong(columnSize);
			} finally {
				cursor.close();
			}
		} else if (cursor != null)
			cursor.close();

		fi.mimeType = cr.getType(uri);

		// Builds a name from the MIME type, e.g. "image/png" gives "file.png"; with an unknown
		// type the name is just "file".
		if (fi.name == null || fi.name.isEmpty()) {
			fi.name = "file";
			String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(fi.mimeType);
			if (extension != null)
				fi.name += "." + extension;
		}
		
		return fi;
	}

	/**
	 * Takes the size from the descriptor's stat and closes the descriptor before returning;
	 * returns null when the file cannot be opened.
	 */
	private FileInfo queryFileInfo(Uri uri, ContentResolver cr) {
		ParcelFileDescriptor file = null;
		FileInfo fi = null;
		try {
			file = cr.openFileDescriptor(uri, "r");
			if (file == null)
				throw new FileNotFoundException();
			fi = new FileInfo();
			fi.size = file.getStatSize();
			fi.name = uri.getLastPathSegment();
			fi.mimeType = cr.getType(uri);
			if (fi.mimeType == null) {
				// Falls back to the URL's extension, lowercased, e.g. "photo.JPG" gives "jpg" and
				// then "image/jpeg"; unmatched extensions become octet-stream.
				String ext = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
				fi.mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
				if (fi.mimeType == null)
					fi.mimeType = "application/octet-stream";
			}
		} catch (FileNotFoundException fnf) {
			Log.e("UXFMEFP", "FilePicker: cannot open file");
		} finally {
			if (file != null) {
				try {
					file.close();
				} catch (IOException ioe) {
				}
			}
		}
		return fi;	
	}
	
	private InputStream openStream(Uri uri, ContentResolver cr) {
		InputStream is = null;
		if ("content".equalsIgnoreCase(uri.getScheme()))
		    is = openContentStream(uri, cr);
		else if ("file".equalsIgnoreCase(uri.getScheme()))
			is = openFileStream(uri, cr);
		else
			Log.e("UXFMEFP", "FilePicker: unsupported scheme '" + uri.getScheme() + "'");				
		return is;
	}
	
	private InputStream openContentStream(Uri uri, ContentResolver cr) {
	    InputStream is = null;
	    try {
	    	is = cr.openInputStream(uri);
	    } catch (FileNotFoundException fnf) {
	    	Log.e("UXFMEFP", "FilePicker: cannot open content uri");
	    }
	    return is;
	}
	
	/**
	 * The descriptor is not closed here, because the AutoCloseInputStream closes it when the
	 * caller closes the stream.
	 */
	private InputStream openFileStream(Uri uri, ContentResolver cr) {
		ParcelFileDescriptor file = null;
		FileInputStream is = null;
		try {
			file = cr.openFileDescriptor(uri, "r");
			if (file == null)
				throw new FileNotFoundException();
			is = new ParcelFileDescriptor.AutoCloseInputStream(file);
		} catch (FileNotFoundException fnf) {
			Log.e("UXFMEFP", "FilePicker: cannot open file");
		}
		return is;
	}
	
	/**
	 * callbackId is left as is; it is overwritten when the next request starts.
	 */
	private void resetState() {
			successCallback = null;
			errorCallback = null;
			cancelCallback = null;
			acceptType = "*/*";
			maxSize = Integer.MAX_VALUE;
	}
	
	@Override
	public void destroy() {
		host = null;
	}

	@Override
	public void onActivityReady(Activity activity) {

	}

	@Override
	public void onPause() {

	}

	@Override
	public void onResume() {

	}

	@Override
	public boolean handleCommand(Context context, Map<String, String> queryParams, int webHandle) {
		return false;
	}

	@Override
	public String getName() {
		return "FILEPICKER";
	}

	@Override
	public boolean isEnabled() {
		return false;
	}

	@Override
	public boolean initialize(PluginHost h) {
		host = h;
		return true;
	}
	

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Only data.getData() is read, so a RESULT_OK without a data Uri produces an empty array
	    // and a success callback with "[]".
	    if (requestCode == 0x04 && pendingCallback != null) {
	        if(resultCode == Activity.RESULT_OK) {
	        	List<Uri> selected = new ArrayList<Uri>();
	        	if (data.getData() != null)
	        		selected.add(data.getData());
	        	
	        	Uri[] results = selected.toArray(new Uri[selected.size()]);
	        	pendingCallback.onReceiveValue(results);
	        } else {
	        	// A null array is how the handler recognises a cancelled pick.
	        	pendingCallback.onReceiveValue(null);
	        }
	    }
	}

	@Override
	public void onWebCommand(final int webHandle, final String cmd,
			final String json) {
		JSONObject options;
		try {
			options = new JSONObject(json);
		} catch (JSONException e) {
			Log.e("UXFMEFP", "Invalid Web Command");
			return;
		}

		// A request is already in flight, so this command only fires its own onError, with no
		// message, under the stored callbackId.
		if (successCallback != null) {
			try {
				// getString throws when onError is absent, and the empty catch then drops the
				// command silently.
				errorCallback = options.getString("onError");
				if (errorCallback != null)
					callback(callbackId, errorCallback, null);
			} catch (Exception e) {
			}
		} else {
			// The web handle is kept so that every later callback for this request reaches the
			// same page.
			callbackId = webHandle;
			acceptType = getStringOrNull(options, "accept");
			errorCallback = getStringOrNull(options, "onError");
			cancelCallback = getStringOrNull(options, "onCancel");
			successCallback = getStringOrNull(options, "onSuccess");
			
			String maxSizeText = getStringOrNull(options, "maxSize");
			if (maxSizeText != null) {
				try {
					maxSize = Integer.parseInt(maxSizeText);
				} catch (NumberFormatException e) {
					Log.w("UXFMEFP", "Invalid maximum size");
				}
			}
			
			pendingCallback = new ValueCallback<Uri[]>() {
				public void handleUris(Uri[] uris) {
					try {
						// host is cleared by destroy; returning here still runs the finally block,
						// which resets the state.
						if (host == null)
							return;
						else if (uris == null) {
							if (cancelCallback != null)
								callback(callbackId, cancelCallback, null);
							return;
						}

						boolean error = false;
						
						JSONArray files = new JSONArray();
						String message = null;
						ContentResolver cr = host.getActivity().getContentResolver();
						for (Uri file : uris) {
							try {
								FileInfo fi = resolveFileInfo(file, cr);
								if (fi == null) {
									throw new Exception();
								} else if (fi.size > maxSize) {
									throw new Exception("FileTooLarge");
								}
								
								InputStream is = openStream(file, cr);
								if (is == null) {
									throw new Exception();
								}

								// Pre-sizes the buffer to the reported length so a full read does
								// not need to grow it.
								DrainableByteArrayOutputStream baos = (fi.size != -1) ? new DrainableByteArrayOutputStream((int)fi.size) : new DrainableByteArrayOutputStream();
								try {
									byte[] buffer = new byte[1024];
									// Copies 1024-byte chunks until read returns -1 at end of
									// stream.
									for(int len = is.read(buffer, 0, buffer.length); len != -1; len = is.read(buffer, 0, buffer.length)) {
										baos.write(buffer, 0, len);
									}
								} finally {
									try {
										is.close();
									} catch (IOException e) {
									}
								}

								try {
									int size = baos.size();
									// drain returns only the written count. NO_WRAP keeps the
									// Base64 text on one line.
									byte[] encoded = Base64.encode(baos.drain(), 0, size, Base64.NO_WRAP);
									String value = new String(encoded, "US-ASCII");
									
									JSONObject json = new JSONObject();
									json.put("name", fi.name);
									json.put("type", fi.mimeType);
									json.put("data", value);
									
									files.put(json);	
								} finally {
									try {
										baos.close();
									} catch (IOException e) {
									}
								}
							} catch (Exception e) {
								error = true;
								e.printStackTrace();
								// Only "FileTooLarge" is forwarded as a message; other failures
								// report null. break stops at the first bad file, so no partial
								// results are sent.
								message = "FileTooLarge".equals(e.getMessage()) ? "FileTooLarge" : null;
								break;
							} catch (OutOfMemoryError e) {
								error = true;
								e.printStackTrace();
								message = "FileTooLarge";
								break;
							} 
						}
						
						// On success the message is the JSON array of objects holding name, type
						// and Base64 data.
						if (!error) {
							if (successCallback != null) {
								message = files.toString();
								callback(callbackId, successCallback, message);
							}
						} else if (errorCallback != null) {
							callback(callbackId, errorCallback, message);
						}
					} finally {
						// Runs on every path, including cancel and host loss, so the busy flag in
						// successCallback is always cleared once the pick completes.
						resetState();
					}
				}

				@Override
				public void onReceiveValue(Uri[] uris) {
					handleUris(uris);
				}
			};

			// When access is granted and the picker starts, the state stays in place until
			// onActivityResult delivers the result; any failure here reports its code and resets
			// at once.
			PermissionCallback pc = new PermissionCallback() {
				@Override
				public void onPermissionResult(boolean allGranted, boolean rationaleAccepted) {
					String errorCode = null;
					if (!allGranted)
						errorCode = "AccessDenied";
					else if (!startPicker(acceptType))
						errorCode = "UnsupportedType";
					if (errorCode != null) {
						if (errorCallback != null)
							callback(callbackId, errorCallback, errorCode);
						resetState();
					}
				}
			};
			host.requestPermissions(pc, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE});
		}
	}
}
