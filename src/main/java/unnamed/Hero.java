package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * The player's unit. The direction keys turn it and walk it from tile to tile, or push the block
 * in front of it; holding a key keeps it walking.
 */
public final class Hero extends Unit
{
	/**
	 * Direction keys by facing (0 down, 1 right, 2 up, 3 left): the joystick code, then the
	 * number key.
	 */
	private static final int[][] KEYS = { {-2, Canvas.KEY_NUM8}, {-4, Canvas.KEY_NUM6}, {-1, Canvas.KEY_NUM2},
		{-3, Canvas.KEY_NUM4} };

	/** The block being pushed; the block clears it when it arrives. */
	public Unit pushedBlock = null;

	/** Row and mode kept while a plate animates (Unit.updateLinks), restored when it ends. */
	public byte savedAnim;
	public byte pathCount;

	public Hero(Dungeon board)
	{
		super(board, 0, 0);
	}

	/**
	 * An idle hero turns to the key's facing, then walks to the free tile there (getNeighbor has
	 * set the target) or has started pushing the block there; anything else it stays facing.
	 */
	public final void handleKey(int key, boolean pressed)
	{
		// Only an idle hero (state[10] is 0) takes keys; a key pressed during a step or any other
		// mode is dropped.
		if (state[10] != 0)
			return;
		
		for (int facing = 0; facing < KEYS.length; facing++)
		{
			if ((key != KEYS[facing][0]) && (key != KEYS[facing][1]))
				continue;
			
			// The hero turns even when the way is blocked, so a key against a wall still faces the
			// hero toward it.
			setMode(facing, 0);
			
			// null means the way is open or a push has begun; mode 8 + facing is the walk in that
			// facing.
			if (getNeighbor(facing) == null)
				setMode(8 + facing, 1);
			
			return;
		}
	}

	/**
	 * Every turn with the key held now: a hero that has just arrived walks on.
	 */
	public void onUpdate(int key, boolean animated)
	{
		// The held key comes back every turn, but handleKey ignores it until the hero is idle, so
		// the walk goes on one step at a time.
		handleKey(key, true);
	}
}
