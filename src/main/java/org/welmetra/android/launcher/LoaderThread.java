/*
 * Named worker thread that runs LauncherActivity.saveLocale with the given TextRange, off the
 * calling thread.
 */
package org.welmetra.android.launcher;

class LoaderThread extends Thread
{
	final LauncherActivity activity;
	private final TextRange result;

	LoaderThread(LauncherActivity context, String threadname, TextRange textrange)
	{
		super(threadname);
		activity = context;
		result = textrange;
	}

	@Override
	public void run()
	{
		LauncherActivity.saveLocale(activity, result);
	}
}
