/*
 * Stand-in for one toy robot (a device is not rebuilt: a plain stand-in that lets the app run).
 * Albert, Albert BT, Albert Pop and Alpha talk over an RFCOMM socket, Albert School over BLE GATT.
 * The robot pairs with the PIN 0000, accepts the app's socket or GATT connection while in range,
 * sends its sensor report every 20 ms in the format the native stand-ins read (NativePackets:
 * AA 55 LEN TYPE payload 0D 0A, TYPE 6 with the robot's sensor bytes; BLE: the 20-byte AlbertSchoolHandler
 * notification) and keeps what the app
 * writes: the RFCOMM frames split at AA 55, the 20-byte BLE packets. It answers a peripheral poll
 * with the peripherals paired with it and unpairs one the app removes. Robots offers it to the phone.
 */
package phone;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public final class Robot {
    public final String name;
    public final String address;
    /** Albert School is the one BLE robot. */
    public final boolean ble;
    /** Sent every 20 ms while connected: the TYPE 6 payload, or the BLE notification. */
    public final byte[] report;
    /** What the app wrote, oldest first. */
    public final List<byte[]> received = Collections.synchronizedList(new ArrayList<byte[]>());
    /** Out of range, the robot is not found and takes no connection. */
    public volatile boolean inRange = true;
    /** The peripherals paired with it, type and id pairs: its answer to a poll; a removal drops one. */
    public volatile byte[] peripherals = {};
    int bondState = BluetoothDevice.BOND_NONE;
    /** The socket or GATT of the current connection. */
    private volatile Object link;
    private BluetoothGattCharacteristic notify;

    Robot(String name, String address) {
        this.name = name;
        this.address = address;
        ble = name.equals("Albert School");
        report = new byte[ble ? 20 : 42];
        if (ble) {
            // Header 0x10, battery sample 190 (full), no OID cells.
            report[2] = 0x10;
            report[4] = (byte) 190;
        } else {
            // Ten free audio slots (read at 1 or 2), full battery at 12 (pop) and 30 (the rest;
            // Albert BT sends the raw sample), no OIDs at 32 and 37.
            report[1] = report[2] = 10;
            report[12] = report[30] = (byte) (name.equals("Albert BT") ? 190 : 100);
            for (int i = 32; i < 41; i++) {
                report[i] = (byte) (i == 36 ? 0 : -1);
            }
        }
    }

    /** The phone's view of this robot. */
    public BluetoothDevice device() {
        return Robots.adapter().getRemoteDevice(address);
    }

    /** The frames of one type the app wrote (RFCOMM). */
    public List<byte[]> received(int type) {
        List<byte[]> frames = new ArrayList<>();
        synchronized (received) {
            for (byte[] frame : received) {
                if (frame[3] == type) {
                    frames.add(frame);
                }
            }
        }
        return frames;
    }

    /** Sends one frame (RFCOMM, see frame) or notification (BLE) now. */
    public void send(byte[] data) {
        send(link, data);
    }

    private void send(Object to, byte[] data) {
        try {
            if (to instanceof BluetoothSocket) {
                PipedOutputStream feeder = ((ShadowBluetoothSocket) Shadow.extract(to)).getInputStreamFeeder();
                feeder.write(data);
                // wakes the app's read at once (a pipe's reader otherwise waits up to a second)
                feeder.flush();
            } else if (to instanceof BluetoothGatt) {
                BluetoothGatt gatt = (BluetoothGatt) to;
                notify.setValue(data);
                ((ShadowBluetoothGatt) Shadow.extract(gatt)).getGattCallback().onCharacteristicChanged(gatt, notify);
            }
        } catch (IOException e) {
            // The app no longer reads this link.
            if (link == to) {
                link = null;
            }
        }
    }

    /** The link is lost (the robot stays in range, so the app may connect again). */
    public void dropLink() {
        Object current = link;
        link = null;
        if (current instanceof BluetoothGatt) {
            BluetoothGatt gatt = (BluetoothGatt) current;
            ((ShadowBluetoothGatt) Shadow.extract(gatt)).getGattCallback().onConnectionStateChange(gatt,
                    BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        }
    }

    public boolean connected() {
        return link != null;
    }

    /** A new RFCOMM socket of the app to this robot; it connects only in range. */
    BluetoothSocket socket(BluetoothDevice device) throws IOException {
        BluetoothSocket socket = ReflectionHelpers.callStaticMethod(ShadowBluetoothSocket.class, "create",
                ClassParameter.from(BluetoothDevice.class, device));
        ShadowBluetoothSocket shadow = Shadow.extract(socket);
        if (!inRange || bondState != BluetoothDevice.BOND_BONDED) {
            shadow.setConnectException(new IOException(name + " does not answer"));
            socket.close();
            return socket;
        }
        link = socket;
        new Thread(() -> talk(socket), name + " reports").start();
        new Thread(() -> listen(socket, shadow.getOutputStreamSink()), name + " listens").start();
        return socket;
    }

    private void talk(BluetoothSocket socket) {
        boolean opened = false;
        try {
            while (link == socket) {
                if (socket.isConnected()) {
                    opened = true;
                    send(socket, frame(6, report));
                } else if (opened) {
                    break;
                }
                Thread.sleep(20);
            }
        } catch (InterruptedException e) {
        }
        // The app's reads fail once this thread ends: the robot is gone from this socket.
        if (link == socket) {
            link = null;
        }
    }

    private void listen(BluetoothSocket socket, InputStream in) {
        ByteArrayOutputStream pending = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        while (link == socket) {
            try {
                pending.write(buffer, 0, Math.max(0, in.read(buffer)));
            } catch (IOException e) {
                // No writer of the app is alive at this moment; wait for the next one.
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e2) {
                    return;
                }
                continue;
            }
            byte[] bytes = pending.toByteArray();
            int start = 0;
            while (bytes.length - start >= 3) {
                if (bytes[start] != (byte) 0xaa || bytes[start + 1] != 0x55) {
                    start++;
                    continue;
                }
                int length = (bytes[start + 2] & 0xff) + 2;
                if (bytes.length - start < length) {
                    break;
                }
                byte[] frame = new byte[length];
                System.arraycopy(bytes, start, frame, 0, length);
                received.add(frame);
                answer(socket, frame);
                start += length;
            }
            pending.reset();
            pending.write(bytes, start, bytes.length - start);
        }
        // The robot no longer listens: what the app writes now fails.
        try {
            in.close();
        } catch (IOException e) {
        }
    }

    /**
     * Answers a peripheral poll (TYPE 4) with its list: Alpha the pairs (TYPE 24), Albert BT eight
     * pairs (31), the others the polled slot, the last slot (1) and the pairs (31). A removal
     * (TYPE 8: type, id) unpairs that peripheral.
     */
    private void answer(BluetoothSocket socket, byte[] frame) {
        byte[] list = peripherals;
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        if (frame[3] == 8) {
            for (int i = 0; i < list.length; i += 2) {
                if (list[i] != frame[4] || list[i + 1] != frame[5]) {
                    payload.write(list, i, 2);
                }
            }
            peripherals = payload.toByteArray();
        } else if (frame[3] == 4) {
            if (name.equals("Alpha")) {
                send(socket, frame(24, list));
            } else if (name.equals("Albert BT")) {
                send(socket, frame(31, java.util.Arrays.copyOf(list, 16)));
            } else {
                payload.write(frame[4]);
                payload.write(1);
                payload.write(list, 0, list.length);
                send(socket, frame(31, payload.toByteArray()));
            }
        }
    }

    /** A frame as the robot sends it: AA 55 LEN TYPE payload 0D 0A, LEN = 4 + the payload. */
    public static byte[] frame(int type, byte[] payload) {
        byte[] frame = new byte[payload.length + 6];
        frame[0] = (byte) 0xaa;
        frame[1] = 0x55;
        frame[2] = (byte) (payload.length + 4);
        frame[3] = (byte) type;
        synchronized (payload) {
            System.arraycopy(payload, 0, frame, 4, payload.length);
        }
        frame[frame.length - 2] = 0x0d;
        frame[frame.length - 1] = 0x0a;
        return frame;
    }

    private static UUID uuid(String id) {
        return UUID.fromString("0000" + id + "-9c80-11e3-a5e2-0800200c9a66");
    }

    /** The app opened a GATT client to this robot (ShadowBluetoothDevice's interceptor). */
    void attach(BluetoothGatt gatt) {
        if (!inRange) {
            return;
        }
        ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        BluetoothGattService reports = new BluetoothGattService(uuid("9001"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notify = new BluetoothGattCharacteristic(uuid("900a"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        reports.addCharacteristic(notify);
        BluetoothGattService commands = new BluetoothGattService(uuid("a000"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        commands.addCharacteristic(new BluetoothGattCharacteristic(uuid("a006"), BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE) {
            @Override
            public boolean setValue(byte[] value) {
                received.add(value.clone());
                return super.setValue(value);
            }
        });
        shadow.addDiscoverableService(reports);
        shadow.addDiscoverableService(commands);
        shadow.allowCharacteristicNotification(notify);
        link = gatt;
        new Thread(() -> {
            try {
                // The app keeps the GATT before the robot answers.
                Thread.sleep(20);
                shadow.getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS,
                        BluetoothProfile.STATE_CONNECTED);
                while (link == gatt && !shadow.isClosed()) {
                    Thread.sleep(20);
                    send(gatt, report.clone());
                }
            } catch (InterruptedException e) {
            }
            if (link == gatt) {
                link = null;
            }
        }, name + " reports").start();
    }
}
