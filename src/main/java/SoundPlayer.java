import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class SoundPlayer {
	private byte[] data;
	Player player;

	public SoundPlayer(byte[] data) {
		this.data = data;
	}

	// Loops the music until stop(). A phone or machine with no audio device fails to open the
	// player: that is printed, and the game goes on without sound.
	public void play() {
		stop();
		try {
			player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
			player.setLoopCount(-1);
			player.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Called on every menu tick, so it does nothing when no player is open.
	public void stop() {
		if (player == null) {
			return;
		}
		try {
			player.stop();
		} catch (Exception e) {
			e.printStackTrace();
		}
		player.close();
		player = null;
	}
}
