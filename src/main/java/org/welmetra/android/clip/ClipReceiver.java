/*
 * Forwards completion and error broadcasts to the request's handler as messages holding the
 * intent, so the listener callbacks run on that handler's thread. Other actions, and a null
 * handler, are ignored.
 */
package org.welmetra.android.clip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Message;

class ClipReceiver extends BroadcastReceiver {
    final ClipRequest request;

    ClipReceiver(ClipRequest request) {
        this.request = request; 
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Comparing from the constant side keeps a null action from throwing.
        if("roboid.intent.action.CLIP_COMPLETION".equals(action)) {
            if(request.handler != null) {
                Message msg = request.handler.obtainMessage(ClipHandler.TYPE_COMPLETION);
                msg.obj = intent;
                msg.sendToTarget();
            }
        } else if("roboid.intent.action.CLIP_ERROR".equals(action)) {
            if(request.handler != null) {
                Message msg = request.handler.obtainMessage(ClipHandler.TYPE_ERROR);
                msg.obj = intent;
                msg.sendToTarget();
            }
        }
    }
}
