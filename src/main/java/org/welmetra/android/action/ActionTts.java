/*
 * Speaks a list of utterances with Android text-to-speech, using the engine, locale, pitch and
 * rate taken from a flagged binary settings block. parseSettings reads the fields marked in header
 * byte 1 and records them in fieldFlags, and encodeSettings writes back only the flagged fields.
 * The engine initializes asynchronously, so onStart remembers each request and onInit repeats it
 * once the engine is ready. Completion of the last utterance calls complete().
 */
package org.welmetra.android.action;

import android.speech.tts.TextToSpeech;

import java.util.HashMap;
import java.util.Locale;

public final class ActionTts extends RemoteActionService implements TextToSpeech.OnInitListener,
		TextToSpeech.OnUtteranceCompletedListener {
	
	private int fieldFlags;
	private byte[] encodedBuffer;
	
	private TextToSpeech tts;
	private boolean ready;
	/**
	 * Set by every onStart call, so a start that arrives before onInit can be replayed there.
	 */
	private boolean startRequested;
	
	private final String[] engine = new String[1];
	private Locale locale;
	private final String[] language = new String[1];
	private final String[] country = new String[1];
	private final String[] variant = new String[1];
	private String[] utterances;
	/**
	 * Pitch and rate are percentages: 100 maps to 1.0f and 150 to 1.5f, and parsing caps them at
	 * 300.
	 */
	private final int[] pitch = new int[] { 100 };
	private final int[] rate = new int[] { 100 };
	
	private HashMap utteranceParams = new HashMap();
	
	@Override
	protected void parseSettings(byte[] data) {
		// Bit 128 of byte 1 marks a valid block. Bits 64 down to 1 select fields, which follow the
		// three header bytes in that fixed order, and each read returns the offset of the next
		// field.
		if (data == null || data.length < 3 || (data[1] & 128) == 0) return;
		
		int index = 3, flags = 0;
		
		if ((data[1] & 64) != 0) {
			index = ByteCodec.readStrings(data, index, engine);
			flags |= 0x40000000;
		}
		if ((data[1] & 32) != 0) {
			index = ByteCodec.readStrings(data, index, language);
			flags |= 0x20000000;
		}
		if ((data[1] & 16) != 0) {
			index = ByteCodec.readStrings(data, index, country);
			flags |= 0x10000000;
		}
		if ((data[1] & 8) != 0) {
			index = ByteCodec.readStrings(data, index, variant);
			flags |= 0x8000000;
		}
		if ((data[1] & 4) != 0) {
			index = ByteCodec.readShorts(data, index, pitch);
			if (pitch[0] > 300) pitch[0] = 300;
			flags |= 0x4000000;
		}
		if ((data[1] & 2) != 0) {
			index = ByteCodec.readShorts(data, index, rate);
			if (rate[0] > 300) rate[0] = 300;
			flags |= 0x2000000;
		}
		if ((data[1] & 1) != 0) {
			int num = ByteCodec.readInt(data, index);
			index += 4;
			// The count must not exceed the remaining bytes, which bounds the array allocation. A
			// negative or oversized count skips the utterances and leaves their flag unset.
			if (num >= 0 && num <= data.length - index) {
				utterances = new String[num];
				ByteCodec.readStrings(data, index, utterances);
				flags |= 0x1000000;
			}
		}
		
		// Flags accumulate across calls until reset clears them.
		fieldFlags |= flags;
	}
	
	@Override
	protected String getActionId() {
		return "org.welmetra.android.action.tts";
	}
	
	@Override
	protected byte[] encodeSettings() {
		byte[] data = encodedBuffer;
		
		final int flags = fieldFlags;
		// Seven bytes cover the three header bytes plus two two-byte shorts for pitch and rate;
		// variable fields add their measured size.
		int dataSize = 7;
		if ((flags & 0x40000000) != 0) dataSize += ByteCodec.measureStrings(engine);
		if ((flags & 0x20000000) != 0) dataSize += ByteCodec.measureStrings(language);
		if ((flags & 0x10000000) != 0) dataSize += ByteCodec.measureStrings(country);
		if ((flags & 0x8000000) != 0) dataSize += ByteCodec.measureStrings(variant);
		if ((flags & 0x1000000) != 0 && utterances != null) dataSize += 4 + ByteCodec.measureStrings(utterances);
		
		// The buffer is reused and only grows, so the returned array can be longer than the
		// encoded content.
		if (data == null || dataSize > data.length) {
			data = encodedBuffer = new byte[dataSize];
		}
		
		int index = 3;
		
		data[0] = 1;
		data[1] = 0;
		data[2] = 0;
		
		if ((flags & 0x40000000) != 0) {
			// Each field ORs in 0x80 together with its own bit, mirroring the bits parseSettings
			// tests.
			data[1] |= 0xC0;
			index = ByteCodec.writeStrings(data, index, engine);
		}
		if ((flags & 0x20000000) != 0) {
			data[1] |= 0xA0;
			index = ByteCodec.writeStrings(data, index, language);
		}
		if ((flags & 0x10000000) != 0) {
			data[1] |= 0x90;
			index = ByteCodec.writeStrings(data, index, country);
		}
		if ((flags & 0x8000000) != 0) {
			data[1] |= 0x88;
			index = ByteCodec.writeStrings(data, index, variant);
		}
		if ((flags & 0x4000000) != 0) {
			data[1] |= 0x84;
			index = ByteCodec.writeShorts(data, index, pitch);
		}
		if ((flags & 0x2000000) != 0) {
			data[1] |= 0x82;
			index = ByteCodec.writeShorts(data, index, rate);
		}
		if ((flags & 0x1000000) != 0 && utterances != null) {
			data[1] |= 0x81;
			index = ByteCodec.writeInt(data, index, utterances.length);
			index = ByteCodec.writeStrings(data, index, utterances);
		}
		
		return data;
	}

	@Override
	protected void reset() {
		fieldFlags = 0;
	}
	
	@Override
	protected boolean onStart() {
		startRequested = true;
		
		if (!ready || tts == null) return false;
		
		if (engine[0] != null) tts.setEngineByPackageName(engine[0]);
		
		if (language[0] == null) locale = Locale.getDefault();
		else if (country[0] == null) locale = new Locale(language[0]);
		else if (variant[0] == null) locale = new Locale(language[0], country[0]);
		else locale = new Locale(language[0], country[0], variant[0]);
		
		int result = tts.setLanguage(locale);
		if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
			notifyError(-100);
			return false;
		}
		
		if (pitch[0] >= 0) tts.setPitch(pitch[0] / 100f);
		if (rate[0] >= 0) tts.setSpeechRate(rate[0] / 100f);
		
		if (utterances != null && utterances.length > 0) {
			final int rests = utterances.length - 1;
			// Only the last queued utterance carries the utterance ID, so the completion listener
			// fires once. With three utterances, rests is 2, items 0 and 1 go without params and
			// item 2 gets them; with one utterance, item 0 gets them.
			tts.speak(utterances[0], TextToSpeech.QUEUE_FLUSH, rests == 0 ? utteranceParams : null);
			for (int i = 0; i < rests; i++) {
				tts.speak(utterances[i + 1], TextToSpeech.QUEUE_ADD, i == rests - 1 ? utteranceParams : null);
			}
		}
		
		return true;
	}

	@Override
	protected boolean onStop() {
		if (tts != null) tts.stop();
		return true;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		utteranceParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "org.welmetra.android.action.tts");
		
		tts = new TextToSpeech(this, this);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (tts != null) tts.shutdown();
	}

	@Override
	public void onInit(int status) {
		if (status == TextToSpeech.SUCCESS) {
			tts.setOnUtteranceCompletedListener(this);
			ready = true;
			if (startRequested && onStart()) {
				running = true;
				notifyState(2);
			}
		} else {
			notifyError(-4);
		}
	}

	@Override
	public void onUtteranceCompleted(String utteranceId) {
		complete();
	}
}
