/*
 * Abstract base for a robot controller reached over BLE. connect stores the target and starts a
 * ConnectThread, which waits for Bluetooth and then posts either a scan or the found task to the
 * main handler to open GATT. GattCallback drives service discovery into setupCharacteristics. Once
 * both the notify and write characteristics exist, it starts a ControllerThread ticking every 20
 * ms and a SendThread writing every 25 ms. Notifications flow through handleData and onPacket to
 * the link. A lost link restarts the connect thread while active is true, and onConnectionChanged
 * stops every worker and closes GATT.
 */
package kr.dalbevio.physical;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.util.UUID;

import org.welmetra.android.application.RuntimeState;
import org.welmetra.android.application.SmartApplication;
import org.welmetra.android.clip.RobotController;
import org.welmetra.android.util.ChannelManager;

@SuppressLint("NewApi")
abstract public class BleService extends RobotController {
	
	/**
	 * Fetched lazily in connect. If the device has no Bluetooth adapter it stays null, and connect
	 * returns false.
	 */
	BluetoothAdapter adapter;
	String deviceName;
	protected String deviceAddress;
	
	/**
	 * Created on the thread that builds the service. Scan start and stop, connecting and closing
	 * GATT are all posted here, so those calls run on that one thread.
	 */
	final Handler mainHandler = new Handler();
	/**
	 * Written by the scan callback or ConnectThread, then consumed and cleared by ConnectFoundTask
	 * after connectGatt.
	 */
	BluetoothDevice foundDevice;
	BluetoothGatt gatt;
	final BluetoothGattCallback gattCallback;
	/**
	 * Replaced each time setupCharacteristics finds the write characteristic. It is read by
	 * startSendThread and stopSendThread.
	 */
	GattSender sender;
	
	/**
	 * Each worker has its own lock. Start and stop swap the reference under that lock and cancel
	 * the old thread before a new one is created.
	 */
	ConnectThread connectThread;
	private final Object connectLock = new Object();
	
	private ControllerThread controllerThread;
	private final Object controllerLock = new Object();
	
	private SendThread sendThread;
	private final Object sendLock = new Object();
	
	/**
	 * Read on every controller tick and passed to applyMode. It is volatile so the controller
	 * thread sees the latest value without locking.
	 */
	volatile int pendingCommand;

	/**
	 * True from connect until onConnectionChanged. ConnectThread, ConnectFoundTask and
	 * onConnectionLost check it so that no reconnect starts after a disconnect.
	 */
	boolean active;

	BluetoothAdapter.LeScanCallback scanCallback;
	
	Runnable startScanTask;
	Runnable foundTask;
	private Runnable stopScanTask;
	private Runnable disconnectTask;
	
	RuntimeState stateProvider; 
	private ChannelManager dataBuffer;

	protected BleService(Context context, String name) {
		super(context, name);
		Log.v("WelmeTra", "[BleService] FUNCTION onCreate start");
    scanCallback = new BleScanCallback(this);
    gattCallback = new GattCallback(this);
		startScanTask = new StartScanTask(this);
		stopScanTask = new StopScanTask(this);
		foundTask = new ConnectFoundTask(this);
		disconnectTask = new DisconnectTask(this);

		// The context must be the SmartApplication itself, because it is cast directly. The
		// callbacks and tasks above are built once and reused across reconnects.
		SmartApplication app = (SmartApplication)(context);
		stateProvider = app.getRuntimeState();
		dataBuffer = app.getChannelManager();

		Log.v("WelmeTra", "[BleService] FUNCTION onCreate end");
	}

	// type 1: sensor data, type 2: command data
	public void onPacket(int type, byte[] data, int length, long timestamp) {
		// Types other than 1 and 2 are dropped, and so is every packet while link is null.
		switch (type) {
		case 1:
			if (link != null) link.sendData(data, length, timestamp);
			break;
		case 2:
			if (link != null) link.sendCommand(data, length, timestamp);
			break;
		}
	}

	/**
	 * Called from ServicesThread after the link connects. The field is copied to a local so that a
	 * DisconnectTask clearing it cannot null it between the check and the call.
	 */
	final void discoverServices() {
		Log.v("WelmeTra", "[BleService] handleConnected");
		final BluetoothGatt gatt = this.gatt;
		if (gatt == null) return;

		gatt.discoverServices();
	}
	
