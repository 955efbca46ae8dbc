/*
 * Starts the phone and waits for screen 8. The sound object should then hold one MMAPI player slot
 * per ResourceIndex track, with slots 1 to 3 empty. Slot 0 should have a MIDI player, pendingTrack
 * should be 0 and sound should be enabled. Track 4 has the same priority 2 as track 5, and after
 * the two playSound calls it is playing.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

public class MusicTest {
    /** The tracks of ResourceIndex get MMAPI players from "/<id>.mid"; the intro asks for track 0. */
    @Test
    public void playersAreMadeForTheTracksAndTheIntroTrackIsPlayed() throws Exception {
        Phone phone = Phone.start().await(8);
        Player[] players = (Player[]) phone.field(phone.midlet.sound, "players");
        assertEquals(ResourceIndex.trackIds.length, players.length);
        for (int i = 0; i < players.length; i++) {
            // The message names the slot; the expected value is true only for slots 1, 2 and 3,
            // which must be null.
            assertEquals("slot " + i, i >= 1 && i <= 3, players[i] == null);
        }
        assertEquals("audio/midi", players[0].getContentType());
        assertEquals(0, MusicPlayer.pendingTrack);
        assertTrue(phone.midlet.sound.enabled);

        phone.midlet.playSound(5, 0);
        phone.midlet.playSound(4, 0);
        assertEquals("a track of the same priority follows a stopped one", Player.STARTED, players[4].getState());
    }
}
