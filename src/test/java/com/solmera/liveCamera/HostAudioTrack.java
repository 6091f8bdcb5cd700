package com.solmera.liveCamera;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The phone's speaker, as the host gives it: takes the 16-bit samples that the app writes (the
 * framework's shadow takes only bytes), counts them and, like a speaker, takes as long as they play.
 */
@Implements(AudioTrack.class)
public class HostAudioTrack extends ShadowAudioTrack {

	public static final AtomicLong samplesWritten = new AtomicLong();

	@Implementation
	protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format, boolean isBlocking) {
		samplesWritten.addAndGet(sizeInShorts);
		Host.sleep(sizeInShorts / 8);
		return sizeInShorts;
	}
}
