/*
 * Wraps android.util.Log with varargs messages and two switches: a static global_debug and a
 * per-instance debug. Instance loggers tag messages with a class simple name. Their debug, verbose
 * and info output is dropped unless both switches are on, while warn and error always log. The
 * static variants find their tag by walking the current stack to the caller of the named method,
 * which captures a stack trace on every call. Arguments are joined by toString, with bytes and
 * byte arrays rendered through ToolUtils hex helpers.
 */
package tw.com.valnevel.util;

import android.util.Log;

public class EZLog {

	private static final String CLASS_NAME = EZLog.class.getName();
	/**
	 * Each constant is the class name followed by a method name, the same string getClassName
	 * builds from a stack frame, so it marks that method's frame.
	 */
	private static final String LOG_D_NAME = CLASS_NAME + "logDGlobal";
	private static final String LOG_V_NAME = CLASS_NAME + "logVGlobal";
	private static final String LOG_I_NAME = CLASS_NAME + "logIGlobal";
	private static final String LOG_W_NAME = CLASS_NAME + "logWGlobal";
	private static final String LOG_E_NAME = CLASS_NAME + "logEGlobal";

	private static final String D_NAME = CLASS_NAME + "dGlobal";
	private static final String V_NAME = CLASS_NAME + "vGlobal";
	private static final String I_NAME = CLASS_NAME + "iGlobal";
	private static final String W_NAME = CLASS_NAME + "wGlobal";
	private static final String E_NAME = CLASS_NAME + "eGlobal";

	/**
	 * Shared by every instance and every static method; the static logging methods check only this
	 * switch.
	 */
	private static boolean global_debug = true;
	private boolean debug = true;

	private String mTag = "";

	private EZLog(Class<?> c) {
		mTag = c.getSimpleName();
	}

	private EZLog(String simpleName) {
		mTag = simpleName;
	}

	@Deprecated
	public static EZLog newInstance(Class<?> c) {
		return new EZLog(c);
	}

	public static EZLog newInstance(Class<?> c, boolean debug) {
		EZLog o = new EZLog(c);
		o.setDebug(debug);
		return o;
	}

	/**
	 * Tags the logger with the simple name of the class that called newInstance, found on the
	 * stack.
	 */
	public static EZLog newInstance(boolean openLog) {
		EZLog o = new EZLog(getClassName(CLASS_NAME + "newInstance"));
		o.setDebug(openLog);
		return o;
	}

	/**
	 * 開啟或關閉log紀錄
	 * 
	 * @param debug
	 */
	public static void setGlobalDebug(boolean debug) {
		global_debug = debug;
	}

	public String getTag() {
		return mTag;
	}

	/**
	 * 開啟或關閉log紀錄
	 * 
	 * @param debug
	 */
	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	/**
	 * Appends a space after every item, so ("a", 1) gives "a 1 ", no items give an empty string,
	 * and a null item appends "null".
	 */
	public static String toString(Object... objs) {
		StringBuilder sb = new StringBuilder("");
		for (Object obj : objs) {
			if (obj instanceof Byte) {
				sb.append(ToolUtils.byteToHexString((Byte) obj));
			} else if (obj instanceof byte[]) {
				sb.append(ToolUtils.bytesToHexString((byte[]) obj));
			} else {
				sb.append(obj);
			}
			sb.append(" ");
		}
		return sb.toString();
	}

	public void logD(Object... objs) {
		if (global_debug && debug) {
			Log.d(mTag, toString(objs));
		}
	}

	public void logV(Object... objs) {
		if (global_debug && debug) {
			Log.v(mTag, toString(objs));
		}
	}

	public void logI(Object... objs) {
		if (global_debug && debug) {
			Log.i(mTag, toString(objs));
		}
	}

	public void logW(Object... objs) {
		// Warnings ignore both switches.
		Log.w(mTag, toString(objs));
	}

	public static void dd(Object... objs) {
		if (global_debug) {
			Log.d(getClassName(CLASS_NAME + "dd"), toString(objs));
		}
	}

	public static void vv(Object... objs) {
		if (global_debug) {
			Log.v(getClassName(CLASS_NAME + "vv"), toString(objs));
		}
	}

