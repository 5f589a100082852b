/*
 * Stand-in for the Nokia Sound API's Sound, which no registry serves: plays its bytes through
 * MIDP's javax.microedition.media and tells its SoundListener when playback ends.
 */
package com.nokia.mid.sound;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class Sound implements PlayerListener {
	public static final int FORMAT_WAV = 5;

	public static final int SOUND_PLAYING = 0;

	public static final int SOUND_STOPPED = 1;

	public static final int SOUND_UNINITIALIZED = 3;

	private final byte[] data;

	private Player player;

	private SoundListener listener;

	public Sound(byte[] data, int type) {
		if (data == null || type != FORMAT_WAV) {
			throw new IllegalArgumentException();
		}
		this.data = data;
	}

	public void setSoundListener(SoundListener listener) {
		this.listener = listener;
	}

	/** Plays the sound loops times; failures reach the caller. */
	public void play(int loops) throws Exception {
		stop();
		player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
		player.addPlayerListener(this);
		player.setLoopCount(loops);
		player.start();
	}

	public void stop() {
		if (player != null) {
			player.close();
			player = null;
		}
	}

	public void playerUpdate(Player source, String event, Object eventData) {
		if (listener != null && (PlayerListener.END_OF_MEDIA.equals(event) || PlayerListener.CLOSED.equals(event))) {
			listener.soundStateChanged(this, SOUND_STOPPED);
		}
	}
}
