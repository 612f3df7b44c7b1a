/*
 * Delivers clip completion and error broadcasts to one request's listeners on the handler's looper
 * thread. Each message carries the received intent. It is acted on only when the intent's
 * request-code extra equals this request's code, because a broadcast for any request can arrive
 * here. Error messages also need a nonzero error extra, which is passed to the error listener as
 * the error type.
 */
package org.welmetra.android.clip;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class ClipHandler extends Handler {
    private final ClipRequest request;

    ClipHandler(ClipRequest request) {
        this.request = request;
    }

    /**
     * Passing a looper runs the callbacks on that looper's thread instead of the constructing
     * thread's looper.
     */
    ClipHandler(ClipRequest request, Looper looper) {
        super(looper);
        this.request = request;
    }

    public final static int TYPE_COMPLETION = 1;
    public final static int TYPE_ERROR      = 2;

    @Override
    public void handleMessage(Message msg) {
        switch(msg.what) {
            case TYPE_COMPLETION:
                if(request == null) {
                    break;
                }
                Intent intent = (Intent)msg.obj;
                if(intent == null) {
                    break;
                }
                String requestCode = intent.getStringExtra("roboid.intent.extra.CLIP_REQUEST_CODE");
                if(requestCode == null) {
                    break;
                }
                if(requestCode.equals(request.requestCode)) {
                    CompletionListener cb = request.completionListener;
                    if(cb != null) {
                        cb.onCompletion(request);
                    }
                }
                break;
            case TYPE_ERROR:
                if(request == null) {
                    break;
                }
                intent = (Intent)msg.obj;
                if(intent == null) {
                    break;
                }
                requestCode = intent.getStringExtra("roboid.intent.extra.CLIP_REQUEST_CODE");
                if(requestCode == null) {
                    break;
                }
                if(requestCode.equals(request.requestCode)) {
                    // A missing error extra reads as 0 and is treated as no error.
                    int errType = intent.getIntExtra("roboid.intent.extra.CLIP_ERROR", 0);
                    if(0 != errType) {
                        ErrorListener cb = request.errorListener;
                        if(cb != null) {
                            cb.onError(request, errType);
                        }
                    }
                }
                break;
        }
    }
}
