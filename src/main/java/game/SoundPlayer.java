/*
 * Loads short .wav, .amr or .mid files into realized media players and plays one at a time. load()
 * creates a player for a file and returns its slot index, which play() and stopPlayer() take as
 * the sound id; there are at most 12 slots. Each playback first stops whatever currentSound names,
 * so starting a sound cuts off the previous one. The player arrays are static but created by the
 * private constructor, so getInstance() has to run before load() is called.
 */
package game;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {

    private static SoundPlayer instance = null;
    private boolean enabled = true;
    /**
     * Passed to VolumeControl.setLevel, which takes levels from 0 to 100.
     */
    public static int soundVolume = 100;

    public static final int NO_SOUND = -1;

    private static Player[] players;
    /**
     * A 2 marks a slot holding a loaded player; play and stopPlayer do nothing for slots still at
     * 0.
     */
    private static int[] playerTypes;

    private static int lastIndex = 0;

    private static final int MAX_SOUNDS = 12;

    /**
     * NO_SOUND when no sound is known to be playing.
     */
    private static int currentSound = -1;
    public static long startTimeMillis = -1;

    private SoundPlayer() {
        players = new Player[MAX_SOUNDS];
        playerTypes = new int[MAX_SOUNDS];

        // Starting at -1 makes the first load take slot 0.
        lastIndex = -1;
    }

    public static SoundPlayer getInstance() {
        if (instance == null) {
            instance = new SoundPlayer();
        }
        return instance;
    }

    public final void play(int soundID) {
        play(soundID, false);
    }

    private void play(int soundID, boolean checkPriority) {

        // NO_SOUND and ids of 12 or more are ignored.
        if (soundID < players.length && soundID != NO_SOUND) {
            if (!this.enabled) {
                return;
            }

            // refreshCurrent first drops a sound that has ended; a sound with a higher index still
            // playing then wins, e.g. with 5 playing, a request for 3 is dropped and one for 7
            // plays.
            if (checkPriority) {
                refreshCurrent();
                if (currentSound > soundID) {
                    return; // Discard the new sound while one with a higher index is playing
                }
            }

            // Stops the current sound before starting the new one, so only one sound plays at a
            // time.
            stopPlayer(currentSound);

            switch (playerTypes[soundID]) {
            case 2:
                VolumeControl volume;
                if ((volume = (VolumeControl) players[soundID].getControl("VolumeControl")) != null)
                    volume.setLevel(soundVolume);
                boolean started = false;
                int attempts = 0;
                // Up to five start attempts; if all fail, currentSound stays NO_SOUND from the
                // stop above.
                while (!started && attempts < 5) {
                    try {
                        players[soundID].start();
                        currentSound = soundID;
                        started = true;

                        startTimeMillis = System.currentTimeMillis();

                    } catch (MediaException e) {
                        e.printStackTrace();
                        ++attempts;
                    }
                }
                break;

            }

        }
    }

    public static void stopPlayer(int soundID) {
        if (soundID < players.length && soundID != NO_SOUND) {

            boolean stop = false;
            switch (playerTypes[soundID]) {
            case 2:
                // Retries until stop() succeeds.
                while (!stop) {
                    try {
                        players[soundID].stop();
                        stop = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            }

            currentSound = NO_SOUND;

        }
    }

    /**
     * @param soundPath
     * @return identificador del sonido (soundID)
     */
    public static int load(String soundPath) {
        // Advances on every call, even one that returns -1, so a failed load still uses a slot.
        lastIndex ++;

        if (soundPath == null) {
            return -1;
        }

        if (lastIndex >= players.length) {
            // Número máximo de sonidos alcanzado
            return -1;
        }
        // The extension is taken from the last '.', in lower case; a path without a dot yields the
        // whole path, which matches no format.
        String format = soundPath.substring(Math.max(0, soundPath.lastIndexOf('.')))
                .toLowerCase();
        if (format.equals(".wav") || format.equals(".amr") || format.equals(".mid")) {

            byte[] data = ResourceLoader.getInstance().readFile(
                    soundPath);
            if(data == null) {
                return -1;
            }

            try {
                ByteArrayInputStream input = new ByteArrayInputStream(data);
                if (format.equals(".mid")) {
                    format = "audio/midi";
                } else {
                    // ".wav" becomes "audio/wav" and ".amr" becomes "audio/amr".
                    format = "audio/" + format.substring(1);
                }

                Player player = Manager.createPlayer(input, format);
                // The player is realized before it is stored, so play() can ask it for a
                // VolumeControl.
                player.realize();


                players[lastIndex] = player;
                playerTypes[lastIndex] = 2;

                return lastIndex;


            } catch (Exception e) {
                e.printStackTrace();

                return -1;
            }
        }

        return -1;
    }

    /**
     * Clears currentSound once its player is no longer in the STARTED state, so a finished sound
     * no longer blocks lower-priority ones.
     */
    private static int refreshCurrent() {

        if (currentSound == NO_SOUND) {
            return currentSound;
        } else {
            switch (playerTypes[currentSound]) {
            case 2:

                if (players[currentSound].getState() != Player.STARTED) {
                    currentSound = NO_SOUND;
                }

                break;
            }
        }

        return currentSound;
    }

    public final void stopAll() {

        // Covers every slot handed out so far; stopPlayer skips slots that hold no player.
        for (int i = 0; i <= lastIndex; i++) {
            stopPlayer(i);
        }

    }

}
