/*
 * Manages sound clips in numbered slots, with players, loopCounts, levels and playing as parallel
 * arrays indexed by slot. load creates and prefetches a player for a slot. play starts a slot's
 * player under lock2, stopping running clips of lower level, and skips the start if a clip of
 * equal or higher level is running. pauseSounds stops started players and marks them in playing,
 * and resumeSounds restarts the marked ones at their stored levels; both do nothing until lock2 is
 * set.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public abstract class SoundPlayer extends ActiveObject implements PlayerListener
{
	/* Control commands */
	private static final int PC_LOOP_TIMES = 7;
	private static final int PC_SET_REPEAT = 8;
	private static final int PC_IS_PLAYING = 101;

	public Player[] players;

	public int[] loopCounts;
	public int[] levels;

	public boolean[] playing;

	public Object lock2 = null;

	/**
	 * Loads a clip into slot id, to play once; a negative id only reads the data and returns
	 * false.
	 */
	public final boolean load(String path, String type, int id)
	{
		byte data[];
		try
		{
			data = ResourceStore.loadBytes( path );
			// Any exception from reading the data or creating the player makes load return false.
			boolean cond = id >= 0;

			ByteArrayInputStream bais = new ByteArrayInputStream( data );
			if (cond)
			{
				Player createPlayer = createPlayer( bais, type );
				players[id] = createPlayer;
				cond = players[id] != null;
			}
			control( 2, id, 100L );
			return cond;
		}
		catch (Exception exception)
		{
			return false;
		}
	}

	// 1=prefetch,2=realize,4=deallocate,8=close,16=stop
	private static void applyStates(Player player, int states)
	{
		// Steps run in a fixed order (prefetch, realize, stop, deallocate, close) whatever the bit
		// order; an exception ends the sequence silently, skipping the later steps.
		try
		{
			if (( states & 1 ) > 0)
			{
				player.prefetch();
			}
			if (( states & 2 ) > 0)
			{
				player.realize();
			}
			if (( states & 16 ) > 0)
			{
				player.stop();
			}
			if (( states & 4 ) > 0)
			{
				player.deallocate();
			}
			if (( states & 8 ) > 0)
			{
				player.close();
			}
		}
		catch (Exception exception)
		{
		}
	}

	private final Player createPlayer(InputStream is, String type)
	{
		Player player;
		try
		{
			player = Manager.createPlayer( is, type );
			applyStates( player, 1 );
		}
		catch (Exception exception)
		{
			// A failed creation or prefetch returns null, so load stores an empty slot.
			player = null;
		}
		return player;
	}

	private final void refreshAll(boolean save)
	{
		if (save)
		{
			if (players != null)
			{
				for (int i = 0; i < players.length; i++)
				{
					stopPlayer( i, false );
				}
			}
		}
		else
		{
			if (players != null)
			{
				for (int i = 0; i < players.length; i++)
				{
					// Restarting goes through play, so the slot's stored level still decides
					// priority against any clip already running; the mark is cleared afterwards.
					if (playing[i])
					{
						play( i, levels[i] );
						playing[i] = false;
					}
				}
			}
		}
	}

	// Stops running players and marks them for resuming
	public final void pauseSounds()
	{
		if (lock2 != null)
		{
			synchronized (lock2)
			{
				refreshAll( true );
			}
		}
	}

	// Restarts the players marked for resuming
	public final void resumeSounds()
	{
		if (lock2 != null)
		{
			synchronized (lock2)
			{
				refreshAll( false );
			}
		}
	}

	public final void play(int id, int level)
	{
		if (isActive( 1 ))
		{
			synchronized (lock2)
			{
				boolean shouldPlay = id >= 0;
				int multiPlayerId = id;
				if (shouldPlay)
				{
					Player play = players[id];
					levels[id] = level;
					// A slot whose clip could not be created holds no player and plays nothing.
					if (play != null)
					{
						for (int i = 0; i < players.length; i++)
						{
							// Every slot is checked; the new clip's own slot already holds its level, so
							// a started clip there blocks the restart.
							if (players[i] != null && players[i].getState() == Player.STARTED)
							{
								// Example: a running level 3 clip is stopped for good when level 5
								// is requested, while a running clip at level 5 or another at
								// level 3 cancels the new start.
								boolean b1 = levels[i] < level;
								if (b1)
								{
									stopPlayer( i, true );
								}
								else
								{
									play = null;
								}
							}
						}
					}
					if (play != null)
					{
						try
						{
							applyStates( play, 2 );
							play.start();
						}
						catch (Exception exception)
						{
						}
					}
				}
			}
		}
	}

	private Player getPlayer(int i)
	{
		Player player = players[i];
		return player;
	}

	// Stops a started player; unless stopped for good it is marked for resuming
	private void stopPlayer(int multiPlayerId, boolean b)
	{
		boolean f = multiPlayerId >= 0;
		if (f)
		{
			synchronized (lock2)
			{
				boolean stop = b;
				int i = multiPlayerId;
				Player player;
				f = ( player = getPlayer( i ) ) != null;
				if (f)
				{
					int index = indexOf( player );
					// The resume mark goes to the first slot indexOf finds holding this same
					// player object.
					if (f = ( player.getState() == Player.STARTED ))
					{
						applyStates( player, 16 );
						if (stop)
						{
							control( 6, i, 0L );
							playing[index] = false;
						}
						else
						{
							playing[index] = true;
						}
					}
				}
			}
		}
	}

	private int indexOf(Player player)
	{
		int x = -1;
		for (int i3 = 0; i3 < players.length && x == -1; i3++)
		{
			if (( players[i3] != null ) && players[i3].equals( player ))
			{
				x = i3;
			}
		}
		return x;
	}

	public final void onStateChanged()
	{
		if (players != null)
		{
			for (int i = 0; i < players.length; i++)
			{
				// Every resume mark is cleared, so nothing stopped here comes back on
				// resumeSounds.
				playing[i] = false;
				stopPlayer( i, true );
			}
		}
	}

	private long control(int instruction, int i, long z)
	{
		long result = -1;
		// A negative slot returns -1, as do unlisted instructions and any exception, such as an
		// empty slot under PC_SET_REPEAT. PC_IS_PLAYING gives 1 only for a started player.
		// PC_SET_REPEAT turns a count of 0 into 1 and keeps the count for PC_LOOP_TIMES.
		boolean b2 = i >= 0;
		if (b2)
		{
			try
			{
				switch (instruction)
				{
					case PC_IS_PLAYING:
					{
						boolean f;
						Player player = getPlayer( i );
						if (player != null && player.getState() != Player.STARTED)
						{
							player = null;
						}

						f = player != null;
						if (f)
						{
							result = 1;
						}
						else
						{
							result = 0;
						}

						break;
					}
					case PC_SET_REPEAT:
					{
						long count = z;
						if (count == 0L)
						{
							count = 1;
						}
						players[i].setLoopCount( (int) count );
						loopCounts[i] = (int) count;
						result = 1;
						break;
					}
					case PC_LOOP_TIMES:
						result = loopCounts[i];
						break;
				}
			}
			catch (Exception exception)
			{
			}

		}
		return result;
	}

	public void playerUpdate(Player player, String event, Object obj)
	{
		// The event string is compared by reference with the PlayerListener constant.
		if (event == PlayerListener.END_OF_MEDIA)
		{
			indexOf( player );
			indexOf( player );
		}
	}
}
