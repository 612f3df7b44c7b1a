/*
 * Base class for one robot type, holding the state the service shares across its binders, handler
 * and callbacks: three listener registries, the clip manager, the sound player and the battery
 * level. Broadcast requests arrive through ServiceHandler as Bundles and go to the handle methods,
 * which act on the clip manager or answer with a broadcast. A change of connection state updates
 * an ongoing notification, plays a sound and broadcasts the state. Subclasses supply framing,
 * parsing and transport. destroy releases everything, while resetState clears listeners and clips
 * but keeps the controller usable.
 */
package org.welmetra.android.clip;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.util.Log;

import java.util.List;

import kr.dalbevio.physical.FrameCallback;
import kr.dalbevio.physical.StreamReceiver;

import org.welmetra.android.activity.MainActivity;
import org.welmetra.android.application.SmartApplication;
import org.welmetra.android.client.IDataCallback;
import org.welmetra.android.client.IDataSource;
import org.welmetra.android.robot.RobotEntry;
import org.welmetra.android.util.SoundPlayer;
import org.welmetra.android.launcher.R;

public abstract class RobotController {
    
    /**
     * Registry behind add and removeConnectionListener; the internal battery listener is
     * registered here too.
     */
    public final CallbackHub link = new CallbackHub(this);
    
    /**
     * Registry behind add and removeDataListener.
     */
    public final ClipBroadcaster dataHolder = new ClipBroadcaster();
    
    /**
     * Registry behind add and removeEventListener.
     */
    public final BinderRegistry eventHub = new BinderRegistry(this);

    /**
     * Stored battery level in steps of ten from 0 to 100, or -1 before the first reading.
     * BatteryListener writes it and showNotification reads it.
     */
    int batteryLevel = -1;
    /**
     * Set while this class's field initializers run, before any subclass constructor body, so
     * getBatteryIndex must not depend on subclass fields.
     */
    int batteryIndex = getBatteryIndex();
    
    private Context context;
    
    ClipManager clipManager;
    
    private SoundPlayer soundPlayer;
    
    private NotificationManager notificationManager;
    
    private String preferencesName;
    
    private final IDataCallback batteryListener = new BatteryListener(this);
    
    protected RobotController(Context context, String robotType) {
        super();
        
        this.context = context;
        
        if (clipManager == null) {
            clipManager = new ClipManager(context, this);
        }
        
        if (soundPlayer == null) {
            soundPlayer = SoundPlayer.getInstance(context);
            // Keys 2 and 3 match the robot states that sendStateBroadcast passes to startPlayer,
            // pairing them with the connected and disconnected sounds.
            soundPlayer.playResource(2, R.raw.connected);
            soundPlayer
                       .playResource(3,
                                     R.raw.disconnected);
        }
        
        notificationManager = (NotificationManager) context
                                                           .getSystemService(Context.NOTIFICATION_SERVICE);
        // For robot type "abc" the name becomes "abc_preferences".
        preferencesName = robotType + "_preferences";
    }
    
    private void sendDisposeBroadcast() {
        Intent intent = new Intent("roboid.intent.action.ACTION_DISPOSE");
        context.sendBroadcast(intent);
    }
    
    private void sendStateBroadcast(int robotState) {
        // Only states 2 and 3 play a sound, and only while soundPlayer exists; it is null after
        // destroy. Every state is broadcast.
        switch (robotState) {
        case 2:
        case 3:
            if (soundPlayer != null) {
                soundPlayer.startPlayer(robotState);
            }
            break;
        }
        
        Intent intent = new Intent("roboid.intent.action.ROBOT_STATE");
        intent.putExtra("roboid.intent.extra.ROBOT_STATE", robotState);
        context.sendBroadcast(intent);
    }
    
    public abstract int parseFrame(byte[] buffer, int length);
    
    public abstract int parseFrameRange(byte[] buffer, int offset, int length);
    
    public abstract int parseFrameSegment(byte[] buffer, int offset, int length,
                                   int flag);
    
    /**
     * Resolves a service for the action, first within this robot's category and then within the
     * shared ALL category, and pins the intent to the first match's package. Returns null when
     * getCategory is null or neither query finds a service.
     */
    Intent findServiceIntent(String actionId) {
        Intent intent = null;
        
        String category = getCategory();
        if (category != null) {
            PackageManager pm = context.getPackageManager();
            Intent tempIntent = new Intent(actionId);
            tempIntent.addCategory(category);
            
            List<ResolveInfo> services = pm
                    .queryIntentServices(tempIntent, 0);
            if (services == null || services.isEmpty()) {
                tempIntent = new Intent(actionId);
                tempIntent.addCategory("roboid.intent.category.ALL");
                services = pm.queryIntentServices(tempIntent, 0);
            }
            
            // Only the package is set, not a component, so resolution still chooses among that
            // package's matching services.
            if (services != null && !services.isEmpty())
                intent = tempIntent.setPackage(services.get(0).serviceInfo.packageName);
        }
        
        return intent;
    }

