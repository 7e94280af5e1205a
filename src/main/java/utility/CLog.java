/*
 * Logs through android.util.Log only while debug mode is on, tagging each message with the
 * caller's file and line and prefixing its class, method and line. init turns debug mode on when
 * the app is flagged debuggable; setDebugMode can override that either way.
 */
package utility;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class CLog {

	CLog()
	{
		
	}
	
	/**
	 * Off until init or setDebugMode turns it on.
	 */
	private static boolean m_bDebugMode = false;
	
	public static void init(Context ctx)
	{
		PackageManager pm = ctx.getPackageManager();
		ApplicationInfo appInfo = null;
		try
		{
			appInfo = pm.getApplicationInfo(ctx.getPackageName(), 0);
			if ((appInfo.flags&ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE)
			{
				m_bDebugMode = true;
			}
		} catch (PackageManager.NameNotFoundException e) {
			// 取得できなければデバッグモードにしない
		}
	}
	
	public static void d(String msg)
	{
		// Stack traces are built only when enabled, so a disabled call costs just the flag check.
		if(m_bDebugMode) Log.d(getTag(), getStackTraceInfo() + msg);
	}
	public static void e(String msg)
	{
		if(m_bDebugMode) Log.e(getTag(), getStackTraceInfo() + msg);
	}
	public static void i(String msg)
	{
		if(m_bDebugMode) Log.i(getTag(), getStackTraceInfo() + msg);
	}
	public static void v(String msg)
	{
		if(m_bDebugMode) Log.v(getTag(), getStackTraceInfo() + msg);
	}
	public static void w(String msg)
	{
		if(m_bDebugMode) Log.w(getTag(), getStackTraceInfo() + msg);
	}
	
	public static boolean isDebugMode() {
		return m_bDebugMode;
	}

	public static void setDebugMode(boolean debugMode) {
		m_bDebugMode = debugMode;
	}

	private static String getTag() {
	    // Index 2 skips getTag and the d/e/i/v/w wrapper, naming the code that called CLog;
	    // calling getTag through any other path shifts this.
	    StackTraceElement[] stackTraceElements = (new Throwable()).getStackTrace(); 
	    return stackTraceElements[2].getFileName() + "["+ stackTraceElements[2].getLineNumber() + "]";
	  }

	private static String getStackTraceInfo() {
		StackTraceElement elements[] = (new Throwable()).getStackTrace();
		StackTraceElement element = elements[2];
	
		String className = element.getClassName();
	
		// Keeps the text after the last dot, so utility.AdClass becomes AdClass; with no dot,
		// lastIndexOf gives -1 and the whole name is kept.
		return "<<" + className.substring(className.lastIndexOf(".")+1) + "#" + element.getMethodName() + ":" + element.getLineNumber() + ">> ";
	}
}
