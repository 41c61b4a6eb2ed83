import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// A small bank of sound channels. Each channel is a javax.microedition.media
// player opened on a resource bundled with the MIDlet, so callers name a channel by
// number and never deal with MMAPI directly.
//
// Every entry point catches its own failures and reports them through its return
// value, or not at all.

class Lib_sound
{
	static final int CHANNELS = 8;

	/**
	 * A null slot means the channel is closed or was never opened, and every entry point checks it
	 * through player().
	 */
	static final Player players[] = new Player[CHANNELS];
	static final int loops[] = new int[CHANNELS];
	static final int levels[] = new int[CHANNELS];

	static
		{
		for (int ch = 0; ch < CHANNELS; ch++)
			{
			// Until sound_loop or sound_volume change them, a channel plays once at full volume.
			loops[ch] = 1;
			levels[ch] = 100;
			}
		}

	public static int sound_open(int channel, String resource, String type)
		{
		if (!isChannel(channel))
			return 0;
		// Reopening a channel releases its old player first, so a failed open leaves the channel
		// empty rather than holding the previous sound.
		sound_close(channel);
		Player player = null;
		try
			{
			// Names with a leading slash resolve from the root of the JAR.
			player = Manager.createPlayer(FW.fw.getClass().getResourceAsStream(resource), type);
			player.realize();
			// A player that reports no content type is rejected.
			String realized = player.getContentType();
			if (realized == null || realized.length() == 0)
				{
				player.close();
				return 0;
				}
			// Prefetching here moves resource acquisition out of the first sound_play.
			player.prefetch();
			players[channel] = player;
			// A level set before the channel was opened is applied to the new player now.
			applyLevel(channel);
			return 1;
			}
		catch (Exception Exception_caught)
			{
			// A player that fails to realize or prefetch is closed, which releases its stream.
			if (player != null)
				player.close();
			return 0;
			}
		}

	public static int sound_play(int channel)
		{
		Player player = player(channel);
		if (player == null)
			return 0;
		try
			{
			// Restart from the top every time.
			player.stop();
			// The loop count can only be changed on a stopped player, which is why stop comes
			// first.
			player.setLoopCount(loops[channel]);
			player.setMediaTime(0);
			player.start();
			return 1;
			}
		catch (Exception Exception_caught)
			{
			return 0;
			}
		}

	public static void sound_pause(int channel)
		{
		Player player = player(channel);
		if (player == null)
			return;
		try
			{
			player.stop();
			}
		catch (Exception Exception_caught)
			{
			}
		}

	public static int sound_resume(int channel)
		{
		Player player = player(channel);
		if (player == null)
			return 0;
		try
			{
			player.start();
			return 1;
			}
		catch (Exception Exception_caught)
			{
			return 0;
			}
		}

	public static void sound_stop(int channel)
		{
		Player player = player(channel);
		if (player == null)
			return;
		try
			{
			player.stop();
			player.setMediaTime(0);
			}
		catch (Exception Exception_caught)
			{
			}
		}

	// A negative count loops forever, a positive count plays that many times, and
	// zero leaves the setting unchanged.
	public static void sound_loop(int channel, int count)
		{
		if (!isChannel(channel) || count == 0)
			return;
		// Takes effect at the next sound_play, so a sound already playing keeps its old count.
		loops[channel] = count < 0 ? -1 : count;
		}

	// Clamped to 0..100; ignored where the player has no VolumeControl.
	public static void sound_volume(int channel, int percent)
		{
		if (!isChannel(channel))
			return;
		levels[channel] = percent < 0 ? 0 : (percent > 100 ? 100 : percent);
		applyLevel(channel);
		}

	public static int sound_playing(int channel)
		{
		Player player = player(channel);
		try
			{
			return player != null && player.getState() == Player.STARTED ? 1 : 0;
			}
		catch (Exception Exception_caught)
			{
			return 0;
			}
		}

	// Duration in milliseconds of what was opened, or -1 when it is unknown.
	public static int sound_duration(int channel)
		{
		Player player = player(channel);
		if (player == null)
			return -1;
		try
			{
			long micros = player.getDuration();
			// getDuration reports microseconds and is negative when the duration is unknown, so
			// 2,500,000 gives 2500.
			return micros < 0 ? -1 : (int)(micros / 1000);
			}
		catch (Exception Exception_caught)
			{
			return -1;
			}
		}

	public static void sound_close(int channel)
		{
		Player player = player(channel);
		if (player == null)
			return;
		// The slot is cleared before closing, so it is empty even if close throws.
		players[channel] = null;
		try
			{
			player.close();
			}
		catch (Exception Exception_caught)
			{
			}
		}

	static void applyLevel(int channel)
		{
		Controllable player = players[channel];
		if (player == null)
			return;
		try
			{
			VolumeControl volume = (VolumeControl)player.getControl("VolumeControl");
			if (volume != null)
				volume.setLevel(levels[channel]);
			}
		catch (Exception Exception_caught)
			{
			}
		}

	static Player player(int channel)
		{
		return isChannel(channel) ? players[channel] : null;
		}

	static boolean isChannel(int channel)
		{
		return channel >= 0 && channel < CHANNELS;
		}
}
