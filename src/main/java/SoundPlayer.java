/*
 * Wraps a media Player built from in-memory sound bytes, with the type index choosing the MIME
 * type. Only one sound is current at a time: play stops the previous one. The static currentSound
 * and volumeControl fields are shared by every instance and are cleared together by stopCurrent or
 * releaseCurrent. The volume level is a sound option multiplied by a per-type scale.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {

	private static final int[] volumeScales = { 20, 20, 20 };

	private static final String[] mimeTypes = { "audio/amr", // AMR audio
																// stream
			"audio/midi", // MIDI sequence stream
			"audio/x-tone-seq" // tone sequence stream
	};

	private Player player = null;

	private static SoundPlayer currentSound = null;

	private static VolumeControl volumeControl = null;

	private int soundType = 0;

	public SoundPlayer() {
	}

	public SoundPlayer(byte[] soundData, int type) {
		try {
			soundType = type;
			// If creation throws, player stays null, and setLoopForever and play then return
			// without doing anything.
			player = Manager.createPlayer(
					new ByteArrayInputStream(soundData), mimeTypes[type]);
		} catch (Exception e) {
		}
	}

	public static void releaseCurrent() {
		currentSound = null;
		volumeControl = null;
	}

	public final void setLoopForever(int speed) {
		if (player == null)
			return;

		player.setLoopCount(-1);
	}

	public final void play(boolean restart) {
		if (player == null)
			return;

		try {
			// Playing the current sound without restart simply resumes it. Otherwise the previous
			// sound is stopped, and this one is realized and prefetched before it starts.
			if (this == currentSound && !restart) {
				player.start();
				return;
			}

			stopCurrent();

			currentSound = this;

			player.realize();
			player.prefetch();

			while (player.getState() != Player.PREFETCHED) {
				Thread.yield();
			}

			player.start();

			// The volume control is looked up only after start, and the scaled volume is applied
			// to it straight away.
			volumeControl = (VolumeControl) ((Controllable) player)
					.getControl("VolumeControl");
			applyVolume();
		} catch (MediaException e) {
		}
	}

	public final boolean isCurrent() {
		if (currentSound == this) {
			return true;
		}
		return false;
	}

	public static void stopCurrent() {
		if (currentSound == null) {
			return;
		}

		if (currentSound.player != null) {
			try {
				currentSound.player.stop();
				currentSound.player.deallocate();

				while (currentSound.player.getState() == Player.STARTED) {
					Thread.yield();
				}
			} catch (MediaException ex) {
			}
		}

		currentSound = null;
		volumeControl = null;
	}

	public static void applyVolume() {
		if (volumeControl != null && currentSound != null) {
			// With option 1 at 3 and a scale of 20, the level set is 60.
			volumeControl.setLevel(ResourceStore.getOption(1)
					* volumeScales[currentSound.soundType]);
		}
	}

	public static void setVolume(int newValue) {
		if (volumeControl != null) {
			volumeControl.setLevel(newValue);
		}
	}

	public static int getVolume() {
		if (volumeControl != null) {
			return volumeControl.getLevel();
		}
		return 0;
	}
}
