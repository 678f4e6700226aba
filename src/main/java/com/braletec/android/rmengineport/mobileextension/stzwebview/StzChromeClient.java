package com.braletec.android.rmengineport.mobileextension.stzwebview;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.braletec.android.richmedia.AppContext;
import com.braletec.android.rmengineport.permissions.PermissionRequester;
import com.braletec.android.rmengineport.permissions.PermissionResultCallback;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class StzChromeClient extends WebChromeClient {
	/**
	 * Static, so only one web permission request can wait at a time across every instance; a
	 * second request that arrives before the answer replaces the first. The callback nulls it
	 * after answering, so a repeated answer does nothing.
	 */
	private static PermissionRequest pendingPermissionRequest = null;
	/**
	 * Web resource names that the next grant hands back; rebuilt on each request and holding only
	 * audio and/or video capture entries.
	 */
	private static String [] grantedResources = null;
	/**
	 * Android permissions asked for audio-only, video-only, and audio-plus-video web requests, in
	 * that order of the three arrays.
	 */
	private static final String [] audioPermissions = { android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.MODIFY_AUDIO_SETTINGS };
	private static final String [] cameraPermissions = { android.Manifest.permission.CAMERA };
	private static final String [] audioCameraPermissions = { android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.MODIFY_AUDIO_SETTINGS, android.Manifest.permission.CAMERA };
	private String userAgentVersion = "";
	
	public StzChromeClient(Context context) {
		String userAgent = WebSettings.getDefaultUserAgent(context);
		int chrome = userAgent.indexOf(" Chrome/");
		if (-1 != chrome) {
			int space = userAgent.indexOf(" ", chrome + 1);
			if (-1 != space) {
				userAgentVersion = userAgent.substring(chrome + 8, space);
			}
		}
	}

	/**
	 * Returns an unshown builder; the caller must call show(). Every way out of the dialog settles
	 * result: OK confirms, Cancel (only when withCancel) and back-key dismissal cancel. textInput
	 * swaps the plain message for the framework's own prompt layout, with value pre-filled.
	 */
	private AlertDialog.Builder buildJsDialog(WebView view, boolean withCancel, boolean textInput, String dialogUrl, String message, String value, final JsResult result) {
    	EditText editTextView = null;
    	String dialogTitle = resolveDialogTitle(view.getContext(), dialogUrl);
    	AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
    	builder.setTitle(dialogTitle);
    	// Covers dismissal without a button, such as the back key, which would otherwise leave
    	// result unanswered.
    	builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
    		@Override
    		public void onCancel(DialogInterface dialog) {
    			result.cancel();
    		}            		
    	});
    	
    	if (!textInput) {
	        builder.setMessage(message);
    	} else {
    		// Framework layout and view ids are found by name at runtime; if one is missing the
    		// lookup yields 0 and inflating or casting throws, which the calling callback catches
    		// before falling back to the stock dialog.
    		int textLayout = Resources.getSystem().getIdentifier("js_prompt", "layout", "android");
    		View promptView = LayoutInflater.from(view.getContext()).inflate(textLayout, null);
    		editTextView = (EditText) promptView.findViewById(Resources.getSystem().getIdentifier("value", "id", "android"));
    		editTextView.setText(value);
            TextView textView = (TextView) promptView.findViewById(Resources.getSystem().getIdentifier("message", "id", "android"));
            textView.setText(message);            
            builder.setView(promptView);                	
    	}
            	
    	// Final copy so the OK listener can read it; it stays null for alert and confirm dialogs.
    	final EditText txtResult = editTextView;
    	builder.setPositiveButton(android.R.string.ok,
    			new DialogInterface.OnClickListener() {
    				@Override
    				public void onClick(DialogInterface dialog, int which) {
    					// Only a prompt dialog has both a text field and a JsPromptResult, so only
    					// it confirms with the typed text.
    					if ((null != txtResult) && (result instanceof JsPromptResult)) {
    						((JsPromptResult) result).confirm(txtResult.getText().toString());
    					} else {
    						result.confirm();
    					}
    				}
    			});
    	if (withCancel) {
	    	builder.setNegativeButton(
	    			android.R.string.cancel,
	    			new DialogInterface.OnClickListener() {
	    				@Override
	    				public void onClick(DialogInterface dialog, int which) {
	    					result.cancel();
	    					}
	    			});
    	}    	
    	
		return builder;
	}

	private String resolveDialogTitle(Context context, String url) {
		String title;
		if (URLUtil.isDataUrl(url)) {
			title = context.getString(Resources.getSystem().getIdentifier("js_dialog_title_default", "string", "android"));
        } else {
    		try {
                URL parsedUrl = new URL(url);
                title = context.getString(Resources.getSystem().getIdentifier("js_dialog_title", "string", "android"),
                        parsedUrl.getProtocol() + "://" +  parsedUrl.getHost());
            } catch (MalformedURLException e) {
            	title = url;
            }	
        }
		return title;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
    	boolean handled = false;
    	    	
    	// Any Throwable while building or showing the dialog leaves handled false, so the stock
    	// handling still answers result.
    	if (userAgentVersion.equals("40.0.0.0")) {
    		try {
				buildJsDialog(view, false, false, url, message, null, result).show();
				handled = true;
			} catch (Throwable e) {
				e.printStackTrace();
			}        		
    	}
    	
    	if (!handled) {
    		handled = super.onJsAlert(view, url, message, result);
    	}
    	return handled;
    }
    
    @Override
    public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
    	boolean handled = false;
    	
    	if (userAgentVersion.equals("40.0.0.0")) {
    		try {
				// Same as alert, but with a Cancel button so the page's confirm can receive false.
				buildJsDialog(view, true, false, url, message, null, result).show();
				handled = true;
			} catch (Throwable e) {
				e.printStackTrace();
			}        		
    	}
    	
    	if (!handled) {
    		handled = super.onJsConfirm(view, url, message, result);
    	}
    	return handled;
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String value, final JsPromptResult result) {
    	boolean handled = false;
    	    		
    	if (userAgentVersion.equals("40.0.0.0")) {
    		try {
				// Prompt variant: the text field starts with value, and OK returns its current
				// text through JsPromptResult.
				buildJsDialog(view, false, true, url, message, value, result).show();
				handled = true;
			} catch (Throwable e) {
				e.printStackTrace();
			}        		
    	}
    	
    	if (!handled) {
    		handled = super.onJsPrompt(view, url, message, value, result);
    	}
    	return handled;
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
    	// Only audio and video capture are recognised; any other resource in the request is
    	// neither listed nor granted.
    	List<String> list = new ArrayList<String>();
    	String [] resources = request.getResources();
    	boolean hasAudio = false;
    	boolean hasVideo = false;
    	    	
    	// Stops early once both kinds are seen. For example, resources {VIDEO, AUDIO} give list
    	// [VIDEO, AUDIO] and an ask for audioCameraPermissions.
    	for (int i = 0, n = resources.length; i < n; ++i) {
    		switch(resources[i]) {
	    		case PermissionRequest.RESOURCE_AUDIO_CAPTURE: {
	    			// Stored only when a capture resource is present, so a request with neither
	    			// leaves the pending field untouched and is denied at the end.
	    			pendingPermissionRequest = request;
	    			list.add(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
	    			hasAudio = true;
	    			break;
	    		}
	    		case PermissionRequest.RESOURCE_VIDEO_CAPTURE: {
	    			pendingPermissionRequest = request;
	    			list.add(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
	    			hasVideo = true;
	    			break;
	    		}
	    	}
    		
    		if (hasAudio && hasVideo) {
    			break;
    		}
    	}
		grantedResources = list.toArray(new String[list.size()]);
				
		// Reads the static fields when the answer arrives rather than capturing this request, so
		// it answers whichever request is pending at that moment.
		PermissionResultCallback prc = new PermissionResultCallback() {
			@Override
			public void onPermissionResult(boolean granted, boolean didCallConnection) {
				if (null != pendingPermissionRequest) {
					if (granted) {
						pendingPermissionRequest.grant(grantedResources);
					} else {
						pendingPermissionRequest.deny();
					}
					pendingPermissionRequest =  null;
				}				
			}
		};

		// AppContext.engineHost.activity must implement PermissionRequester; otherwise the cast
		// throws.
		if (hasAudio && hasVideo) {
			((PermissionRequester) AppContext.engineHost.activity).requestPermissions2(prc, audioCameraPermissions);
		} else if (hasAudio) {
			((PermissionRequester) AppContext.engineHost.activity).requestPermissions2(prc, audioPermissions);
		} else if (hasVideo) {
			((PermissionRequester) AppContext.engineHost.activity).requestPermissions2(prc, cameraPermissions);
		} else {
			request.deny();
		}
    }
}
