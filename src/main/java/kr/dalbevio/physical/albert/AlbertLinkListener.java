/*
 * Completion callback that releases the clip request it was built with when a request finishes.
 */
package kr.dalbevio.physical.albert;

import org.welmetra.android.clip.ClipRequest;
import org.welmetra.android.clip.CompletionListener;

class AlbertLinkListener implements CompletionListener {

	private final ClipRequest link;
	final AlbertHandler handler;

	AlbertLinkListener(AlbertHandler handler, ClipRequest link) {
		this.handler = handler;
		this.link = link;
	}

	@Override
	public void onCompletion(ClipRequest request) {
		// Releases the stored link, not the request passed in.
		link.release();
	}
}
