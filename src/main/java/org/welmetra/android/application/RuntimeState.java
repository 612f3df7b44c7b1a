package org.welmetra.android.application;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * In-memory state of one run of the app, shared by the start screens. The request state picks
 * the screen MainActivity routes to, the runtime caller tells a cold start (0) from a start out
 * of the robot tab (1), the sequence names the dialog that is open, running marks a launch of
 * another app, and the result code is read by the robot list when it returns.
 */
public final class RuntimeState
{
    private final Context context;
    private int requestState;
    private int runtimeCaller;
    private int sequence;
    private boolean running;
    private int resultCode;

    public RuntimeState(Context context)
    {
        this.context = context;
    }

    public int getRequestState()
    {
        return requestState;
    }

    public void setRequestState(int state)
    {
        requestState = state;
    }

    public int getRuntimeCaller()
    {
        return runtimeCaller;
    }

    /**
     * Also stored in the default preferences, where MainActivity reads it back after an
     * abnormal exit.
     */
    public void setRuntimeCaller(int caller)
    {
        runtimeCaller = caller;
        SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(context).edit();
        ed.putInt("preferences_runtime_caller", caller);
        ed.commit();
    }

    public int getSequence()
    {
        return sequence;
    }

    public void setSequence(int sequence)
    {
        this.sequence = sequence;
    }

    public boolean getRunning()
    {
        return running;
    }

    public void setRunning(boolean running)
    {
        this.running = running;
    }

    public int getResultCode()
    {
        return resultCode;
    }

    public void setResultCode(int code)
    {
        resultCode = code;
    }
}
