import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundPlayer {
    // <editor-fold defaultstate="collapsed" desc="Variable Declarations">
    private boolean muted;
    private int     maxPlayers;

    /* The class used for loading all the sound resource */
    private static GraphicsUtil resourceLoader = new GraphicsUtil();

    private Player players[];
    private int currentIndex = -1;
    private int volume = -1;

    /* Sounds in limited formats are supported. Here we use arrays to record
       the supported formats; each extension maps to the MIME type at the same index. */
    private static final String[] MIME_TYPES =
    {
        "audio/midi",
        "audio/amr",
        "audio/mpeg",
        "audio/x-wav",
        "audio/x-mmf",
    };

    private static final String[] FILE_EXTENSIONS =
    {
        ".mid",
        ".amr",
        ".mp3",
        ".wav",
        ".mmf",
    };
    // </editor-fold>

    private final void allocatePlayers (int _max) {

        players = new Player[_max];
    }

    /**
     * Creates a new player and loads it with the given media file.
     * @param fname The media file name.
     * @return The index of the player in the players array, or -1 on failure.
     */
    private final int createPlayer (String fname) {
        int result;

        // are we over our allotted max players?
        for(result = 0; result < players.length && players[result] != null; result ++);
        if (result == players.length)
            return -1;

        // try to match up a proper mime-type
        int type;
        // When no extension matches, type ends equal to FILE_EXTENSIONS.length, which the check
        // below treats as "unknown format" and passes a null content type.
        for(type = 0; type < FILE_EXTENSIONS.length; type ++)
            if (fname.endsWith(FILE_EXTENSIONS[type]))
                break;
        
        // attempt to create the player
        try {
            InputStream in = SoundPlayer.resourceLoader.openResource(fname);
            if (type != FILE_EXTENSIONS.length)
                players[result] = Manager.createPlayer(in, MIME_TYPES[type]);
            else
                players[result] = Manager.createPlayer(in, null);

            // try pre-fetching (if it is not supported, we continue)
            try {
                // Realize and prefetch failures are swallowed so the player is still kept and its
                // index returned; playback may then only fail later on start.
                players[result].realize();
                players[result].prefetch();
            } catch(Exception ex1) {}
        } catch (Exception ex2) {
            // A failure here leaves the slot null, so the same slot is reused by the next load.
            result = -1;
        }
        
        return result;
    }

    /**
     * Starts the given player.
     * @param _index Player index.
     * @param _loops The number of times this media cycle.
     * @post This function will trash the existing playing sound.
     */
    private final void startPlayer (int _index, int _loops) {

        // An index outside 0..maxPlayers-1 throws ArrayIndexOutOfBoundsException here, before the
        // try block.
        if (players[_index] == null) return;

        // 0 actually means infinitely loop
        if (_loops == 0) _loops = -1;

        // start this player (trash any prior players)
        try {
            // Only one sound plays at a time: the previous player is stopped before this one
            // starts.
            stopPlaying();

            // Reset the player.
            try {
                players[_index].stop();
            } catch (Exception foo) {
            }
            try {
                // Rewinding to zero makes each play start from the beginning even if this player
                // was paused midway.
                players[_index].setMediaTime(0);
            } catch (Exception foo) {
            }

            // try setting how many times we should loop (if that is supported, we continue)
            try {
                players[_index].setLoopCount(_loops);
            } catch (Exception foo) {
            }
            // currentIndex must be set before applyVolume, since applyVolume only acts on the
            // current player.
            currentIndex = _index;
            applyVolume();
            players[currentIndex].start(); // this will start all the play
            // Volume is applied again after start because some players may reset their level when
            // they begin playing.
            applyVolume();
        } catch (Exception ex2) {
            return;
        }
    }

    /**
     * Stops the current player from running.
     */
    private final void stopPlaying () {

        // validate
        if (currentIndex < 0)
            return;

        // stop the player
        try {
            players[currentIndex].stop();
        } catch (Exception ex1) {
            // we are just going to ignore this one ...
        }

        currentIndex = -1;
    }

    /**
     * Changes the volume settings of the sound that is being played.
     */
    private final void applyVolume() {

        // A volume of -1 means none has been set yet, so the device default is left untouched.
        if (currentIndex < 0 ||
            volume < 0 || players[currentIndex] == null)
            return;

        try {
            VolumeControl volc = (VolumeControl)players[currentIndex].getControl("VolumeControl");
            if (volc != null)
                volc.setLevel(volume);
        } catch (Exception ex) {
            // we are just going to ignore this problem ...
        }
    }

    /**
     * Creates a new sound player manager that will instantiate at most the given
     * number of sound file objects.
     * @param _max The maximum number of sound file objects to hold.
     * @throws IllegalArgumentException thrown if max is not greater than zero.
     */
    public SoundPlayer (int _max) throws IllegalArgumentException {

        // validate argument
        if (_max <= 0) throw new IllegalArgumentException("0");

        // set variables
        allocatePlayers(_max);
        this.maxPlayers = _max;
    }

    /**
     * Loads the file resource specified by the given file name into a new player.
     * @param fname the media file name.
     * @return The index of the new player, or -1 on failure.
     */
    public final int load (String fname) {

        return createPlayer(fname);
    }

    /**
     * Plays the media file specified by the given index in the players array
     * by starting this media from the beginning.
     * @param index The player index.
     * @param loops The number of cycles this file should be looped (0 for infinite).
     */
    public final void play (int index, int loops) {

        // While muted, play is ignored entirely, and the requested sound is not queued.
        if (!muted)
            startPlayer(index, loops);
    }

    /**
     * Stops whichever player is currently playing; the index is ignored.
     */
    public void stop(int index) {

        stopPlaying();
    }

    /**
     * Sets the volume level for this media file.
     * @param level The sound's volume level.
     */
    public final void setVolume (int level) {

        volume = level;
        applyVolume();
    }

    /**
     * Flags whether the sound is muted or not.
     * @param value Flag if sound is muted or not.
     */
    public final void setMuted (boolean value) {

        // Muting stops the current sound; unmuting does not resume it, the next play call is
        // needed.
        if (value)
            stopPlaying();
        muted = value;
    }
}
