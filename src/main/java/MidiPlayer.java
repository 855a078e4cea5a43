/*
 * Plays one MIDI resource on an endless loop through a single MIDP media player. The constructor
 * realizes and prefetches the player, play starts it only when the shared sound volume is
 * non-zero, rewind stops it and moves it back to the start, and dispose closes it and clears the
 * field.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class MidiPlayer {
	public MidiPlayer(String resource) {
		try {
			player = Manager.createPlayer("0".getClass().getResourceAsStream(resource), "audio/midi");
			player.realize();
			// A loop count of -1 makes the player repeat indefinitely. It is set before prefetch
			// so the first start already loops.
			player.setLoopCount(-1);
			player.prefetch();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void play() {
		System.out.println("starsound");
		if(GameUtils.soundVolume==0){
			return;
		}
		try {
			player.start();
		} catch (Exception e) {}
	}

	public void rewind() {
		try {
			if (player.getState() == Player.STARTED) {
				player.stop();
			}
			player.setMediaTime(0);
		} catch (Exception e) {}
	}

	public void dispose() {
		try {
			if (player.getState() == Player.STARTED) {
				player.stop();
			}
			player.deallocate();
			player.close();
			// After dispose the field is null, so later calls to play or rewind throw inside their
			// own catch blocks.
			player = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public Player player;
}