    public abstract StreamReceiver convertToPhysical(
                                                         FrameCallback listener);
    
    public abstract void applyMode(int mode);
    
    /**
     * Answers an ACTION_REQ broadcast with ACTION_ACK, echoing the package name and action id. The
     * resolved service intent is added only when one was found, so the requester can tell a miss
     * by its absence. A null bundle sends nothing.
     */
    void handleActionRequest(Bundle bundle) {
        if (bundle != null) {
            String pkgName = bundle.getString("roboid.intent.extra.PACKAGE_NAME");
            String actionId = bundle.getString("roboid.intent.extra.ACTION_ID");
            
            Intent intent = findServiceIntent(actionId);
            
            Intent response = new Intent("roboid.intent.action.ACTION_ACK");
            if (pkgName != null)
                response.putExtra("roboid.intent.extra.PACKAGE_NAME", pkgName);
            if (actionId != null)
                response.putExtra("roboid.intent.extra.ACTION_ID", actionId);
            if (intent != null)
                response.putExtra("roboid.intent.extra.ACTION", intent);
            context.sendBroadcast(response);
        }
    }
    
    void addConnectionListener(IDataCallback listener) {
        link.register(listener);
    }
    
    void addEventListener(IDataSource callback) {
        eventHub.register(callback);
    }
    
    /**
     * The base version ignores connected and only detaches the battery listener;
     * addBatteryListener or resetState attaches it again.
     */
    protected void onConnectionChanged(boolean connected) {
        link.unregister(batteryListener);
    }
    
    /**
     * The base version only logs the keys and reports success.
     */
    protected boolean connect(String coreKey, String clientKey) {
        Log.v("WelmeTra", "[RobotService] FUNCTION connect start: " + coreKey + ", " + clientKey);
        Log.v("WelmeTra", "[RobotService] FUNCTION connect end");
        
        return true;
    }
    
    protected abstract byte[] transform(byte[] data);
    
    protected abstract int getPacketSize(int size);
    
    public abstract int writeData(byte[] src, int len);
    
    public abstract int writeData(byte[] src, int offset, int len);
    
    protected abstract ClipDecoder createDevice(String type, String key);
    
    /**
     * Chooses one source in this order: URL, resource name, integer resource id, then the id given
     * as text. Every path after the URL needs a package name. Every path needs a request code and
     * a live clip manager; otherwise the request is ignored.
     */
    void handleClipOpen(Bundle bundle) {
        if (bundle != null) {
            String requestCode = bundle
                    .getString("roboid.intent.extra.CLIP_REQUEST_CODE");
            if (requestCode != null && clipManager != null) {
                String url = bundle.getString("roboid.intent.extra.CLIP_URL");
                if (url == null) {
                    String packageName = bundle
                            .getString("roboid.intent.extra.CLIP_PACKAGE_NAME");
                    if (packageName != null) {
                        String resName = bundle
                                .getString("roboid.intent.extra.CLIP_RESOURCE_NAME");
                        if (resName == null) {
                            int resId = bundle
                                    .getInt("roboid.intent.extra.CLIP_RESOURCE_ID");
                            // getInt returns 0 when the key is absent or not an int, which sends
                            // control to the text lookup.
                            if (resId == 0) {
                                // the resource id may also be passed as a string
                                String resIdText = bundle
                                        .getString("roboid.intent.extra.CLIP_RESOURCE_ID");
                                if (resIdText != null) {
                                    clipManager
                                               .loadResourceName(requestCode,
                                                                 packageName,
                                                                 resIdText);
                                }
                            } else {
                                clipManager.loadResourceId(requestCode,
                                                           packageName, resId);
                            }
                        } else {
                            clipManager.loadResourceName(requestCode,
                                                         packageName, resName);
                        }
                    }
                } else {
                    clipManager.loadUrl(requestCode, url);
                }
            }
        }
    }
    
    void removeConnectionListener(IDataCallback listener) {
        link.unregister(listener);
    }
    
    void removeEventListener(IDataSource callback) {
        eventHub.unregister(callback);
    }
    
    protected abstract void writeRaw(byte[] data);
    
    public abstract int readValue(byte[] buffer);
    
    public abstract int readValue(byte[] buffer, int length);
    
    /**
     * State 2 also calls onPowerOn, after the notification and broadcast.
     */
    public void setConnectionState(int robotState) {
        showNotification(robotState);
        sendStateBroadcast(robotState);
        
        if (robotState == 2)
            onPowerOn();
    }
    
    /**
     * Cancels the clip for the bundle's request code. A missing bundle, code or clip manager makes
     * the call do nothing.
     */
    void handleClipClose(Bundle bundle) {
        if (bundle != null) {
            String requestCode = bundle
                    .getString("roboid.intent.extra.CLIP_REQUEST_CODE");
            if (requestCode != null && clipManager != null)
                clipManager.cancel(requestCode);
        }
    }
    
    void addDataListener(IDataCallback listener) {
        dataHolder.register(listener);
    }
    
    protected abstract void onRobotReady();
    
