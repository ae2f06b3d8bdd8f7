/*
 * Wraps android.util.Log with a tag per instance and a static bit mask that decides which levels
 * print; error always prints.
 */
package app.log;

import android.util.Log;

public final class TagLogger
{
	/**
	 * Default 12 sets bits 8 and 4 (Log.INFO), so warning and information print while verbose
	 * (0x10) and notice (0x20) stay off; a DEBUGFLAG system property replaces it.
	 */
	private static int logLevel = 12;
	private String TAG = null;

	static
	{
		if (Integer.getInteger("DEBUGFLAG") != null)
		{
			logLevel = Integer.getInteger("DEBUGFLAG");
		}
	}

	public TagLogger(String name)
	{
		TAG = (name.length() > 23) ? name.substring(0, 23) : name;
	}

	public void verbose(String message)
	{
		if ((logLevel & 0x10) == 0x10)
		{
			Log.v(TAG, message);
		}
	}

	public void error(String message)
	{
		Log.e(TAG, message);
	}

	public void notice(String message)
	{
		if ((logLevel & 0x20) == 0x20)
		{
			Log.i(TAG, message);
		}
	}

	public void information(String message)
	{
		if ((logLevel & Log.INFO) == Log.INFO)
		{
			Log.i(TAG, message);
		}
	}

	public void warning(String message)
	{
		if ((logLevel & 8) == 8)
		{
			Log.w(TAG, message);
		}
	}
}
