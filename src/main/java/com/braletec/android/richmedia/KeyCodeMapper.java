/*
 * Translates Android key codes into engine key numbers and passes presses and releases to an
 * EngineHost. mapCode gives each recognised key its engine value and uses 5 as the result for a
 * key it does not handle. dispatch reads that 5 to decide both whether to forward the key and
 * whether it was consumed.
 */
package com.braletec.android.richmedia;

import android.view.KeyEvent;

public class KeyCodeMapper {
	/**
	 * When false, both soft keys map to 5 and so are neither forwarded nor consumed.
	 */
	public static boolean useAlternateCodes = false;

	private static int mapCode(int keyCode) {
		int result = 5;
		switch (keyCode) {
		case KeyEvent.KEYCODE_SOFT_LEFT:
			result = useAlternateCodes ? 7 : 5;
			break;
		case KeyEvent.KEYCODE_SOFT_RIGHT:
			result = useAlternateCodes ? 8 : 5;
			break;
		case KeyEvent.KEYCODE_0:
			result = 48;
			break;
		case KeyEvent.KEYCODE_1:
			result = 49;
			break;
		case KeyEvent.KEYCODE_2:
			result = 50;
			break;
		case KeyEvent.KEYCODE_3:
			result = 51;
			break;
		case KeyEvent.KEYCODE_4:
			result = 52;
			break;
		case KeyEvent.KEYCODE_5:
			result = 53;
			break;
		case KeyEvent.KEYCODE_6:
			result = 54;
			break;
		case KeyEvent.KEYCODE_7:
			result = 55;
			break;
		case KeyEvent.KEYCODE_8:
			result = 56;
			break;
		case KeyEvent.KEYCODE_9:
			result = 57;
			break;
		case KeyEvent.KEYCODE_STAR:
			result = 42;
			break;
		case KeyEvent.KEYCODE_POUND:
			result = 35;
			break;
		case KeyEvent.KEYCODE_DPAD_UP:
			result = 0;
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			result = 1;
			break;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			result = 2;
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			result = 3;
			break;
		case KeyEvent.KEYCODE_DPAD_CENTER:
			result = 4;
			break;
		}
		return result;
	}

	/**
	 * Example: KEYCODE_DPAD_UP maps to 0, so setKeyState(0, pressed) runs and true is returned. An
	 * unlisted key such as KEYCODE_BACK maps to 5 and returns false without touching host.
	 */
	public static boolean dispatch(int keyCode,boolean pressed,EngineHost host) {
		boolean consumed = true;
		int engineKey = mapCode(keyCode);
		if (engineKey != 5) {
			host.setKeyState(engineKey, pressed);
		} else {
			consumed = false;
		}
		return consumed;
	}
}