    public abstract int parseMessage(byte[] buffer);
    
    /**
     * State 2 posts or replaces the ongoing notification with id 0, titled with the current
     * robot's name or an empty name; any other state removes it. The context must be the
     * SmartApplication, which ServiceCallback supplies, or the cast throws. BatteryListener calls
     * this with 2 after each level change, so the icon, taken from getPacketSize(batteryLevel),
     * follows the level.
     */
    protected void showNotification(int robotState) {
        switch (robotState) {
        case 2:
            String robotName = "";
            SmartApplication app = (SmartApplication) context;
            RobotEntry entry = app.getRobotRequestReceiver()
                                               .getCurrentRobot();
            if (entry != null)
                robotName = entry.getName();
            Notification notification = new Notification(
                                                         getPacketSize(batteryLevel),
                                                         context.getString(R.string.notify_title_connected, robotName),
                                                         System.currentTimeMillis());
            notification.flags = Notification.FLAG_ONGOING_EVENT;
            
            PendingIntent contentIntent = PendingIntent
                                                       .getActivity(context, 0,
                                                                    new Intent(context, MainActivity.class),
                                                                    0);
            notification
                        .setLatestEventInfo(context, context.getString(R.string.notify_title_connected, robotName),
                                            context.getText(R.string.notify_message_connected),
                                            contentIntent);
            
            notificationManager
                               .notify(0,
                                       notification);
            
            break;
        default:
            notificationManager
                               .cancel(0);
        }
    }
    
    /**
     * Starts the clip for the request code; a missing bundle, code or clip manager makes the call
     * do nothing.
     */
    void handleClipPlay(Bundle bundle) {
        if (bundle != null) {
            String requestCode = bundle
                    .getString("roboid.intent.extra.CLIP_REQUEST_CODE");
            if (requestCode != null && clipManager != null)
                clipManager.start(requestCode);
        }
    }
    
    void removeDataListener(IDataCallback listener) {
        dataHolder.unregister(listener);
    }
    
    public abstract int readStatus(byte[] buffer);
    
    /**
     * Calls rewind, not cancel as handleClipClose does.
     */
    void handleClipStop(Bundle bundle) {
        if (bundle != null) {
            String requestCode = bundle
                    .getString("roboid.intent.extra.CLIP_REQUEST_CODE");
            if (requestCode != null && clipManager != null)
                clipManager.rewind(requestCode);
        }
    }
    
    public abstract int readSensorData(byte[] buffer);
    
    public abstract int readMotorData(byte[] buffer);
    
    public abstract int readBoardData(byte[] buffer);
    
    protected abstract void onOpen();
    
    protected abstract void onClose();
    
    public abstract byte[] getRawData();
    
    protected abstract void onReset();
    
    protected abstract void onFlush();
    
    public abstract int getStatus();
    
    protected abstract String getCategory();
    
    /**
     * 수신 데이터에서 배터리 값이 위치한 인덱스를 리턴한다.
     * 
     * @return 배터리 값의 인덱스
     */
    protected abstract int getBatteryIndex();
    
    public abstract int getDeviceId();
    
    /**
     * 로봇이 연결 상태가 되었을 때 호출되는 메소드이다.
     */
    protected abstract void onPowerOn();
    
    /** True when the robot takes a power-off packet at disconnect. */
    public abstract boolean hasPowerOffPacket();
    
    /** True when a stop packet must go before the reset packet. */
    public abstract boolean needsStopPacket();
    
    /**
     * Releases the three registries, broadcasts ACTION_DISPOSE, then cancels clips and frees the
     * sound player. Both are then set to null, so later clip requests and state sounds are
     * skipped.
     */
    void destroy() {
        link.releaseAll();
        dataHolder.stopAll();
        eventHub.releaseAll();
        
        sendDisposeBroadcast();
        
        if (clipManager != null) {
            clipManager.cancelAll();
            clipManager = null;
        }
        
        if (soundPlayer != null) {
            soundPlayer.releaseAll();
            soundPlayer = null;
        }
    }
    
    public Context getContext() {
        return context;
    }
    
    protected String getPreferencesName() {
        return preferencesName;
    }
    
    BinderRegistry getEventHub() {
        return eventHub;
    }
    
    /**
     * 모든 리스너와 클립을 해제한 뒤 배터리 리스너를 다시 등록한다.
     */
    void resetState() {
        link.releaseAll();
        dataHolder.stopAll();
        eventHub.releaseAll();
        
        // Unlike destroy, this keeps the clip manager and sound player, so the controller still
        // handles requests after a restart.
        sendDisposeBroadcast();
        
        if (clipManager != null)
            clipManager.cancelAll();
        
        addBatteryListener();
    }
    
    /**
     * Going back to -1 makes the next battery reading always update the level, because
     * BatteryListener sends -1 to its default branch.
     */
    public void resetBatteryLevel() {
        this.batteryLevel = -1;
    }
    
    protected void addBatteryListener() {
        link.register(batteryListener);
    }
}
