/*
 * Shows a single native EditText over the engine view so script code can take text input. Setters
 * store position, size, colours, font, alignment and input type in static fields. Those that
 * affect a shown editor post a message to a Handler on the main looper, which creates, moves,
 * recolours or removes the view there. construct must run first, because it creates that Handler
 * and the outer instance the inner editor class needs. Typed text goes out through onEvent: CHANGE
 * on every text change, and EXIT with the final text when Enter or a D-pad key ends editing.
 */
package com.braletec.android.rmengineport.mobileextension;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.braletec.android.richmedia.AppContext;
import com.braletec.android.rmengineport.graphics.FontCache;
import com.braletec.shared.ScriptExposed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

@ScriptExposed
public class TextInput {
    private static Handler handler                   = null;

    static int width;
    static int height;
    static int leftOffset;
    static int topOffset;
    static String text;
    static int fontId;
    static int backgroundColor;
    static int textColor;
    static int eventId;
    static int gravity;
    static int inputType;
    /**
     * Set and cleared on the main thread by the Handler; non-null means an editor is on the
     * layout.
     */
    static InputEditText editor                      = null;
    /**
     * Outer instance needed to create the non-static InputEditText.
     */
    static TextInput instance;
    
    private class InputEditText extends EditText {
    	public InputEditText(Context context) {
    		super(context);
    	}
        	
    	@Override
        protected void onFocusChanged(boolean focus, int detection, Rect rect) {
            super.onFocusChanged(focus, detection, rect);

            InputMethodManager inputMethodManager = (InputMethodManager)AppContext.engineHost.context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (focus) {
            	// Forcing the soft keyboard on focus makes it appear as soon as ACTION_START
            	// requests focus.
            	inputMethodManager.showSoftInput(InputEditText.this, InputMethodManager.SHOW_FORCED);
            } else { 
            	inputMethodManager.hideSoftInputFromWindow(getWindowToken(), 0);
            }
        }

    	@Override
	    public boolean onKeyDown(int keyCode, KeyEvent event) {
		    boolean result;
		    // In multi-line mode Enter inserts a newline; otherwise Enter and D-pad up, down or
		    // center report EXIT with the current text and remove the editor.
		    if (KeyEvent.KEYCODE_ENTER == keyCode && TextInputType.TEXT_MULTI_LINE == inputType) {
		    	result = super.onKeyDown(keyCode, event);
		    } else if (KeyEvent.KEYCODE_ENTER == keyCode || KeyEvent.KEYCODE_DPAD_UP == keyCode || KeyEvent.KEYCODE_DPAD_DOWN == keyCode || KeyEvent.KEYCODE_DPAD_CENTER == keyCode) {
		    	if (editor != null) {
		        	String text = editor.getText().toString();
		        	onEvent(eventId, TextInputEventType.EXIT, text);
		    	}
		        stop();
		        result = true;
		    } else {
			    result = super.onKeyDown(keyCode, event);
		    }

		    return result;
	    }

    	@Override
    	protected void onTextChanged(CharSequence text, int start, int before, int count) {
    	    // Also fires for the setText in ACTION_START, so the initial text is reported as a
    	    // CHANGE.
    	    onEvent(eventId, TextInputEventType.CHANGE, text.toString());
    	}
    }

