package unnamed;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * One of the game's sounds, played through the phone's media player. Where the phone cannot play
 * it, the sound stays silent and nothing is thrown.
 */
public final class Animation implements PlayerListener
{
    /**
     * Every sound made is added here and never removed, so activeCount sees all of them.
     */
    private static final Vector all = new Vector();

    private byte[] data;
    private Player player;
    private boolean playing;

    /** kind is the data's format; the clips are played as sampled sound (audio/x-wav). */
    public Animation(byte[] data, int kind)
    {
        this.data = data;
        all.addElement(this);
    }

    public void load(byte[] data)
    {
        this.data = data;
    }

    /** Plays the sound from its start, loops times in all (-1 for ever). */
    public void start(int loops)
    {
        // Closes any earlier player first, so restarting a sound never leaves two open.
        this.stop();
        try
        {
            // A new player is made on each start and reads the data from its first byte.
            this.player = Manager.createPlayer(new ByteArrayInputStream(this.data), "audio/x-wav");
            this.player.addPlayerListener(this);
            this.player.setLoopCount(loops);
            this.player.start();
            this.playing = true;
        }
        catch (Throwable e)
        {
            // On any failure the half-made player is closed and the sound counts as not playing.
            this.stop();
        }
    }

    /** Stops the sound. */
    public void stop()
    {
        this.playing = false;
        if (this.player != null)
        {
            try
            {
                this.player.close();
            }
            catch (Throwable e)
            {
            }
            this.player = null;
        }
    }

    public void playerUpdate(Player player, String event, Object data)
    {
        // Events from a player already replaced or closed by stop are ignored.
        if (player == this.player && (PlayerListener.END_OF_MEDIA.equals(event)
            || PlayerListener.CLOSED.equals(event) || PlayerListener.ERROR.equals(event)))
        {
            // The flag drops at the clip's end or on an error, so activeCount counts only sounds
            // still playing.
            this.playing = false;
        }
    }

    /** How many sounds are playing now. */
    public static int activeCount()
    {
        int count = 0;
        for (int i = 0; i < all.size(); i++)
        {
            if (((Animation) all.elementAt(i)).playing)
            {
                count++;
            }
        }
        return count;
    }
}
