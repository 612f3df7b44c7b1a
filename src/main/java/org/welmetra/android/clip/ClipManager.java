/*
 * Keeps one playback session per request code and reports outcomes as system broadcasts. The load
 * methods check their arguments, create the session on first use and hand it a source to open.
 * start and rewind act only on an existing session, while cancel and cancelAll close sessions and
 * forget them. Each failure is broadcast as an error intent carrying the request code and a
 * negative code chosen by the failing check, and completion is broadcast the same way. Sessions
 * reach the service's event hub through the queue field.
 */
package org.welmetra.android.clip;

import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Iterator;

final class ClipManager {
    final Context context;
    final RobotController service;
    final BinderRegistry queue;
    /**
     * Keyed by request code and guarded by synchronizing on the map itself; session work such as
     * loading runs outside that lock.
     */
    private final HashMap sessions = new HashMap();

    public ClipManager(Context context, RobotController service) {
        this.context = context;
        this.service = service;
        queue = service.getEventHub();
    }

    /**
     * Does nothing without a request code or a context, since receivers match broadcasts by that
     * code.
     */
    void sendError(String requestCode, int errType) {
        if(requestCode == null) {
            return;
        }
        if(context == null) {
            return;
        }
        Intent intent = new Intent("roboid.intent.action.CLIP_ERROR");
        intent.putExtra("roboid.intent.extra.CLIP_REQUEST_CODE", requestCode);
        intent.putExtra("roboid.intent.extra.CLIP_ERROR", errType);
        context.sendBroadcast(intent);
    }

    private ClipSession getOrCreateSession(String requestCode) {
        ClipSession inst = null;
        if(requestCode == null) {
            return inst;
        }
        synchronized(sessions) {
            inst = (ClipSession)sessions.get(requestCode);
            if(null == inst) {
                inst = new ClipSession(this, requestCode);
                sessions.put(requestCode, inst);
            }
        }
        return inst;
    }

    private ClipSession findSession(String requestCode) {
        ClipSession inst = null;
        if(requestCode == null) {
            return inst;
        }
        synchronized(sessions) {
            inst =  (ClipSession)sessions.get(requestCode);
        }
        return inst;
    }

    final void sendCompletion(String requestCode) {
        if(requestCode == null) {
            return;
        }
        if(context == null) {
            return;
        }
        Intent intent = new Intent("roboid.intent.action.CLIP_COMPLETION");
        intent.putExtra("roboid.intent.extra.CLIP_REQUEST_CODE", requestCode);
        context.sendBroadcast(intent);
    }

    /**
     * Closing happens under the map lock, so no lookup can return a session between its close and
     * the clear.
     */
    public void cancelAll() {
        synchronized(sessions) {
            Iterator i = sessions.values().iterator();
            while(i.hasNext()) {
                ClipSession inst = (ClipSession)i.next();
                inst.close();
            }
            sessions.clear();
        }
    }

    public void cancel(String requestCode) {
        if(requestCode == null) {
            return;
        }
        ClipSession inst = null;
        synchronized(sessions) {
            // Removing the session before closing it means a later load with the same code gets a
            // fresh session.
            inst = (ClipSession)sessions.remove(requestCode);
        }
        if(inst != null) {
            inst.close();
        }
    }

    public void loadUrl(String requestCode, String url) {
        if(requestCode == null) {
            return;
        }
        if(url == null) {
            sendError(requestCode, -3);
            return;
        }
        // Reuses an existing session for the code, so loading again replaces that session's source
        // instead of creating a second session.
        ClipSession inst = getOrCreateSession(requestCode);
        if(inst == null) {
            return;
        }
        inst.loadUrl(url);
    }

    public void loadResourceName(String requestCode, String packageName, String name) {
        if(requestCode == null) {
            return;
        }
        if(packageName == null) {
            sendError(requestCode, -4);
            return;
        }
        if(name == null) {
            sendError(requestCode, -5);
            return;
        }
        ClipSession inst = getOrCreateSession(requestCode);
        if(inst == null) {
            return;
        }
        inst.loadNamedResource(packageName, name);
    }

    public void loadResourceId(String requestCode, String packageName, int resId) {
        if(requestCode == null) {
            return;
        }
        if(packageName == null) {
            sendError(requestCode, -4);
            return;
        }
        // A resource id of 0 is rejected up front with the same code as a missing resource name.
        if(0 == resId) {
            sendError(requestCode, -5);
            return;
        }
        ClipSession inst = getOrCreateSession(requestCode);
        if(inst == null) {
            return;
        }
        inst.loadRawResource(packageName, resId);
    }

    public void start(String requestCode) {
        if(requestCode == null) {
            return;
        }
        // Unlike the load methods, start does not create a session; an unknown code is reported
        // with error -1.
        ClipSession inst = findSession(requestCode);
        if(inst == null) {
            sendError(requestCode, -1);
            return;
        }
        inst.play();
    }

    public void rewind(String requestCode) {
        if(requestCode == null) {
            return;
        }
        ClipSession inst = findSession(requestCode);
        if(inst == null) {
            sendError(requestCode, -1);
            return;
        }
        inst.rewind();
    }
}