	@ScriptExposed
    static boolean construct(final int eventId) {
    	instance = new TextInput();
    	TextInput.eventId = eventId;
    		
        TextInput.handler = new Handler(Looper.getMainLooper(), 
        		new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					boolean result = false;
					switch (msg.what) {
					case EditorAction.ACTION_START: {
						 // Runs on the main thread and builds a new editor from the current static
						 // settings, so setters called before start take effect here.
						 result = true;
						 TextInput.editor = instance.new InputEditText(AppContext.engineHost.context);

						int realInputType;
						switch (TextInput.inputType) {
						case TextInputType.TEXT_SINGLE_LINE:
							realInputType = InputType.TYPE_CLASS_TEXT;
							break;
						case TextInputType.TEXT_MULTI_LINE:
							realInputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
							break;
						case TextInputType.URL:
							realInputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
							break;
						case TextInputType.NUMBER:
							realInputType = InputType.TYPE_CLASS_NUMBER;
							break;
						case TextInputType.PHONE_NUMBER:
							realInputType = InputType.TYPE_CLASS_PHONE;
							break;
						case TextInputType.PASSWORD:
							realInputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
							break;
						case TextInputType.EMAIL:
							realInputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
							break;
						case TextInputType.NUMBER_PASSWORD:
							// The password transformation is set on the view directly, alongside
							// the numeric password input type.
							TextInput.editor.setTransformationMethod(PasswordTransformationMethod.getInstance());
							realInputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD;
							break;
						default:
							// Unknown input type codes give TYPE_NULL.
							realInputType = InputType.TYPE_NULL;
							break;
						}
						TextInput.editor.setInputType(realInputType);
						TextInput.editor.setBackgroundColor(backgroundColor);
						TextInput.editor.setTextColor(textColor);
						FontCache.FontSpec font = FontCache.getFont(fontId);
						TextInput.editor.setTypeface(font.typeface);
						// Needs TextInput.editor already assigned, since applyTextSize works on
						// that field.
						applyTextSize(font.textSize);
						TextInput.editor.setGravity(gravity);
						TextInput.editor.setText(text);
						TextInput.editor.setPadding(0, 0, 0, 0);
						TextInput.editor.setCursorVisible(true);
	
						RelativeLayout.LayoutParams parameters = new RelativeLayout.LayoutParams(width, height);
						parameters.leftMargin = leftOffset;
						parameters.topMargin = topOffset;
						((RelativeLayout) AppContext.engineHost.activity.findViewById(AppContext.mainLayoutId)).addView(TextInput.editor, parameters);
						TextInput.editor.setVisibility(View.VISIBLE);
						TextInput.editor.requestFocus();
						break;
					}
					
					case EditorAction.ACTION_STOP:
						// With no editor shown, the message does nothing, so repeated stops are
						// harmless.
						if (TextInput.editor != null) {
							((RelativeLayout) AppContext.engineHost.activity.findViewById(AppContext.mainLayoutId)).removeView(TextInput.editor);
				        	TextInput.editor.setVisibility(View.INVISIBLE);
				        	TextInput.editor = null;
						}
				        result = true;
						break;
						
					// Shared by setPosition and setSize; the layout params are rebuilt from all
					// four stored values.
					case EditorAction.ACTION_CHANGE_POSITION:
						if (TextInput.editor != null) {
							RelativeLayout.LayoutParams parameters = new RelativeLayout.LayoutParams(width, height);
							parameters.leftMargin = leftOffset;
							parameters.topMargin = topOffset;
							TextInput.editor.setLayoutParams(parameters);
						}
						result = true;						
						break;
						
					case EditorAction.ACTION_CHANGE_BACKGROUND_COLOR:
		            	if (TextInput.editor != null) {
		            		TextInput.editor.setBackgroundColor(backgroundColor);
		            	}
		                result = true;
						break;
						
					case EditorAction.ACTION_CHANGE_TEXT_COLOR:
		            	if (TextInput.editor != null) {
		            		TextInput.editor.setTextColor(textColor);
		            	}
		                result = true;
						break;
					}
					
					return result;
				} 
        	}
        );

        return true;
    }

    @ScriptExposed
    static boolean setBackgroundColor(int color) {
    	TextInput.backgroundColor = color;
        if (TextInput.editor != null) {
        	Message message = Message.obtain(TextInput.handler, EditorAction.ACTION_CHANGE_BACKGROUND_COLOR);
        	TextInput.handler.sendMessage(message);        
        }    	
        return true;
    }

    @ScriptExposed
    static boolean setColor(int color) {
    	TextInput.textColor = color;
        if (TextInput.editor != null) {
        	Message message = Message.obtain(TextInput.handler, EditorAction.ACTION_CHANGE_TEXT_COLOR);
        	TextInput.handler.sendMessage(message);        	
        }
        return true;
    }

    @ScriptExposed
    static boolean setInputType(int inputType) {
    	// Read only when an editor is created, so a change applies from the next start.
    	TextInput.inputType = inputType;
        return true;
    }

    @ScriptExposed
    static boolean setPosition(int left, int top) {
    	// The stored top is one less than requested; e.g. top 100 gives a margin of 99.
    	TextInput.topOffset = top - 1;
    	TextInput.leftOffset = left;
        if (TextInput.editor != null) {
        	Message message = Message.obtain(TextInput.handler, EditorAction.ACTION_CHANGE_POSITION);
        	TextInput.handler.sendMessage(message);        	
        }
        return true;
    }

    @ScriptExposed
    static boolean setSize(int width, int height) {
    	TextInput.width = width;
    	TextInput.height = height;
        if (TextInput.editor != null) {
        	Message message = Message.obtain(TextInput.handler, EditorAction.ACTION_CHANGE_POSITION);
        	TextInput.handler.sendMessage(message);        
        }
        return true;
    }

    @ScriptExposed
    static boolean setTextAlign(int align) {
    	// Horizontal defaults to centered and right wins over left; vertical picks bottom, then
    	// middle, else top. Example: 0x14 gives RIGHT|BOTTOM, and 0 gives CENTER_HORIZONTAL|TOP.
    	TextInput.gravity = Gravity.CENTER_HORIZONTAL;

    	if ((align & TextAlignConstants.HORIZ_RIGHT) != 0) {	
    		TextInput.gravity = Gravity.RIGHT;
    	} else if ((align & TextAlignConstants.HORIZ_LEFT) != 0) {	
    		TextInput.gravity = Gravity.LEFT;
    	}

    	if ((align & TextAlignConstants.VERT_BOTTOM) != 0) {	
    		TextInput.gravity |= Gravity.BOTTOM;
    	} else if ((align & TextAlignConstants.VERT_MIDDLE) != 0) {			
    		TextInput.gravity |= Gravity.CENTER_VERTICAL;
    	} else {			
    		TextInput.gravity |= Gravity.TOP;
    	}

        return true;
    }

    @ScriptExposed
    static boolean setTextFont(int id) {
		// Looked up in FontCache at the next start; a shown editor keeps its font.
		TextInput.fontId = id;
		return true;
	}

	@ScriptExposed
    static boolean start(String text) {
		TextInput.text = text;
		// An editor still shown is removed first, so only the new one stays on the layout.
		stop();
        // Messages on one Handler run in order, so the STOP posted by stop() is handled before
        // this START.
        Message message = Message.obtain(TextInput.handler, EditorAction.ACTION_START);
    	TextInput.handler.sendMessage(message);        	    	
        return true;
    }

    @ScriptExposed
    static void stop() {
        // Posted unconditionally; the Handler ignores it when no editor is shown.
        Message message = Message.obtain(TextInput.handler, EditorAction.ACTION_STOP);
    	TextInput.handler.sendMessage(message);
    }

    @SuppressWarnings("deprecation")
	static void applyTextSize(int textSize) {
    	// Calls setTextSize by reflection: from Donut the two-argument form, with the
    	// DENSITY_DEFAULT field value as the unit, otherwise the one-argument form. Any failure
    	// leaves the default size.
    	try {
    		if (AppContext.sdkVersion >= Build.VERSION_CODES.DONUT) {
    			Method method = InputEditText.class.getMethod("setTextSize", Integer.TYPE, Float.TYPE);
    			Field defaultDensity = TypedValue.class.getField("DENSITY_DEFAULT");
    			method.invoke(editor, defaultDensity.get(TypedValue.class), textSize);
    		} else {
    			Method method = InputEditText.class.getMethod("setTextSize", Float.TYPE);
    			method.invoke(editor, textSize);
    		}
    	} catch (Exception e) {
        	// Ignored
    	}
	}

	/**
	 * Implemented natively; receives CHANGE or EXIT together with the text.
	 */
	public native static void onEvent(int eventId, int eventType, String value);

	/**
	 * Message.what codes handled by the Handler created in construct.
	 */
	private static class EditorAction {
		public static final int ACTION_START = 0;
		public static final int ACTION_STOP = 1;
		public static final int ACTION_CHANGE_POSITION = 2;
		public static final int ACTION_CHANGE_BACKGROUND_COLOR = 3;
		public static final int ACTION_CHANGE_TEXT_COLOR = 4;
	}

	/**
	 * Script-side input type codes, mapped to Android InputType flags in ACTION_START.
	 */
	private static class TextInputType {
		public static final int TEXT_SINGLE_LINE = 0;
		public static final int TEXT_MULTI_LINE = 1;
		public static final int URL = 2;
		public static final int NUMBER = 3;
		public static final int PHONE_NUMBER = 4;
		public static final int PASSWORD = 5;
		public static final int EMAIL = 6;
		public static final int NUMBER_PASSWORD = 7;
	}

	private static class TextInputEventType {
		public static final int CHANGE = 0;
		public static final int EXIT = 1;
	}

	/**
	 * Bit flags tested by setTextAlign.
	 */
	private static class TextAlignConstants {
		public static final int HORIZ_LEFT = 0x2;
		public static final int HORIZ_RIGHT = 0x4;
		public static final int VERT_BOTTOM = 0x10;
		public static final int VERT_MIDDLE = 0x20;
	}
}
