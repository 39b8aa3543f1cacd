import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The sound manager on MMAPI: channel 0 plays music, channel 1 effects. Sound id n is the MIDI
 * clip in block n of the sound pack that GameCanvas.loadBlocks("/0") reads.
 */
final class ResourceLoader {
    private static Player[] players;
    private static Player[] channels = new Player[2];

    /**
     * Makes the player of sound id, anew once a clip that ended has closed it. The boot's call
     * names the count of sounds, which is past the last id and makes none.
     */
    static void prepare(int id) throws Exception {
        if (players == null) {
            // The array is sized from soundBlocks on the first call only.
            players = new Player[GameCanvas.soundBlocks.length];
        }
        // Ids at or past the count make nothing.
        if (id < players.length && (players[id] == null || players[id].getState() == Player.CLOSED)) {
            players[id] = Manager.createPlayer(new ByteArrayInputStream(GameCanvas.soundBlocks[id]), "audio/midi");
        }
    }

    static void load() throws Exception {
        // load() needs prepare to have run once, or players is null.
        for (int id = 0; id < players.length; id++) {
            prepare(id);
            load(id);
        }
    }

    static void load(int id) throws Exception {
        players[id].realize();
        players[id].prefetch();
    }

    static void play(int channel, int id, int count, int volume, int start) throws Exception {
        // Each channel holds one player; starting a sound stops whatever that channel was playing.
        stop(channel);
        Player player = players[id];
        // A count of 0 or less plays the sound once.
        player.setLoopCount(count > 0 ? count : 1);
        VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
        if (control != null) {
            control.setLevel(volume);
        }
        // MMAPI media time is in microseconds.
        player.setMediaTime(start);
        player.start();
        channels[channel] = player;
    }

    static void stop(int channel) throws Exception {
        Player player = channels[channel];
        // The channel is emptied before stopping, so it reads as free even if stop throws.
        channels[channel] = null;
        if (player != null && player.getState() == Player.STARTED) {
            player.stop();
        }
    }

    static boolean isPlaying(int channel) {
        return channels[channel] != null && channels[channel].getState() == Player.STARTED;
    }

    /**
     * Closing the players means prepare makes them anew before they are used again.
     */
    static void release() {
        for (int channel = 0; channel < channels.length; channel++) {
            channels[channel] = null;
        }
        for (int id = 0; players != null && id < players.length; id++) {
            if (players[id] != null) {
                players[id].close();
                players[id] = null;
            }
        }
    }
}