	/**
	 * Forwards a notification value as type 1, using the length of the whole array.
	 */
	void handleData(byte[] value, long timestamp) {
		if (value == null) return;
		onPacket(1, value, value.length, timestamp);
	}
	protected ChannelManager getChannelManager() {
        return dataBuffer;
    }
	
	@Override
	protected boolean connect(String name, String address) {
		Log.v("WelmeTra", "[BleService] FUNCTION connect start: " + name + ", " + address);
		
		if (adapter == null) {
			adapter = BluetoothAdapter.getDefaultAdapter();
		}
		if (adapter == null) {
			return false;
		}
		
		this.active = true;
		onRobotReady();
		addBatteryListener();
		
		// Name and address must be stored before startConnectThread, which returns at once when
		// the address is null.
		this.deviceName = name;
		this.deviceAddress = address;
        
		startConnectThread();

		Log.v("WelmeTra", "[BleService] FUNCTION connect end");
		
		return true;
	}
	
	@Override
	protected void onConnectionChanged(boolean foreground) {
		Log.v("WelmeTra", "[BleService] FUNCTION disconnect start");
		
		// active is cleared first so that reconnect paths checking it stop. Then the three workers
		// are stopped, scan stop and GATT close are posted, and state 4 is set.
		this.active = false;	
		
		super.onConnectionChanged(foreground);
		
		// foreground is passed on as release to the connect thread and to sendFinal, where it
		// decides whether the reset packet is sent.
		stopConnectThread(foreground);
        stopControllerThread();
        stopSendThread(foreground);

        this.mainHandler.post(stopScanTask);
        this.mainHandler.post(disconnectTask);
        
        setConnectionState(4);
        
        Log.v("WelmeTra", "[BleService] FUNCTION disconnect end");
	}
	
	protected abstract UUID getServiceUuid();
    protected abstract UUID getNotifyCharUuid();
    protected abstract UUID getWriteServiceUuid();
    protected abstract UUID getWriteCharUuid();
    protected abstract UUID getDescriptorUuid();
    
    /**
     * Needs both halves. notifyReady requires the notify characteristic and its descriptor on the
     * getServiceUuid service. writeReady requires the write characteristic on the
     * getWriteServiceUuid service. If either is missing, no thread starts and the connection state
     * is unchanged.
     */
    protected void setupCharacteristics(final BluetoothGatt gatt) {
		if (gatt == null) return;

		boolean notifyReady = false;
		final BluetoothGattService service = gatt.getService(getServiceUuid());
		if (service != null) {
			final BluetoothGattCharacteristic characteristic = service
					.getCharacteristic(getNotifyCharUuid());
			if (characteristic != null) {
				gatt.setCharacteristicNotification(characteristic, true);
				final BluetoothGattDescriptor descriptor = characteristic
						.getDescriptor(getDescriptorUuid());
				if (descriptor != null) {
					descriptor
							.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
					gatt.writeDescriptor(descriptor);
					notifyReady = true;
				}
			}
		}

		boolean writeReady = false;
		final BluetoothGattService writeService = gatt.getService(getWriteServiceUuid());
		if (writeService != null) {
			final BluetoothGattCharacteristic writeCharacteristic = writeService
					.getCharacteristic(getWriteCharUuid());
			if (writeCharacteristic != null) {
				writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
				// The new sender registers itself as the channel manager's listener in its
				// constructor.
				this.sender = new GattSender(this, gatt, writeCharacteristic);
				writeReady = true;
			}
		}

		if (notifyReady && writeReady) {
			resetBatteryLevel();
			// Stops any scan still running, sets state 2 and starts both workers. The send thread
			// captures the sender just created.
			this.adapter.stopLeScan(this.scanCallback);
			this.setConnectionState(2);
			startControllerThread();
			startSendThread();
		}
	}
    
