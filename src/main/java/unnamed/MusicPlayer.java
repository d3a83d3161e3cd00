/*
 * Keeps up to three MIDI players, each tied to a track id, and plays one at a time through update.
 * The constructor fills the static slot arrays, so it must run before the static stopAll or update
 * is called. setTrack finds or loads a slot through loadTrack and marks it current. update, called
 * repeatedly, stops the other started players and starts that one, either once or looped.
 * releaseSlot and releaseAll close players and free their slots, while stopAll only stops them.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class MusicPlayer {

	private static Player[] players;

	// track id loaded in each player slot, -1 when free
	private static int[] trackIds;

	private static int currentSlot;

	private static boolean loop = false;

	private static int nextSlot = 0;

	private static long lastUpdate;

	public MusicPlayer() {
		players = new Player[3];
		trackIds = new int[3];
		for (int i = 0; i < trackIds.length; i++) {
			trackIds[i] = -1;

		}
		currentSlot = -1;
		lastUpdate = Main.GameCanvas.currentTime;
		// Loads track 7 and closes it again, so every slot is free once construction ends.
		loadTrack(7);
		releaseSlot(7);

	}

	/**
	 * Reuses a slot already holding idTrack, else takes the first free one, else evicts in
	 * rotation, and returns -1 if eviction or player creation throws. For example, with all slots
	 * full and nextSlot 2, slot 2 is released and reused and nextSlot wraps to 0.
	 */
	public final int loadTrack(int idTrack) {
		int slot = -1;
		for (int i = 0; i < trackIds.length; i++) {
			if (trackIds[i] == idTrack) {
				return i;

			}

		}
		for (int i = 0; i < trackIds.length && slot == -1; i++) {
			if (trackIds[i] == -1) {
				slot = i;

			}

		}
		if (slot == -1) {
			// no free slot: evict slots in rotation
			try {
				releaseSlot(trackIds[nextSlot]);
				slot = nextSlot;
				nextSlot++;
				if (nextSlot == trackIds.length) {
					nextSlot = 0;

				}
			} catch (Exception e) {
				return -1;

			}
		}
		try {
			String track = null;
			switch (idTrack) {
				case 0:
					track = "1.mid";
					break;
				case 1:
					track = "2.mid";
					break;
				case 2:
					track = "3.mid";
					break;
				case 3:
					track = "4.mid";
					break;
				case 4:
					track = "5.mid";
					break;
				case 5:
					track = "6.mid";
					break;
				case 6:
					track = "7.mid";
					break;
				case 7:
					track = "MainMenu.mid";
					break;
				case 8:
					track = "gana.mid";
					break;
				case 9:
					track = "fallo.mid";
					break;

			}
			InputStream is    = this.getClass().getResourceAsStream("/" + track);
			players[slot] = Manager.createPlayer(is, "audio/midi");
			trackIds[slot] = idTrack;
			return slot;
		} catch (Exception driverError) {
			return -1;
		}
	}

	/**
	 * Frees only the first slot holding idTrack; if that slot has no player, or stopping throws,
	 * the id stays recorded.
	 */
	private static void releaseSlot(int idTrack) {
		try {
			for (int i = 0; i < trackIds.length; i++) {
				Player p;
				if (trackIds[i] == idTrack) {
					p = players[i];
					if (p == null) {
						return;

					}
					// A running player is stopped before close.
					if (p.getState() == Player.STARTED) {
						p.stop();

					}
					p.close();
					players[i] = null;
					trackIds[i] = -1;
					return;

				}

			}
		} catch (MediaException ex) {
			ex.printStackTrace();
		}
	}

	public final void releaseAll() {
		for (int i = 0; i < trackIds.length; i++) {
			if (trackIds[i] != -1) {
				releaseSlot(trackIds[i]);

			}

		}
		currentSlot = -1;
		System.gc();

	}

	/**
	 * Only records what to play, and the next update starts it. If loadTrack fails, currentSlot
	 * becomes -1 and nothing plays.
	 */
	public final void setTrack(int id, boolean loop) {
		if (!Main.GameCanvas.soundOn) {
			return;

		}
		MusicPlayer.loop = loop;
		boolean loaded = false;
		int slot = 0;
		for (int i = 0; i < trackIds.length && !loaded; i++) {
			if (trackIds[i] == id) {
				loaded = true;
				slot = i;

			}

		}
		if (!loaded) {
			slot = loadTrack(id);

		}
		currentSlot = slot;

	}

	/**
	 * Started players are stopped and deallocated but not closed, so their slots keep their track
	 * ids.
	 */
	public static void stopAll() {
		for (int i = 0; i < players.length; i++) {
			if (players[i] != null) {
				try {
					if (players[i].getState() == Player.STARTED) {
						players[i].stop();
						players[i].deallocate();
						players[i].deallocate();

					}
				} catch (MediaException ex) {
					ex.printStackTrace();
				}
			} else {
				trackIds[i] = -1;

			}

		}
		currentSlot = -1;

	}

	/**
	 * Runs on every call while a track is pending, but at most once per 200 time units while idle.
	 */
	public static void update() {
		if ((Main.GameCanvas.currentTime - lastUpdate) < 200 && currentSlot == -1) {
			return;

		}
		lastUpdate = Main.GameCanvas.currentTime;
		try {
			if (currentSlot == -1) {
				for (int i = 0; i < players.length; i++) {
					// Idle prefetched players are deallocated to free resources.
					if (players[i] != null && players[i].getState() == Player.PREFETCHED) {
						players[i].deallocate();

					}

				}
				return;

			}
			for (int i = 0; i < players.length; i++) {
				if (players[i] != null) {
					try {
						// Stops every started player except, when looping, the current one.
						if ((players[i].getState() == Player.STARTED) && (!loop || (loop && i != currentSlot))) {
							players[i].stop();
							players[i].deallocate();
							players[i].deallocate();

						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			}
			// While looping, currentSlot stays set, so each later update starts the track again
			// once it has stopped.
			if (loop && players[currentSlot].getState() != Player.STARTED) {
				players[currentSlot].start();
				return;

			}
			// A one-shot track is stopped if it is playing, then started, then cleared from
			// currentSlot so later updates leave it alone.
			if (!loop) {
				if (players[currentSlot].getState() == Player.STARTED) {
					players[currentSlot].stop();
					players[currentSlot].deallocate();
					players[currentSlot].deallocate();

				}
				players[currentSlot].start();
				currentSlot = -1;

			}
		} catch (MediaException ex) {
			ex.printStackTrace();
		}
	}
}
