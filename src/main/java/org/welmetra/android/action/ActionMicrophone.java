/*
 * Reports a sound level measured by a background MicrophoneRecorder thread. onStart and onStop
 * start and stop that thread, and level is shared with it under levelLock. encodeSettings copies
 * the level into a fixed packet while holding the same lock.
 */
package org.welmetra.android.action;

public final class ActionMicrophone extends RemoteActionService {
	/**
	 * Starts at -100 before any reading; package visible together with levelLock.
	 */
	final float[] level = { -100.0F };

	private final byte[] buffer = new byte[6];

	final Object levelLock = new Object();

	private MicrophoneRecorder listenThread;

	private final Object threadLock = new Object();

	@Override
	protected String getActionId() {
		return "org.welmetra.android.action.microphone";
	}

	@Override
	protected byte[] encodeSettings() {
		byte[] packet = buffer;

		packet[0] = 1;
		packet[1] = -64;
		synchronized (levelLock) {
			ByteCodec.writeFloats(packet, 2, level);
		}
		return packet;
	}

	@Override
	protected boolean onStart() {
		startListening();
		return true;
	}

	@Override
	protected boolean onStop() {
		stopListening();
		return true;
	}

	private void startListening() {
		MicrophoneRecorder stopThread = null;
		MicrophoneRecorder newThread = null;
		// Stopping, joining and starting under one lock keeps at most one recorder created here
		// running; an interrupt during join is ignored and a new thread starts anyway.
		synchronized (threadLock) {
			stopThread = listenThread;
			listenThread = null;
			if (stopThread != null) {
				stopThread.requestStop();
				try {
					stopThread.join();
				} catch (InterruptedException e) {
				}
			}
			newThread = new MicrophoneRecorder(this);
			newThread.start();
			listenThread = newThread;
		}
	}

	private void stopListening() {
		MicrophoneRecorder threadToStop = null;
		// Returns only after the old recorder has been joined, unless the join is interrupted.
		synchronized (threadLock) {
			threadToStop = listenThread;
			listenThread = null;
			if (threadToStop != null) {
				threadToStop.requestStop();
				try {
					threadToStop.join();
				} catch (InterruptedException e) {
				}
			}
		}
	}
}
