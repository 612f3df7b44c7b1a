/*
 * Runs speech recognition with a language model, locale, prompt and result count taken from a
 * flagged settings block, and returns the hypotheses in the encoded settings. Mode 1 launches the
 * recognizer activity, whose results come back as an ACTION_RESULT broadcast that the receiver and
 * handler route to handleResults. Any other mode uses an in-process SpeechRecognizer with a
 * VoiceRecognitionListener. handleResults stores the hypotheses and calls complete, which encodes
 * them, broadcasts them to listeners and resets the flags. The lock guards the flags and results
 * these paths share.
 */
package org.welmetra.android.action;

import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;
import java.util.Locale;

public final class ActionVoiceRecognition extends RemoteActionService {
	
	int fieldFlags;
	private byte[] encodedBuffer;
	
	private boolean hasLanguageModel;
	
	private Locale locale;
	
	private SpeechRecognizer recognizer;
	
	private final String[] languageModel = { RecognizerIntent.LANGUAGE_MODEL_FREE_FORM };
	private final String[] language = new String[1];
	private final String[] country = new String[1];
	private final String[] variant = new String[1];
	private final int[] recognitionMode = new int[] { 1 };
	private final String[] prompt = new String[1];
	private final int[] maxResults = new int[] { 5 };
	/**
	 * Written after the optional fields in every encoded block.
	 */
	final float[] confidence = new float[] { -100.0F };
	
	/**
	 * Hypotheses from the last recognition, flagged by 0x800000 in fieldFlags until reset.
	 */
	String[] results;
	
	final Object lock = new Object();
	
	@Override
	protected void handleResults(Bundle results) {
		ArrayList hypotheses = results.getStringArrayList(RecognizerIntent.EXTRA_RESULTS);
		// Empty or missing hypotheses store no results, but complete still runs, so the action
		// finishes either way.
		if (hypotheses != null && hypotheses.size() > 0) synchronized (lock) {
			fieldFlags |= 0x800000;
			this.results = (String[])hypotheses.toArray(new String[0]);
		}
		complete();
	}

	@Override
	protected void parseSettings(byte[] data) {
		// Byte 1 bit 128 marks a valid block, and bits 64 to 1 select fields that follow three
		// header bytes in fixed order.
		if (data == null || data.length < 3 || (data[1] & 128) == 0) return;
		int index = 3, flags = 0;
		synchronized (lock) {
			if ((data[1] & 64) != 0) {
				index = ByteCodec.readStrings(data, index, languageModel);
				hasLanguageModel = true;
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
				index = ByteCodec.readUnsignedBytes(data, index, recognitionMode);
				// The mode is read unsigned and capped at 1, so any larger value selects the
				// activity path.
				if (recognitionMode[0] > 1) recognitionMode[0] = 1;
				flags |= 0x4000000;
			}
			if ((data[1] & 2) != 0) {
				index = ByteCodec.readStrings(data, index, prompt);
				flags |= 0x2000000;
			}
			if ((data[1] & 1) != 0) {
				ByteCodec.readUnsignedBytes(data, index, maxResults);
				flags |= 0x1000000;
			}
		}
		fieldFlags |= flags;
	}

	@Override
	protected String getActionId() {
		return "org.welmetra.android.action.voicerecognition";
	}
	
