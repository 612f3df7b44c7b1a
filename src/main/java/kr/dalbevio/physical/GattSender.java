/*
 * Writes to one GATT characteristic and receives the channel manager's extended events while
 * registered. Its constructor installs it as that manager's listener, and release removes it. Type
 * 2 events pass readBuffer to parseFrame and type 3 events pass it to writeData, each with data1.
 * sendPacket sets the characteristic value and requests a write, and sendFinal runs during
 * shutdown.
 */
package kr.dalbevio.physical;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.preference.PreferenceManager;
import android.util.Log;

import org.welmetra.android.util.ChannelManager;
import org.welmetra.android.util.FrameListener;

final class GattSender implements org.welmetra.android.util.FrameListener {
	final private BluetoothGatt gatt;
	final private BluetoothGattCharacteristic characteristic;

    /**
     * Both buffers are 20 bytes, the same size as SendThread's buffer.
     */
    final private byte[] readBuffer;
    private final byte[] writeBuffer;
    
    final BleService service;
    private final ChannelManager dataBuffer;
    
    GattSender(BleService paramBleService, BluetoothGatt paramBluetoothGatt, BluetoothGattCharacteristic paramBluetoothGattCharacteristic) {
    	readBuffer = new byte[20];
	    writeBuffer = new byte[20];
	    
	    service = paramBleService;
	    	    
	    gatt = paramBluetoothGatt;
	    characteristic = paramBluetoothGattCharacteristic;
	    
	    dataBuffer = service.getChannelManager();
	    	    
	    dataBuffer.setListener(this);
	    }
    
    void release() {
    	dataBuffer.setListener((FrameListener) null);
    	Log.v("WelmeTra", "[BleService: Sender] cancel");
  	}
    
    // Events from the ChannelManager; type 2 and type 3 are handled differently.
    @Override
    public void onExtendedEvent(int type, int data1, int timestamp, int data3, Object obj) {
    	
    	byte[] buffer = this.readBuffer;
    	
    	// Event types other than 2 and 3 are ignored.
    	switch (type) {
    	case 2: 
    	  this.service.parseFrame(buffer, data1);
    	  return;
    	case 3:
    	  this.service.writeData(buffer, data1);
    	}
    }

    void sendFinal(boolean release) {
    	Log.v("WelmeTra", "[BleService: Sender] FUNCTION sendFinal start");
        
        byte[] reset = this.writeBuffer;
        
        // The reset packet is passed to parseMessage unless the service has a power-off packet and
        // either the preference, true by default, or release is set. For example, power-off packet
        // present, preference false and release false sends it, while the same with release true
        // does not.
        boolean poweroff = PreferenceManager.getDefaultSharedPreferences(service.getContext()).getBoolean("preferences_poweroff", true);
        boolean hasPowerOffPacket = this.service.hasPowerOffPacket();
        
        if (!hasPowerOffPacket || (!poweroff && !release)) {
        	Log.v("WelmeTra", "[BleService: Sender] send reset packet");
        	this.service.parseMessage(reset);
        }
        
        // The 100 ms pause runs whether or not the packet was sent, and stopSendThread holds
        // sendLock throughout.
        try {
            Thread.sleep(100L);
        }
        catch (InterruptedException localInterruptedException) {
        }
        
        Log.v("WelmeTra", "[BleService: Sender] FUNCTION sendFinal end");
      }

	@Override
	public void onData(byte[] buffer, int sequence) {
	}
	
    public void sendPacket(byte[] buffer, boolean instant){
    	characteristic.setValue(buffer);
		gatt.writeCharacteristic(characteristic);
    }

}
