/*
 * Abstract service hosting one robot controller. onCreate registers a receiver for the five action
 * and clip broadcasts, which posts them as messages to a handler on the thread that created the
 * service. onBind hands out one of two binders depending on the intent's extras. The controller
 * exists only after a connector calls setConfig on its binder, and every path checks for null
 * until then. onDestroy unregisters the receiver and destroys the controller.
 */
package org.welmetra.android.clip;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import org.welmetra.android.client.IRobotListener;
import org.welmetra.android.client.ISystemControl;

/**
 * 로봇 통신 및 액션 처리 클래스
 * 
 */
public abstract class RobotService extends Service {
    
    /**
     * Message code for action request
     */
    static final int MSG_ACTION_REQUEST = 1;
    /**
     * Message code for clip open
     */
    static final int MSG_ACTION_OPEN = 2;
    /**
     * Message code for clip close
     */
    static final int MSG_ACTION_CLOSE = 3;
    /**
     * Message code for clip play
     */
    static final int MSG_ACTION_PLAY = 4;
    /**
     * Message code for clip stop
     */
    static final int MSG_ACTION_STOP = 5;
    /**
     * Handler object
     */
    final ServiceHandler handler = new ServiceHandler(this);
    
    /**
     * Robot Controller
     */
    RobotController controller;
    
    /**
     * Receiver for action and clip requests
     */
    private BroadcastReceiver actionReceiver;
    
    /**
     * Binder returned when bound from the connector
     */
    private final ISystemControl.Stub callback = new ServiceCallback(this);
    
    /**
     * Binder returned to other clients
     */
    private final IRobotListener.Stub connectionCallback = new ConnectionCallback(this);
    
    /**
     * Used by ServiceHandler, which holds the service only weakly; returns null before setConfig.
     */
    final RobotController getController() {
        return controller;
    }
    
    /**
     * 로봇 타입에 맞는 컨트롤러를 생성한다.
     * @param context {@link Context}
     * @param robotType 로봇 타입
     * @return 생성된 컨트롤러
     */
    protected abstract RobotController createController(Context context, String robotType);
    
    /**
     * Returns the connector binder only when both the device and address extras are present; any
     * other ROBOT bind gets the client binder. A different action gets null, which refuses the
     * bind.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Binder binder = null;
        
        if ("roboid.intent.action.ROBOT".equals(intent.getAction())) {
            String robotType = intent.getStringExtra("roboid.intent.extra.ROBOT_DEVICE");
            String coreType = intent.getStringExtra("roboid.intent.extra.ROBOT_ADDRESS");
            
            if (robotType != null && coreType != null) {
                Log.v("WelmeTra", "Bound from Connector");
                binder = callback;
            } else {
                Log.i("WelmeTra", "Bound");
                binder = connectionCallback;
            }
        }
        
        return binder;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        // The guard makes registration happen at most once per service instance.
        if (actionReceiver == null) {
            actionReceiver = new ActionReceiver(this);
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("roboid.intent.action.ACTION_REQ");
            intentFilter.addAction("roboid.intent.action.CLIP_OPEN");
            intentFilter.addAction("roboid.intent.action.CLIP_CLOSE");
            intentFilter.addAction("roboid.intent.action.CLIP_PLAY");
            intentFilter.addAction("roboid.intent.action.CLIP_STOP");
            registerReceiver(actionReceiver, intentFilter);
        }
        
        Log.v("WelmeTra", "Service created");
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        if (actionReceiver != null) {
            // Exceptions from unregistering, such as for a receiver that is not registered, are
            // swallowed so the controller is still destroyed.
            try {
                unregisterReceiver(actionReceiver);
            } catch (Exception e) {
            }
            actionReceiver = null;
        }
        
        if (controller != null)
            controller.destroy();
        
        Log.v("WelmeTra", "Service destroyed");
    }
    
    /**
     * Only logs; the receiver and controller last until onDestroy.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        Log.i("WelmeTra", "Unbound");
        return super.onUnbind(intent);
    }
}
