/*
 * Prints the current call stack by throwing and catching a private exception, optionally carrying
 * a message or objects joined by EZLog.toString.
 */
package tw.com.valnevel.util;

public class Debug {

	static class DebugException extends Exception {
		DebugException(String msg) {
			super(msg);
		}

		DebugException() {
		}
	}

	public static void printStackTrace() {
		try {
			throw new DebugException();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void printStackTrace(String msg) {
		try {
			throw new DebugException(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void printStackTrace(Object... objs) {
		try {
			throw new DebugException(EZLog.toString(objs));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
