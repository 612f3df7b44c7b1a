package org.welmetra.android.clip;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

/**
 * Client half of the clip broadcasts. It asks the robot service to open, play and close one clip
 * under its own request code, and hears back the completion and error broadcasts of that code.
 */
public final class ClipRequest {
    private static int sequence;

    private final Context context;
    final String requestCode;
    Handler handler;
    CompletionListener completionListener;
    ErrorListener errorListener;
    private ClipReceiver receiver;

    private ClipRequest(Context context, String requestCode) {
        this.context = context;
        this.requestCode = requestCode;
        // Requests are made on threads without a looper too, so the listeners always run on the
        // main looper.
        handler = new ClipHandler(this, context.getMainLooper());
        receiver = new ClipReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("roboid.intent.action.CLIP_COMPLETION");
        filter.addAction("roboid.intent.action.CLIP_ERROR");
        context.registerReceiver(receiver, filter);
    }

    /**
     * The id goes into the request code; a count kept for the process makes each code unique.
     */
    public static ClipRequest create(Context context, int id) {
        int n;
        synchronized (ClipRequest.class) {
            n = ++sequence;
        }
        return new ClipRequest(context, context.getPackageName() + ":" + id + ":" + n);
    }

    private Intent newIntent(String action) {
        Intent intent = new Intent(action);
        intent.putExtra("roboid.intent.extra.CLIP_REQUEST_CODE", requestCode);
        return intent;
    }

    /**
     * Opens the clip stored as a raw resource of the given package.
     */
    public void setDataSource(String packageName, int resId) {
        Intent intent = newIntent("roboid.intent.action.CLIP_OPEN");
        intent.putExtra("roboid.intent.extra.CLIP_PACKAGE_NAME", packageName);
        intent.putExtra("roboid.intent.extra.CLIP_RESOURCE_ID", resId);
        context.sendBroadcast(intent);
    }

    public void setCompletionListener(CompletionListener listener) {
        completionListener = listener;
    }

    public void setErrorListener(ErrorListener listener) {
        errorListener = listener;
    }

    public void start() {
        context.sendBroadcast(newIntent("roboid.intent.action.CLIP_PLAY"));
    }

    /**
     * Closes the clip and stops listening. A second call does nothing.
     */
    public void release() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
            handler = null;
            context.sendBroadcast(newIntent("roboid.intent.action.CLIP_CLOSE"));
        }
    }
}
