package org.welmetra.android.action;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.welmetra.android.client.IDataCallback;
import org.welmetra.android.client.IDataSource;
import org.welmetra.android.client.IEventRegistry;

import phone.Robots;

/**
 * A robot app (another program on the phone), as far as an action service needs one: it asks the
 * robot service for an action (ACTION_REQ), binds the service that ACTION_ACK names, hands it its
 * settings packet through its source, keeps the state packets and the action broadcasts, and
 * activates and deactivates the action.
 */
final class RobotApp extends IDataSource.Stub implements ServiceConnection {
    final String actionId;
    /** The settings packet the service reads at each tick. */
    volatile byte[] settings;
    /** The state packets the service sent, oldest first. */
    final List<byte[]> states = Collections.synchronizedList(new ArrayList<byte[]>());
    /** ACTION_ACK, ACTION_STATE, ACTION_COMPLETION and ACTION_ERROR as they arrived. */
    final List<Intent> broadcasts = Collections.synchronizedList(new ArrayList<Intent>());
    private final Context phone = RuntimeEnvironment.getApplication();
    private IEventRegistry service;
    private final IDataCallback.Stub callback = new IDataCallback.Stub() {
        @Override
        public void sendData(byte[] data, long time) {
            states.add(data.clone());
        }

        @Override
        public void sendFrame(int type, int id, byte[] data, long time) {
        }
    };

    RobotApp(String action) {
        actionId = "org.welmetra.android.action." + action;
        IntentFilter filter = new IntentFilter("roboid.intent.action.ACTION_ACK");
        for (String name : new String[] { "STATE", "COMPLETION", "ERROR" }) {
            filter.addAction("roboid.intent.action.ACTION_" + name);
        }
        phone.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (actionId.equals(intent.getStringExtra("roboid.intent.extra.ACTION_ID"))) {
                    broadcasts.add(intent);
                }
            }
        }, filter);
    }

    /** Asks for the action and binds the service of the answer; false if there is none. */
    boolean bind() throws RemoteException {
        phone.sendBroadcast(new Intent("roboid.intent.action.ACTION_REQ")
                .putExtra("roboid.intent.extra.PACKAGE_NAME", "com.example.robot.app")
                .putExtra("roboid.intent.extra.ACTION_ID", actionId));
        Robots.runUntil(() -> last("ACK") != null);
        Intent action = last("ACK").getParcelableExtra("roboid.intent.extra.ACTION");
        if (action == null || !phone.bindService(action, this, Context.BIND_AUTO_CREATE)
                || !Robots.runUntil(() -> service != null)) {
            return false;
        }
        service.addCallback(callback);
        service.addSource(this);
        return true;
    }

    void activate() {
        send("ACTIVATE");
    }

    void deactivate() {
        send("DEACTIVATE");
    }

    private void send(String what) {
        phone.sendBroadcast(new Intent("roboid.intent.action.ACTION_" + what)
                .putExtra("roboid.intent.extra.ACTION_ID", actionId));
    }

    /** The last broadcast of this kind (ACK, STATE, COMPLETION, ERROR), or null. */
    Intent last(String what) {
        synchronized (broadcasts) {
            for (int i = broadcasts.size() - 1; i >= 0; i--) {
                if (broadcasts.get(i).getAction().endsWith("_" + what)) {
                    return broadcasts.get(i);
                }
            }
        }
        return null;
    }

    /** The ACTION_STATE values so far. */
    List<Integer> actionStates() {
        List<Integer> values = new ArrayList<>();
        synchronized (broadcasts) {
            for (Intent intent : broadcasts) {
                if (intent.getAction().endsWith("_STATE")) {
                    values.add(intent.getIntExtra("roboid.intent.extra.ACTION_STATE", 0));
                }
            }
        }
        return values;
    }

    /** The last state packet, or null. */
    byte[] state() {
        synchronized (states) {
            return states.isEmpty() ? null : states.get(states.size() - 1);
        }
    }

    @Override
    public byte[] readBuffer() {
        return settings;
    }

    @Override
    public byte[] readRange(int from, int to) {
        return null;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        service = IEventRegistry.Stub.asInterface(binder);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        service = null;
    }
}
