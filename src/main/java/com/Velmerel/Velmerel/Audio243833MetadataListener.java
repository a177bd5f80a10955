/*
 * Sends the MetadataFetchTask outcome for one item to an Audio243833 owner. Loaded info goes to
 * showStreamInfo with that item, and certain failures keep their text.
 */
package com.Velmerel.Velmerel;

final class Audio243833MetadataListener implements MetadataFetchTask.LoadListener {
	Audio243833MetadataListener(Audio243833 audio, AudioItem audioitem) {
		owner = audio;
		item = audioitem;
	}

	@Override
	public final void onLoaded(ShoutcastInfo shoutcastinfo) {
		owner.showStreamInfo(item, shoutcastinfo);
	}

	@Override
	public final void onError(String url, int code) {
		// Only codes -1 and -3 keep the text in lastBadHtml; 0, -2 and every other code are
		// ignored.
		switch (code) {
		// The explicit 0 and -2 labels share the default branch, so they behave exactly like any
		// other ignored code.
		case 0:
		// fall through
		case -2:
		// fall through
		default: {
			break;
		}

		case -1:
		// fall through
		case -3: {
			owner.lastBadHtml = url;
			break;
		}
		}
	}

	final Audio243833 owner;
	final AudioItem item;
}
