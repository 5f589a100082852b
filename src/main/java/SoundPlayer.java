import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer implements SoundListener {
	// -----------------------------------------------------------------------
	// Private static fields — sound-effect resource names
	// -----------------------------------------------------------------------

	/** Names (without extension) of all sound-effect files, indexed by id */
	private static String[] soundNames;

	/** File extension (including dot) for sound-effect files */
	private static String soundExtension;

	// -----------------------------------------------------------------------
	// Instance — playback state and loaded assets
	// -----------------------------------------------------------------------

	/** Index of the sound currently being played, or -1 if none */
	private int playingIndex = -1;

	/** MIDI player for background music (null if unavailable) */
	private Player musicPlayer;

	/** Whether the background music is currently playing */
	private boolean isMusicPlaying;

	/** Raw byte data for each sound effect */
	private byte[][] soundData;

	/** Parsed Sound objects for each effect, ready for playback */
	private Sound[] sounds;

	/** Whether sound effects are wanted */
	public boolean enabled = true;

	public final void stopAll() {
		stopMusic();
		stopSound();
	}

	// -----------------------------------------------------------------------
	// Static initializer — class-level constants
	// -----------------------------------------------------------------------
	static {
		soundNames = new String[] { "death", "bubble", "shoot", "msound", "box" };
		soundExtension = ".wav";
	}

	// -----------------------------------------------------------------------
	// Constructor
	// -----------------------------------------------------------------------

	/**
	 * Creates a SoundPlayer instance. Loads all sound-effect resources into
	 * memory and prepares the background MIDI player. Resource failures are
	 * silently ignored (null entries are acceptable).
	 */
	public SoundPlayer() {
		// Both arrays follow soundNames order, so playSound index 0 is "death" and 4 is "box",
		// loaded from "/death.wav" and "/box.wav".
		soundData = new byte[soundNames.length][];
		sounds = new Sound[soundNames.length];
		for (int i = 0; i < soundData.length; i++) {
			soundData[i] = readResource("/" + soundNames[i] + soundExtension);
			try {
				// Any exception leaves this slot null; playSound then throws inside its own try
				// and the request is ignored.
				sounds[i] = new Sound(soundData[i], Sound.FORMAT_WAV);
				// This listener is what clears playingIndex when an effect ends; without it
				// playSound would refuse every later effect until stopSound is called.
				sounds[i].setSoundListener(this);
			} catch (Exception e) {
			}
		}
		try {
			// On failure musicPlayer stays null, so playMusic fails inside its try and
			// isMusicPlaying stays false.
			musicPlayer = Manager.createPlayer(getClass().getResourceAsStream(
					"/menu.mid"), "audio/midi");
		} catch (Exception e) {
		}
	}

	/** Reads an entire resource file into a byte array. Returns null on failure. */
	private byte[] readResource(String resourcePath) {
		InputStream is = null;
		ByteArrayOutputStream baos = null;
		byte[] data = null;
		try {
			is = getClass().getResourceAsStream(resourcePath);
			baos = new ByteArrayOutputStream();
			// Reads one byte at a time until read() returns -1 at end of stream.
			for (int b = is.read(); b >= 0; b = is.read())
				baos.write(b);
			data = baos.toByteArray();
		} catch (Exception e) {
		} finally {
			try {
				is.close();
				baos.close();
			} catch (Exception e) {
			}
		}
		return data;
	}

	/**
	 * SoundListener callback — frees the sound slot when playback ends.
	 * Registered on every sound in the constructor.
	 */
	public final void soundStateChanged(Sound sound, int newState) {
		// Only STOPPED and UNINITIALIZED free the slot; the Sound argument is not checked, so any
		// stop clears it.
		switch (newState) {
		case Sound.SOUND_PLAYING:
			return;
		case Sound.SOUND_STOPPED:
			if (playingIndex >= 0) {
				playingIndex = -1;
				return;
			}
			break;
		case Sound.SOUND_UNINITIALIZED:
			if (playingIndex >= 0)
				playingIndex = -1;
			break;
		default:
			break;
		}
	}

	/**
	 * Plays the sound effect at the given index (0-based, see soundNames).
	 * Ignored for invalid indices or while another effect is playing;
	 * playback failures are silently ignored.
	 */
	public final void playSound(int index) {
		if ((index >= 0) && (index < soundNames.length)) {
			// One effect at a time: a new request while one plays is dropped, not queued, and does
			// not cut off the current one.
			if (playingIndex >= 0)
				return;
			try {
				sounds[index].play(1);
				// Set only after play() returns normally, so a failed play leaves the slot free.
				playingIndex = index;
			} catch (Exception e) {
			}
		}
	}

	/** Stops the currently playing sound effect (if any). */
	public final void stopSound() {
		if (playingIndex >= 0) {
			try {
				sounds[playingIndex].stop();
			} catch (Exception e) {
			}
			// Cleared even when stop() throws, so the slot cannot stay stuck.
			playingIndex = -1;
		}
	}

	/**
	 * Starts playing the background music with infinite looping.
	 *
	 * @param forceRestart
	 *            if true, starts the player even when music is already
	 *            marked as playing
	 */
	public final void playMusic(boolean forceRestart) {
		// With forceRestart, start() is called again even if the player is already running.
		if (isMusicPlaying && !forceRestart)
			return;
		try {
			// A loop count of -1 repeats indefinitely; it is set again before every start.
			musicPlayer.setLoopCount(-1);
			musicPlayer.start();
			isMusicPlaying = true;
		} catch (Exception e) {
		}
	}

	/** Stops the background music and resets the playback position. */
	public final void stopMusic() {
		if (isMusicPlaying) {
			try {
				musicPlayer.stop();
				// Rewinds so the next playMusic starts from the beginning.
				musicPlayer.setMediaTime(0L);
			} catch (Exception e) {
			}
			isMusicPlaying = false;
		}
	}
}