    private void startConnectThread() {
		if (deviceAddress == null) return;

		Log.v("WelmeTra", "[BleService] FUNCTION startConnectThread start");

		// The old thread is joined while connectLock is held, so the caller blocks until that
		// thread has returned.
		synchronized (this.connectLock) {
			ConnectThread old = this.connectThread;
			this.connectThread = null;
			if (old != null) {
				Log.v("WelmeTra", "[BleService] cancel old thread start in startConnectThread");

				old.cancel(false);
				try {
					old.join();
				} catch (InterruptedException e) {

				}

				Log.v("WelmeTra", "[BleService] cancel old thread end in startConnectThread");
			}
			ConnectThread current = new ConnectThread(this, this.adapter);
			current.start();
			this.connectThread = current;
		}

		Log.v("WelmeTra", "[BleService] FUNCTION startConnectThread end");
	}
    
    private void stopConnectThread(boolean release) {
		Log.v("WelmeTra", "[BleService] FUNCTION stopConnectThread start");

		// Same join-under-lock pattern as startConnectThread, but the caller's release flag is
		// passed to cancel.
		synchronized (this.connectLock) {
			final ConnectThread old = this.connectThread;
			this.connectThread = null;
			if (old != null) {
				
				Log.v("WelmeTra", "[BleService] cancel old thread start in stopConnectThread");

				old.cancel(release);
				try {
					old.join();
				} catch (InterruptedException e) {

				}				
				
				Log.v("WelmeTra", "[BleService] cancel old thread end in stopConnectThread");
			}
		}

		Log.v("WelmeTra", "[BleService] FUNCTION stopConnectThread end");
	}
    
    private void stopControllerThread() {
		Log.v("WelmeTra", "[BleService] FUNCTION stopControllerThread start");

		synchronized (this.controllerLock) {
			final ControllerThread old = this.controllerThread;
			this.controllerThread = null;
			if (old != null) old.cancel();
			// onFlush runs even when no controller thread was running.
			onFlush();
		}

		Log.v("WelmeTra", "[BleService] FUNCTION stopControllerThread end");
	}
    
    private void stopSendThread(boolean release) {
		Log.v("WelmeTra", "[BleService] FUNCTION stopSendThread start");

		// Threads are cancelled without a join. The current sender then sends its final packet and
		// detaches from the channel manager, but the sender field itself is kept.
		synchronized (this.sendLock) {
			final SendThread old = this.sendThread;
			this.sendThread = null;
			if (old != null) old.cancel();

			final GattSender sender = this.sender;
			if (sender != null) {
				sender.sendFinal(release);
				sender.release();
			}
		}

		Log.v("WelmeTra", "[BleService] FUNCTION stopSendThread end");
	}
    
    void startControllerThread() {
		Log.v("WelmeTra", "[BleService] FUNCTION startControllerThread start");

		synchronized (this.controllerLock) {
			ControllerThread old = this.controllerThread;
			this.controllerThread = null;
			if (old != null) old.cancel();
			// onFlush and onReset both run under the lock before the new thread is started.
			onFlush();

			onReset();

			ControllerThread current = new ControllerThread(this);
			current.start();
			this.controllerThread = current;
		}

		Log.v("WelmeTra", "[BleService] FUNCTION startControllerThread end");
	}
    
    void startSendThread() {
		Log.v("WelmeTra", "[BleService] FUNCTION startSendThread start");

		synchronized(this.sendLock) {
			final SendThread old = this.sendThread;
			this.sendThread = null;
			if (old != null) old.cancel();

			// The thread takes the sender as it is now. If that is null, the thread exits at once.
			SendThread current = new SendThread(this, this.sender);
			current.start();
			this.sendThread = current;
		}

		Log.v("WelmeTra", "[BleService] FUNCTION startSendThread end");
	}
    
    /**
     * Called from the GATT callback on disconnection and does nothing once active is cleared.
     * Otherwise it sets state 3, stops both workers without release, and starts a new connect
     * thread.
     */
    void onConnectionLost() {
		Log.v("WelmeTra", "[BleService] FUNCTION connectionLost start");
		if (!this.active) return;
		this.setConnectionState(3);
		
		stopControllerThread();
		stopSendThread(false);
		startConnectThread();

		Log.v("WelmeTra", "[BleService] FUNCTION connectionLost end");
	}

}
