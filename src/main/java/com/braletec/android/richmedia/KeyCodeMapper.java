package com.braletec.android.richmedia;

public class KeyCodeMapper {
	/**
	 * When false, key codes 1 and 2 map to 5 and are reported as not consumed.
	 */
	public static boolean useAlternateCodes = false;

	private static int mapCode(int keyCode) {
		// 5 marks an unmapped key; any code not listed below keeps it.
		int result = 5;
		switch (keyCode) {
		case 1:
			result = useAlternateCodes ? 7 : 5;
			break;
		case 2:
			result = useAlternateCodes ? 8 : 5;
			break;
		case 7:
			result = 48;
			break;
		case 8:
			result = 49;
			break;
		case 9:
			result = 50;
			break;
		case 10:
			result = 51;
			break;
		case 11:
			result = 52;
			break;
		case 12:
			result = 53;
			break;
		case 13:
			result = 54;
			break;
		case 14:
			result = 55;
			break;
		case 15:
			result = 56;
			break;
		case 16:
			result = 57;
			break;
		case 17:
			result = 42;
			break;
		case 18:
			result = 35;
			break;
		case 19:
			result = 0;
			break;
		case 20:
			result = 1;
			break;
		case 21:
			result = 2;
			break;
		case 22:
			result = 3;
			break;
		case 23:
			result = 4;
			break;
		}
		return result;
	}

	/**
	 * Returns false for unmapped keys so the caller can handle them; setKeyState is called only
	 * for mapped codes.
	 */
	public static boolean dispatch(int keyCode,boolean repeat,EngineHost host) {
		boolean consumed = true;
		int intermediate = mapCode(keyCode);
		if (intermediate != 5) {
			host.setKeyState(intermediate, repeat);
		} else {
			consumed = false;
		}
		return consumed;
	}
}