	public static void ii(Object... objs) {
		if (global_debug) {
			Log.i(getClassName(CLASS_NAME + "ii"), toString(objs));
		}
	}

	public static void ww(Object... objs) {
		Log.w(getClassName(CLASS_NAME + "ww"), toString(objs));
	}

	public static void ee(Object... objs) {
		// Logs at WARN level, like ww, with no switch check.
		Log.w(getClassName(CLASS_NAME + "ee"), toString(objs));
	}

	/**
	 * Send a DEBUG log message
	 * 
	 * @param objs
	 */
	public static void logDGlobal(Object... objs) {
		if (global_debug) {
			Log.d(getClassName(LOG_D_NAME), toString(objs));
		}
	}

	/**
	 * Send a VERBOSE log message
	 * 
	 * @param objs
	 */
	public static void logVGlobal(Object... objs) {
		if (global_debug) {
			Log.v(getClassName(LOG_V_NAME), toString(objs));
		}
	}

	/**
	 * Send a INFO log message
	 * 
	 * @param objs
	 */
	public static void logIGlobal(Object... objs) {
		if (global_debug) {
			Log.i(getClassName(LOG_I_NAME), toString(objs));
		}

	}

	/**
	 * Send a WARN log message
	 * 
	 * @param objs
	 */
	public static void logWGlobal(Object... objs) {
		Log.w(getClassName(LOG_W_NAME), toString(objs));
	}

	/**
	 * Send an error message at WARN level
	 * 
	 * @param objs
	 */
	public static void logEGlobal(Object... objs) {
		Log.w(getClassName(LOG_E_NAME), toString(objs));
	}

	public void d(Object... objs) {
		if (global_debug && debug) {
			Log.d(mTag, toString(objs));
		}
	}

	public void v(Object... objs) {
		if (global_debug && debug) {
			Log.v(mTag, toString(objs));
		}
	}

	public void i(Object... objs) {
		if (global_debug && debug) {
			Log.i(mTag, toString(objs));
		}
	}

	public void w(Object... objs) {
		Log.w(mTag, toString(objs));
	}

	public void e(Object... objs) {
		// Errors ignore both switches and log at ERROR level.
		Log.e(mTag, toString(objs));
	}

	/**
	 * Send a DEBUG log message
	 * 
	 * @param objs
	 */
	public static void dGlobal(Object... objs) {
		if (global_debug) {
			Log.d(getClassName(D_NAME), toString(objs));
		}
	}

	/**
	 * Send a VERBOSE log message
	 * 
	 * @param objs
	 */
	public static void vGlobal(Object... objs) {
		if (global_debug) {
			Log.v(getClassName(V_NAME), toString(objs));
		}
	}

	/**
	 * Send a INFO log message
	 * 
	 * @param objs
	 */
	public static void iGlobal(Object... objs) {
		if (global_debug) {
			Log.i(getClassName(I_NAME), toString(objs));
		}

	}

	/**
	 * Send a WARN log message
	 * 
	 * @param objs
	 */
	public static void wGlobal(Object... objs) {
		Log.w(getClassName(W_NAME), toString(objs));
	}

	/**
	 * Send an ERROR log message
	 * 
	 * @param objs
	 */
	public static void eGlobal(Object... objs) {
		Log.e(getClassName(E_NAME), toString(objs));
	}

	// Finds the simple name of the class that called the method identified by name
	private static String getClassName(String name) {
		String className = null;
		StackTraceElement[] stack = Thread.currentThread().getStackTrace();
		for (int i = 0; i < stack.length; i++) {
			StackTraceElement st = stack[i];
			// Concatenates class and method name with no separator, matching the form of the
			// constants passed in.
			String lineName = st.getClassName() + st.getMethodName();
			if (name.equals(lineName)) {
				// The next frame is the caller of the matched method, since the stack array lists
				// the innermost call first.
				if (i + 1 < stack.length) {
					className = stack[i + 1].getClassName();
					// Keeps the text after the last dot, e.g. "a.b.Foo$1" gives "Foo$1".
					int pLastIndex = className.lastIndexOf('.');
					if (pLastIndex != -1)
						className = className.substring(pLastIndex + 1);
					break;
				}
			}
		}
		// If no frame matches, className stays null and the tag becomes the text "null".
		return "" + className;
	}
}
