/*
 * Plays queued audio frames to a device audio channel on a robot session, with a volume that
 * settings adjust by increments. configure picks the channel by device category. onStart clears
 * the queue and starts a fresh WalkieTalkieRecorder thread, onStop joins that thread and clears
 * the queue, and playNext writes the next queued frame to the channel.
 */
package org.welmetra.android.action;

import java.util.ArrayList;

import org.robot.device.DeviceSession;
import org.robot.device.MotorChannel;

public final class ActionWalkieTalkie extends RobotActionService {
	
	private MotorChannel audioSink;
	
	private final int[] volume = new int[] { 20 };
	private WalkieTalkieRecorder playbackThread;
	private final Object threadLock = new Object();
	
	private final byte[] encodedBuffer = new byte[3];
	
	final Object queueLock = new Object();
	ArrayList queue = new ArrayList();
	
	int lastVolume = 20;

	@Override
	public void configure(DeviceSession session) {
		final String deviceId = session.getCategory();
		if ("kr.dalbevio.physical.alpha".equals(deviceId)) {
			audioSink = session.getChannel(0x100000);
		} else if ("kr.dalbevio.physical.albert".equals(deviceId)) {
			audioSink = session.getChannel(0x200000);
		}
	}
	
	@Override
	protected void parseSettings(byte[] data) {
		if (data == null || data.length < 3 || (data[1] & 128) == 0) return;
		// The byte is added to the current volume rather than replacing it, then clamped to
		// 0..100: 90 plus 30 gives 120, which is stored as 100.
		int newVolume = volume[0] + ByteCodec.readUnsignedByte(data, 2);
		if (newVolume < 0) newVolume = 0;
		else if (newVolume > 100) newVolume = 100;
		volume[0] = newVolume;
	}
	
	@Override
	protected String getActionId() {
		return "org.welmetra.android.action.walkietalkie";
	}
	
	@Override
	protected byte[] encodeSettings() {
		final byte[] data = encodedBuffer;
		
		data[0] = 1;
		// -64 sets the top two bits of the header byte; the volume goes in the third byte.
		data[1] = -64;
		
		ByteCodec.writeBytes(data, 2, volume);
		
		return data;
	}
	
	@Override
	protected void reset() {
		synchronized (queueLock) {
			// The volume just broadcast is kept in lastVolume, and the live value drops to 0 after
			// each snapshot.
			lastVolume = volume[0];
			volume[0] = 0;
		}
	}
	
	private void restartThread() {
		synchronized (threadLock) {
			// The old thread is stopped and joined before a new one starts, all under threadLock,
			// so at most one recorder runs at a time.
			WalkieTalkieRecorder oldThread = playbackThread;
			playbackThread = null;
			if (oldThread != null) {
				oldThread.requestStop();
				try {
					oldThread.join();
				} catch (InterruptedException e) {}
			}
			WalkieTalkieRecorder newThread = new WalkieTalkieRecorder(this);
			newThread.start();
			playbackThread = newThread;
		}
	}
	
	private void stopThread() {
		synchronized (threadLock) {
			WalkieTalkieRecorder oldThread = playbackThread;
			playbackThread = null;
			if (oldThread != null) {
				oldThread.requestStop();
				try {
					oldThread.join();
				} catch (InterruptedException e) {}
			}
		}
	}

	@Override
	protected boolean onStart() {
		synchronized (queue) {
			queue.clear();
		}
		restartThread();
		return true;
	}

	@Override
	protected boolean onStop() {
		stopThread();
		synchronized (queue) {
			queue.clear();
		}
		return true;
	}
	
	@Override
	public void playNext() {
		int[] data;
		synchronized (queue) {
			if (queue.isEmpty()) return;
			data = (int[])queue.remove(0);
		}
		// The frame is written outside the queue lock, so that lock isn't held during the device
		// write.
		if (data == null) return;
		audioSink.write(data);
	}
}