	@Override
	protected byte[] encodeSettings() {
		byte[] data = encodedBuffer;
		
		synchronized (lock) {
			final int flags = fieldFlags;
			// Nine bytes cover the three header bytes, one byte each for mode and max results, and
			// four for the confidence float.
			int dataSize = 9;
			if ((flags & 0x40000000) != 0) dataSize += ByteCodec.measureStrings(languageModel);
			if ((flags & 0x20000000) != 0) dataSize += ByteCodec.measureStrings(language);
			if ((flags & 0x10000000) != 0) dataSize += ByteCodec.measureStrings(country);
			if ((flags & 0x8000000) != 0) dataSize += ByteCodec.measureStrings(variant);
			if ((flags & 0x2000000) != 0) dataSize += ByteCodec.measureStrings(prompt);
			if ((flags & 0x800000) != 0 && results != null) dataSize += 4 + ByteCodec.measureStrings(results);
			
			if (data == null || dataSize > data.length) {
				data = encodedBuffer = new byte[dataSize];
			}
			
			int index = 3;
			
			data[0] = 1;
			// Byte 1 starts at 0x80 with the validity bit already set, so field bits are ORed in
			// alone. Byte 2 also starts at 0x80 and gains 0x40 when results follow.
			data[1] = -128;
			data[2] = -128;
			
			if ((flags & 0x40000000) != 0) {
				data[1] |= 0x40;
				index = ByteCodec.writeStrings(data, index, languageModel);
			}
			if ((flags & 0x20000000) != 0) {
				data[1] |= 0x20;
				index = ByteCodec.writeStrings(data, index, language);
			}
			if ((flags & 0x10000000) != 0) {
				data[1] |= 0x10;
				index = ByteCodec.writeStrings(data, index, country);
			}
			if ((flags & 0x8000000) != 0) {
				data[1] |= 0x8;
				index = ByteCodec.writeStrings(data, index, variant);
			}
			if ((flags & 0x4000000) != 0) {
				data[1] |= 0x4;
				index = ByteCodec.writeBytes(data, index, recognitionMode);
			}
			if ((flags & 0x2000000) != 0) {
				data[1] |= 0x2;
				index = ByteCodec.writeStrings(data, index, prompt);
			}
			if ((flags & 0x1000000) != 0) {
				data[1] |= 0x1;
				index = ByteCodec.writeBytes(data, index, maxResults);
			}
			index = ByteCodec.writeFloats(data, index, confidence);
			if ((flags & 0x800000) != 0 && results != null) {
				data[2] |= 0x40;
				index = ByteCodec.writeInt(data, index, results.length);
				index = ByteCodec.writeStrings(data, index, results);
			}
			
			return data;
		}
	}
	
	@Override
	protected void reset() {
		fieldFlags = 0;
	}

	@Override
	protected boolean onStart() {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		// Needed because the activity is started from a service context rather than an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (hasLanguageModel) {
			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, languageModel[0]);
		} else {
			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		}
		// Locale fields nest: country counts only with a language, and variant only with both;
		// otherwise the default locale is used.
		if (language[0] == null) locale = Locale.getDefault();
		else if (country[0] == null) locale = new Locale(language[0]);
		else if (variant[0] == null) locale = new Locale(language[0], country[0]);
		else locale = new Locale(language[0], country[0], variant[0]);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, locale.toLanguageTag());
		if (prompt[0] != null) intent.putExtra(RecognizerIntent.EXTRA_PROMPT, prompt[0]);
		intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, maxResults[0]);
		intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getPackageName());
		
		if (recognitionMode[0] == 1) { // through the recognizer activity, results come back as a broadcast
			Intent callbackIntent = new Intent("roboid.intent.action.ACTION_RESULT");
			// Limited to this package and tagged with this action's ID, so ActionReceiver accepts
			// it and forwards the extras as a results message. FLAG_UPDATE_CURRENT puts the
			// current extras into any existing matching PendingIntent.
			callbackIntent.setPackage(getPackageName());
			callbackIntent.putExtra("roboid.intent.extra.ACTION_ID", "org.welmetra.android.action.voicerecognition");
			intent.putExtra(RecognizerIntent.EXTRA_RESULTS_PENDINGINTENT,
					PendingIntent.getBroadcast(this, 0, callbackIntent, PendingIntent.FLAG_UPDATE_CURRENT));
			try {
				startActivity(intent);
				notifyState(2);
			} catch (ActivityNotFoundException e) {
				// voice recognition activity not found
				// can't start voice recognition.
				notifyError(-4);
				return false;
			} catch (SecurityException e) {
				// no permission
				// can't start voice recognition.
				notifyError(-4);
				return false;
			}
		} else { // through an in-process SpeechRecognizer
			if (!SpeechRecognizer.isRecognitionAvailable(getApplicationContext())) {
				notifyError(-4);
				return false;
			}
			// A recognizer left from an earlier start is destroyed before a new one is created.
			if (recognizer != null) recognizer.destroy();
			try {
				recognizer = SpeechRecognizer.createSpeechRecognizer(getApplicationContext());
				recognizer.setRecognitionListener(new VoiceRecognitionListener(this));
				recognizer.startListening(intent);
			} catch (Exception e) {
				// cannot create speech recognizer or start listening.
				notifyError(-4);
				return false;
			}
		}
		
		return true;
	}

	@Override
	protected boolean onStop() {
		// Only the in-process recognizer is torn down here; an activity already launched is not
		// touched.
		if (recognizer != null) {
			recognizer.destroy();
			recognizer = null;
		}
		return true;
	}
}
