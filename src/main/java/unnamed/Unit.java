/*
 * Models one board object as packed arrays that Dungeon also reads: pos holds screen coordinates,
 * a movement target and a delay, state holds cells, direction, animation row and frame, mode and
 * timers, and config packs frame skip, type, step size and two more bytes. The board drives it
 * through performTurn: a negative argument is a tick that animates and runs the logic of the
 * current mode, and a non-negative one fires a script event. Movement takes two steps: getNeighbor
 * or interactWith store a target in pos[3..4], then stepToward moves there over several ticks. On
 * arrival a unit notifies others on its cell through alertOthers, flagPursuers, pressSwitch,
 * triggerHiders and updateLinks, and they answer through their own performTurn.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public class Unit 
{
	/**
	 * Screen x and y in 0 and 1, the delay counted down by performTurn in 2, and the target x and
	 * y in 3 and 4; during a push the hero's target stays at a fixed offset from the block's.
	 */
	public short[] pos;

	/**
	 * Cell x/y in 0-1, home cell in 2-3, a wait timer in 4, two packed nibbles in 5, frame index
	 * in 6, animation row in 7 (negative means hidden), script index in 8, direction 0-3 in 9,
	 * mode in 10, and a saved frame or previous mode in 11.
	 */
	public byte[] state;
	
	public Dungeon board;

	/**
	 * Animation rows indexed by state[7], each an array of frame groups drawn through board.stage;
	 * when null the unit is never drawn and setMode keeps it hidden.
	 */
	public int[][] frames;
	
	/**
	 * Bits 0-3 frame skip, 4-9 type, 10-15 subtype used as step size, and 16-23 and 24-31 passed
	 * to findObstacle; skip 3, type 4 and subtype 2 give 3 + 4*16 + 2*1024 = 2115.
	 */
	public int config;
	/**
	 * When longer than the current row, it stretches the animation pass to its own length; setMode
	 * and reset clear it.
	 */
	public int[] pathCache;
	public boolean hit;
	
	public Unit master = null;
	
	/**
	 * Script run by performTurn for units whose script index is not positive.
	 */
	public static int[] codes = { 273678752, 689963808, -1991245422 };

	public Unit(Dungeon board, int posBuffer, int stateBuffer)
	{
		this.board = board;
		
		// The defaults 5 and 12 are the smallest lengths the indexes used below need.
		if (posBuffer <= 0)
			posBuffer = 5;
		
		if (stateBuffer <= 0)
			stateBuffer = 12;
		
		pos = new short[posBuffer];
		state = new byte[stateBuffer];
		
		state[7] = -1;
	}
	
	/**
	 * Fires event 4 on the first entity on this unit's cell that is frameless or has a positive
	 * script index, then stops; the loop does not exclude this unit itself.
	 */
	public final void alertOthers()
	{
		Unit u;
		
		for (int i = 0; i < board.entities.size(); i++)
		{
			u = (Unit)board.entities.elementAt(i);
			
			if ((u.frames != null) && (u.state[8] <= 0))
				continue;
			
			if ((u.state[0] != state[0]) || (u.state[1] != state[1]))
				continue;
			
			u.performTurn(4);
		
			break;
		}
	}

	/**
	 * Fires event 3 on each special object exactly one cell behind this unit, against state[9];
	 * objects on the same cell are skipped, since a zero direction component would otherwise match
	 * them. Walking from the end keeps the remaining indexes valid if an event removes the current
	 * object.
	 */
	public final void flagPursuers()
	{
		Unit u;
		
		for (int i = board.specialObjects.size() - 1; i >= 0; i--)
		{
			u = (Unit)board.specialObjects.elementAt(i);
			
			if ((u.state[0] == state[0]) && (u.state[1] == state[1]))
				continue;
			
			if (((u.state[0] == state[0]) && (u.state[1] == (state[1] + Dungeon.DIRECTIONS[(state[9] + 2) % 4][1]))) ||
			    ((u.state[1] == state[1]) && (u.state[0] == (state[0] + Dungeon.DIRECTIONS[(state[9] + 2) % 4][0]))))
			{
				u.performTurn(3);
			}
		}
	}
	
	/**
	 * Hidden units and mode 5 count as finished; with playerCheck, types 6 and above also count.
	 */
	public final boolean isFinished(boolean playerCheck)
	{
		if (state[7] < 0)
			return true;
		
		if (state[10] == 5)
			return true;
		
		if (playerCheck)
		{
			int kind = (config >> 4) & 63;
		
			if (kind >= 6)
				return true;
		}
		
		return false;
	}
	
	/**
	 * Tests bounds against rc in board coordinates, without the camera offset updateVisible adds;
	 * the frame group is picked by the two upper config bytes.
	 */
	public final boolean checkHit(short[] rc)
	{
		int w = (config >> 16) & 0xFF;
		int h = (config >> 24) & 0xFF;
		
		if (frames == null)
			return false;
		
		if (isFinished(false))
			return false;
		
		short[] coords = new short[4];
		
		// Types 1 and 3 in mode 7 are tested at their target pos[3..4] rather than where they are
		// drawn.
		if ((getType() == 1) || (getType() == 3))
		{
			if (state[10] == 7) // Being pushed
			{
				board.stage.computeGroupBounds(pos[3], pos[4], frames[w][h], coords, -1);
				return GameScreen.intersectRects(rc, coords);
			}
		}
		
		board.stage.computeGroupBounds(pos[0], pos[1], frames[w][h], coords, -1);
		
		return GameScreen.intersectRects(rc, coords);
	}
	
	/**
	 * Direction is move mod 4 while the row takes the full value, so setMode(16 + d, 5) picks row
	 * 16+d facing d. The frame restarts at 0, so callers that must keep it save state[6] and
	 * restore it afterwards.
	 */
	public final void setMode(int move, int mode)
	{
		state[9] = (byte)(move % 4);
		state[10] = (byte)mode;
		pathCache = null;
		
		if (frames == null)
			state[7] = -1;
		else
		{
			state[6] = 0;
			state[7] = (byte)move;
		}
	}
	
	/**
	 * Low nibble is the behavior and high nibble the turning side read by interactWith;
	 * setNibbles(1, 2) stores 0x12 = 18.
	 */
	public final void setNibbles(int one, int two)
	{
		state[5] = (byte)(((one & 0xF) << 4) + (two & 0xF));
	}
	
	public final int getHighNibble()
	{
		// The mask undoes sign extension: stored 0x92 is byte -110, which shifts to -7 and masks
		// back to 9.
		return (state[5] >> 4) & 0xF;
	}
	
	public final int getLowNibble()
	{
		return state[5] & 0xF;
	}
	
	/**
	 * Re-places the unit hidden on a cell with script index mode; a non-null icon set also
	 * replaces config and frames. Clearing pos[2] cancels any pending delayed event 8.
	 */
	public final void reset(int cellX, int cellY, int[][] iconSet, int configuration, int mode)
	{
		setTile(cellX, cellY);

		hit = false;
		pathCache = null; 		
		state[8] = (byte)mode;
		state[7] = -1;
		
		if (iconSet != null)
		{
			config = configuration;
			
			frames = iconSet;
			
			int id = (config >> 4) & 63;
			
			// Moving the target y too keeps pos[4] equal to pos[1], so getNeighbor still treats
			// the unit as at rest.
			if ((id >= 17) && (id <= 19))
				pos[1] = pos[4] = (short)(pos[1] - 1);
			
			// Initial saved frame, copied into state[6] when getNeighbor starts a push.
			state[11] = 2;
		}

		pos[2] = 0;
	}
	
	/**
	 * Sort key. Below mapType 2 it uses the screen y. Otherwise it uses row*100 + 100 - column, so
	 * cell (3, 2) gives 297. That ordering holds only while column stays under 100.
	 */
	public final int sortKey(int mapType)
	{
		if (mapType < 2)
			return pos[1];
		
		int key = (state[1] * 100) + 100;
		
		key -= state[0];
		
		return key;
	}
	
	/**
	 * Frameless units are visible when their cell lies in the camera's cell range widened by one
	 * cell each side; drawn units when their camera-shifted bounds meet rc. On a change, units
	 * with row above 0 get event 5 on appearing or 12 on disappearing, and dirty bit 4 is set.
	 */
	public final boolean updateVisible(short[] rc)
	{
		boolean hit = (state[7] >= 0) || (frames == null);
		
		if (hit)
		{
			if (frames == null)
			{
				hit = (state[0] >= board.cameraState[2] - 1) && (state[0] < board.cameraState[4] + 1) &&
				      (state[1] >= board.cameraState[3] - 1) && (state[1] < board.cameraState[5] + 1);
			}
			else
			{
				short[] coords = {0, 0, 0, 0};
					
				int px = pos[0] + board.cameraState[6];
				int py = pos[1] + board.cameraState[7];
				
				int[] iconSet = frames[state[7]];
					
				// Clamped because a pathCache can carry state[6] past the row's last frame.
				int frame = Math.min(state[6], iconSet.length - 1);
					
				board.stage.computeGroupBounds(px, py, iconSet[frame], coords, -1);
				hit = GameScreen.intersectRects(rc, coords);
			}
		}
						
		if (this.hit != hit)
		{
			if (state[7] > 0)
			{
				if (hit)
					performTurn(5);
				else
					performTurn(12);
			}
				
			board.dirty |= 4;
			this.hit = hit;
		}
		
		return hit;
	}
	
	/**
	 * Hides the unit: a negative row is never drawn and counts as finished.
	 */
	public final void deactivate()
	{
		state[7] = -1;
	}
	
	/**
	 * Puts the unit on a cell: current and home cell, screen position, and no pending move.
	 */
	public final void setTile(int cellX, int cellY)
	{
		state[0] = state[2] = (byte)cellX;
		state[1] = state[3] = (byte)cellY;
		board.tileToScreen(state[2], state[3], pos);
		pos[3] = pos[0];
		pos[4] = pos[1];
	}
	
	public void onUpdate(int delta, boolean animated)
	{
	}
	
	/**
	 * Draws the current frame of row state[7] shifted by the camera offset in cameraState[6..7],
	 * clamped like updateVisible.
	 */
	public final void draw(Graphics gc, short[] rc)
	{
		if (state[7] < 0)
			return;
		
		int px = pos[0] + board.cameraState[6];
		int py = pos[1] + board.cameraState[7];
		
		board.stage.drawGroup(gc, frames[state[7]], px, py, Math.min(state[6], frames[state[7]].length - 1), -1, rc);
	}
	
	/**
	 * Drops the unit from entities and from the extra list its type belongs to. Type 0 instead
	 * stays drawn on its row's last frame and sets inMenu, which makes performTurn and findTarget
	 * return early.
	 */
	public final void remove()
	{
		board.entities.removeElement(this);
		
		if (getType() == 2)
			board.floorObjects.removeElement(this);
		
		else if (getType() == 11) 
			board.specialObjects.removeElement(this);
		
		else if (getType() == 0)
		{
			state[6] = (byte)(frames[state[7]].length - 1);
			
			board.inMenu = true;
		}
	}
	
	/**
	 * state is filled in place, so its length must match what save wrote; pos then state mirrors
	 * save's order.
	 */
	public final void load(DataInputStream dis) throws Exception
	{
		pos = (short[])GameScreen.readArray(dis, 0, 2);
		dis.read(state);
	}
	
	public final void save(DataOutputStream dos) throws Exception
	{
		GameScreen.writeArray(dos, pos, 2);
		
		dos.write(state);
	}
	
	/**
	 * True when the hero shares this unit's row or column, this unit faces the hero along it, and
	 * no obstacle other than the hero is on the cells strictly between. At (2,1) facing down with
	 * the hero at (2,5), rows 2, 3 and 4 are checked.
	 */
	public final boolean isPathClear()
	{
		if ((board.hero.state[0] != state[0]) && (board.hero.state[1] != state[1]))
			return false;
		
		if (board.hero.state[0] == state[0])
		{
			// A zero component means facing across the line, a negative product facing away.
			if (((Dungeon.DIRECTIONS[state[9]][1]) == 0)
					|| ((Dungeon.DIRECTIONS[state[9]][1] * (board.hero.state[1] - state[1])) < 0))
				return false;
			
			else if (Dungeon.DIRECTIONS[state[9]][1] > 0)
			{
				for (int x = state[1] + 1; x < board.hero.state[1]; x++)
				{
					Unit u;
					
					short[] rc = new short[2];
					
					board.tileToScreen(state[0], x, rc);
					
					if (((u = board.findObstacle(rc[0], rc[1], (config >> 16) & 0xFF, 
							(config >> 24) & 0xFF, this, true)) != null) && (u != board.hero))
						return false;
				}
			}
			else
			{
				for (int x = state[1] - 1; x > board.hero.state[1]; x--)
				{
					Unit u;
					
					short[] rc = new short[2]; 
					
					board.tileToScreen(state[0], x, rc);
					
					if (((u = board.findObstacle(rc[0], rc[1], (config >> 16) & 0xFF, 
							(config >> 24) & 0xFF, this, true)) != null) && (u != board.hero))
						return false;
				}
			}
		}
		else if (state[1] == board.hero.state[1])
		{
			if ((Dungeon.DIRECTIONS[state[9]][0]) == 0
					|| ((Dungeon.DIRECTIONS[state[9]][0] * (board.hero.state[0] - state[0])) < 0))
				return false;
			
			else if (Dungeon.DIRECTIONS[state[9]][0] > 0)
			{
				for (int x = state[0] + 1; x < board.hero.state[0]; x++)
				{
					Unit u;
					
					short[] rc = new short[2];
					
					board.tileToScreen(x, state[1], rc);
					
					if (((u = board.findObstacle(rc[0], rc[1], (config >> 16) & 0xFF, 
							(config >> 24) & 0xFF, this, true)) != null) && (u != board.hero))
						return false;
				}
			}
			else
			{
				for (int x = state[0] - 1; x > board.hero.state[0]; x--)
				{
					Unit u;
					
					short[] rc = new short[2];
					
					board.tileToScreen(x, state[1], rc);
					
					if (((u = board.findObstacle(rc[0], rc[1], (config >> 16) & 0xFF, 
							(config >> 24) & 0xFF, this, true)) != null) && (u != board.hero))
						return false;
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Mode-0 logic chosen by type, despite the parameter name; animated is true on the tick a row
	 * pass has just finished.
	 */
	private void updateBehavior(int delay, boolean animated)
	{
		Unit u;
		
		if (frames == null)
			return;
		
		switch (delay)
		{
			case 15:
				if (state[7] != 0) 
				{
					if (animated)
						setMode(3, 0);
				}
			break;
			
			// Type 0 alternates rows: once timer state[4] runs out it switches from rows 0-3 to 4
			// plus direction, and after the next finished pass returns to the plain direction row
			// with a new delay of 20 plus board.randomInt(50).
			case 0:
				if (state[4] > 0)
					state[4]--;
				
				if (state[4] <= 0)
				{
					if ((state[7] > 3) && animated)
					{
						setMode(state[9], 0);
						state[4] = (byte)(20 + board.randomInt(50));
					}
					else if (state[7] < 4)
					{
						setMode(4 + state[9], 0);
					}
				}
			break;
			
			// getNeighbor returns null after storing the free cell ahead as target, so mode 1 then
			// walks there.
			case 4:
			case 5:
				if ((u = getNeighbor(state[9])) != null)
				{
					interactWith(u);
					setMode(state[9] , 0);
				}
				else
				{
					setMode(state[9], 1);
				}
			break;
			
			case 6:
				setMode(0, 11);
			break;
		}
	}

	/**
	 * Turns this unit away from a blocking target using the behavior and side in state[5];
	 * branches that change direction save and restore state[6] because setMode resets the frame.
	 */
	public final void interactWith(Unit target)
	{
		int behavior = getLowNibble();
		int rotation = getHighNibble();
		
		if (target == null)
			return;
		
		Unit u;
		
		boolean backupFlag = false;
		
		// A block reverses behaviors 0-2; getNeighbor moves pos[3..4] only when the reversed cell
		// is free, so comparing them shows whether it was.
		if (((target.getType() == 1) || (target.getType() == 3)) && (behavior < 3))
		{
			state[9] = (byte)((state[9] + 2) % 4);
			
			short px = pos[3];
			short py = pos[4];
			
			getNeighbor(state[9]);
			
			// Turn back if the reversed direction is blocked as well
			if ((px == pos[3]) && (py == pos[4]))
				state[9] = (byte)((state[9] + 2) % 4);
			
			int frame = state[6];
			
			setMode(state[9], 0);
			state[6] = (byte)frame;
			
			backupFlag = true;
		}
		else
		{
			switch (behavior)
			{
				// Turns one step at a time, up on side 0 and down otherwise, trying at most four
				// directions and stopping at a free cell or the hero. From 1 on side 0 it tries 2,
				// 3, 0, then 1, ending where it began if nothing is free.
				case 0:
				case 1:
				case 4:
				{
					byte d = state[9];
					
					for (int v = 0; v < 4; v++)
					{
						if (rotation == 0)
							d++;
						else
							d--;
						
						if (d < 0)
							d = (byte)(Dungeon.DIRECTIONS.length - 1);
						
						if (d > Dungeon.DIRECTIONS.length - 1)
							d = 0;
						
						u = getNeighbor(d);
						
						if ((u == null) || (u == board.hero))
							break;
					}
					
					// A difference of 2, such as 1 and 3, means the unit reversed.
					if (Math.abs(d - state[9]) == 2)
						backupFlag = true;
					
					int index = state[6];
					
					state[9] = d;
					setMode(state[9], state[10]);
					
					state[6] = (byte)index;
				}
				break;
				
				case 2:
				{
					state[9] = (byte)((state[9] + 2) % 4);
					
					int px = pos[3];
					int py = pos[4];
					
					getNeighbor(state[9]);
					
					if ((px == pos[3]) && (py == pos[4]))
						state[9] = (byte)((state[9] + 2) % 4);
					
					int index = state[6];
					
					setMode(state[9], 0);
					state[6] = (byte)index;
				}
				break;
				
				// Cancels a pending move by making the target the current position.
				case 3:
					pos[3] = pos[0];
					pos[4] = pos[1];
				break;
			}
		}
		
		if (backupFlag)
		{
			// Flip the turning side after a reversal
			if (behavior == 1)
			{
				if (rotation == 0)
					setNibbles(1, behavior);
				else
					setNibbles(0, behavior);
			}
		}
	}
	
	/**
	 * Used as the step size by stepToward and findTarget.
	 */
	public final int getSubtype()
	{
		return (config >> 10) & 63;
	}
	
	public final int getType()
	{
		return (config >> 4) & 63;
	}
	
	/**
	 * Moves one step of speed toward pos[3..4] along state[9], recomputes the cell, and returns
	 * true once the target is reached; type 0 also recentres the camera.
	 */
	public final boolean stepToward(int speed)
	{
		short[] rc = board.stepInDirection(pos[0], pos[1], speed, state[9]);
		
		short opx = rc[0];
		short opy = rc[1];
		
		// Snap to the target once the step would reach or pass it
		if (((pos[3] - opx) * Dungeon.DIRECTIONS[state[9]][0]) <= 0
			    && ((pos[4] - opy) * Dungeon.DIRECTIONS[state[9]][1]) <= 0)
		{
			pos[0] = pos[3];
			pos[1] = pos[4];
					
			short[] tile = board.screenToTile(pos[0], pos[1], null, true);
			state[0] = (byte)tile[0];
			state[1] = (byte)tile[1];
			
			if (getType() == 0)
				board.centerCamera(pos[0], pos[1], false, false);
			
			return true;
		}
		else
		{
			pos[0] = opx;
			pos[1] = opy;
					
			short[] tile = board.screenToTile(pos[0], pos[1], null, true);
			state[0] = (byte)tile[0];
			state[1] = (byte)tile[1];
			
			if (getType() == 0)
				board.centerCamera(pos[0], pos[1], false, false);
			
			return false;
		}
	}
	
	/**
	 * A non-negative delay is an event id that runs the unit's script, or codes when the script
	 * index is not positive, and returns its result; framed type 0 units ignore events. A negative
	 * delay is a tick that animates, runs the logic of mode state[10] and counts down pos[2].
	 */
	public final boolean performTurn(int delay)
	{
		Unit u;
		
		if (board.heroMoving)
			return false;
		
		if (board.inMenu)
			return false;
		
		int tc = (config >> 4) & 63;
		int skip = config & 0xF;
		
		// Types 4 and 5 lower board.timeAlert to their distance from the hero in whole tiles per
		// axis, so the closest one wins.
		if ((tc == 4) || (tc == 5))
		{
			int dist = Math.abs(pos[0] - board.hero.pos[0]) / board.tileSize[0];
			
			dist += Math.abs(pos[1] - board.hero.pos[1]) / board.tileSize[1];
			
			if (dist < board.timeAlert)
				board.timeAlert = (byte)dist;
		}
		
		if (delay >= 0)
		{
			if ((tc <= 0) && (frames != null))
				return false;
			
			if (state[8] > 0)
				return board.runScript(board.scripts[state[8]], delay, 
						board.levelFlag(-1, state[8], 0, false), board.levelFlag(-1, 0, 0, false), 
						board.messages[state[8]], this);
			else
				return board.runScript(codes, delay, 1, board.levelFlag(-1, 0, 0, false), board.messages[0], this);
		}
		
		boolean activeAnim = false;
		boolean endRep = false;
		
		if (state[7] >= 0)
		{
			// With skip 2 or more frames advance only when counters[0] is a multiple of skip, so
			// skip 3 animates every third tick.
			if ((frames != null) && ((skip < 2) || ((board.counters[0] % skip) == 0)))
			{
				int frameCount = frames[state[7]].length;
				
				if ((pathCache != null) && (frameCount < pathCache.length))
					frameCount = pathCache.length;
				
				// Mode 10 holds the frame; wrapping to 0 sets endRep, which several modes wait
				// for.
				if (state[6] + 1 < frameCount)
				{
					if (state[10] != 10)
						state[6]++;
					
					if ((pathCache != null) && (state[6] == ((pathCache.length * 2) / 3)))
					{
					}
				}
				else
				{
					state[6] = 0;
					
					endRep = true;
				}
				
				board.dirty |= 1;
				activeAnim = true;
			}
		}
		
		switch (state[10])
		{
			case 0:
				updateBehavior(tc, endRep);
			break;
			
			// Types 4 and 5 step only on frames 2 and 3 of their row, type 0 on every tick.
			case 1:
				if (frames != null)
				{
					if (((tc == 4) || (tc == 5)) && ((state[6] == 2) || (state[6] == 3)))
					{
						if (stepToward(getSubtype()))
						{
							if (((u = getNeighbor(state[9])) != null) && (u != board.hero))
								interactWith(u);
							
							triggerHiders();
						}
					}
					else if ((tc == 0) && stepToward(getSubtype()))
					{
						// Type 0 on arrival keeps its frame in state[11] for a later push, stands,
						// and notifies its cell; if alertOthers opened a menu the turn stops
						// before switches are pressed.
						state[11] = state[6];
						setMode(state[9], 0);
						
						state[4] = (byte)(20 + board.randomInt(50));
						
						alertOthers();
						
						if (board.inMenu)
							return false;
						
						flagPursuers();
						pressSwitch();
					}

					if ((tc == 4) || (tc == 5))
					{
						// A non-hero ahead goes to interactWith; the hero ahead is put in mode 5
						// on row 16 plus its direction, with the sound only when it was not
						// already in mode 5.
						if ((u = findTarget()) != null)
						{
							if (u != board.hero)
								interactWith(u);
							else
							{
								if (board.hero.state[10] != 5)
									board.playSound(5, 1);
								
								board.hero.setMode(16 + board.hero.state[9], 5);
							}
						}
						
						// Mode 2 waits one finished pass and then enters mode 6.
						if ((tc == 5) && isPathClear())
							setMode(4 + state[9], 2);
					}
					else if (tc == 0)
					{
						if (board.inMenu)
							return false;
						
						if ((u = findTarget()) != null)
						{
							if ((u.getType() == 4) || (u.getType() == 5))
							{
								if (board.hero.state[10] != 5)
									board.playSound(5, 1);
							
								board.hero.setMode(16 + board.hero.state[9], 5);
							}
						}
					}
				}
			break;
						
			case 2:
				if (endRep)
					setMode(state[9], 6);
			break;
						
			case 3: // Pushing a block
				// The block clears hero.pushedBlock when it arrives in mode 7, so until then the
				// hero moves at the block's speed and afterwards snaps to its target; mode 10, set
				// by updateLinks, is left in place.
				if (board.hero.pushedBlock == null)
				{
					state[11] = state[6];
					pos[0] = pos[3];
					pos[1] = pos[4];
				
					short[] rc = board.screenToTile(pos[0], pos[1], null, true);
				
					state[0] = (byte)rc[0];
					state[1] = (byte)rc[1];
				
					if (state[10] != 10)
						setMode(state[9], 0);
				
					board.centerCamera(pos[0], pos[1], false, false);
					board.hero.pushedBlock = null;
					board.hero.state[4] = (byte)(20 + board.randomInt(50));
				
					flagPursuers();
					pressSwitch();
					alertOthers();
				}
				else
					stepToward(board.hero.pushedBlock.getSubtype());
			break;
						
			case 4:
				if (state[4] > 0)
					state[4]--;
				else
					setMode(state[9], 0);
			break;
						
			case 5: // Dead
				if (endRep)
					remove();
			break;
						
			// Advancing on the ticks the skip check passed over makes mode 6 animate every tick.
			case 6:
				if ((skip >= 2) && ((board.counters[0] % skip) != 0))
				{
					if (++state[6] > (frames[state[7]].length - 1))
						state[6] = 0;
				}
						
				if ((u = findTarget()) != null)
				{
					if (u != board.hero)
					{
						interactWith(u);
						setMode(state[9], 1);
					}
					else
					{
						if (board.hero.state[10] != 5)
							board.playSound(5, 1);
				
						board.hero.setMode(16 + board.hero.state[9], 5);
					}
				}
						
				if (stepToward(getSubtype())) 
				{
					if ((u = getNeighbor(state[9])) != null)
					{
						interactWith(u);
						setMode(state[9], 1);
					}
				
					triggerHiders();
				}
			break;
						
			case 7: // Being pushed
				if (frames != null)
				{
					// On arrival the block stands, ends the push and updates the floor objects it
					// enters or leaves.
					if (stepToward(getSubtype()))
					{	
						setMode(0, 0);
						
						board.hero.pushedBlock = null;
							
						updateLinks();
					}
				}
			break;
			
			// Modes 8 and 9 are set by updateLinks, which first copies the old mode into
			// state[11]; after a finished pass a mode differing from state[11] completes its
			// change and copies state[10] back so it runs once.
			case 8:
				if (endRep)
				{
					if (state[11] == 9)
					{
						setMode(1, 8);
						
						boolean mirrorTrigger = true;
						
						for (int i = 0; i < board.floorObjects.size(); i++)
						{
							u = (Unit)board.floorObjects.elementAt(i);
							
							if (u == this)
								continue;
							
							if (u.state[10] == 9)
							{
								mirrorTrigger = false;
								
								break;
							}
						}
						
						// Event 6 fires when no other floor object is in mode 9; the hero then
						// gets back the row and mode updateLinks stored, unless in mode 5.
						if (mirrorTrigger)
							performTurn(6);
						
						if (board.hero.state[10] != 5)
						{
							board.hero.setMode(board.hero.savedAnim, board.hero.pathCount);
							board.hero.state[4] = (byte)(20 + board.randomInt(50));
						}
						
						state[11] = state[10];
					}
				}
			break;
			
			case 9:
				if (endRep)
				{
					if (state[11] == 8)
					{
						boolean mirrorTrigger = true;
						
						for (int i = 0; i < board.floorObjects.size(); i++)
						{
							u = (Unit)board.floorObjects.elementAt(i);
							
							// Event 6 fires only if every other floor object is outside mode 9
							// with state[10] equal to state[11].
							if (u.state[10] != 9)
							{
								if (u.state[10] == u.state[11])
									continue;
							}
							
							if (u != this)
							{
								mirrorTrigger = false;
								
								break;
							}
						}
						
						setMode(0, 9);
						
						if (mirrorTrigger)
							performTurn(6);
						
						state[11] = state[10];
					}
				}
			break;
		}
		
		if (state[10] <= 3)
			onUpdate(board.stage.update(), activeAnim);
		
		// pos[2] is a delay in ticks; when it runs out, event 8 fires and its result is returned.
		if (pos[2] > 0)
		{
			pos[2]--;
			
			if (pos[2] <= 0)
				return performTurn(8);
		}
		
		return false;
	}
	
	/**
	 * Only the first switch on this cell is checked; in mode 11 it lights the board and moves to
	 * mode 12.
	 */
	public final void pressSwitch()
	{
		Unit lightSwitch;
			
		for (int i = 0; i < board.switches.size(); i++)
		{
			lightSwitch = (Unit)board.switches.elementAt(i);

			if ((lightSwitch.state[0] == state[0]) && (lightSwitch.state[1] == state[1]))
			{
				if (lightSwitch.state[10] == 11)
				{
					board.lightUp();
						
					lightSwitch.setMode(1, 12);
				}
					
				break;
			}
		}
	}
	
	/**
	 * Fires event 7 on every frameless entity on this unit's cell.
	 */
	public final void triggerHiders()
	{
		Unit u;
		
		for (int i = 0; i < board.entities.size(); i++)
		{
			u = (Unit)board.entities.elementAt(i);
			
			if ((u.state[0] != state[0]) || (u.state[1] != state[1]))
				continue;
			
			if (u.frames == null)
				u.performTurn(7);
		}
	}
	
	/**
	 * Floor objects in mode 9 on this cell go to mode 8 with this unit as master, and those it
	 * held elsewhere return to mode 9.
	 */
	public final void updateLinks()
	{
		Unit u;
		
		for (int i = 0; i < board.floorObjects.size(); i++)
		{
			u = (Unit)board.floorObjects.elementAt(i);
			u.state[11] = u.state[10];
			
			if ((u.state[0] == state[0]) && (u.state[1] == state[1]))
			{
				if (u.state[10] == 9)
				{
					u.setMode(2, 8);
					u.master = this;
					
					// Mode and row are kept in pathCount and savedAnim for mode 8 to restore; mode
					// 10 is skipped because it is the held mode set below.
					if (board.hero.state[10] != 10)
						board.hero.pathCount = board.hero.state[10];
					
					board.hero.savedAnim = board.hero.state[7];
					
					board.playSound(1, 1);
					
					board.hero.flagPursuers();
						
					if (board.hero.state[10] != 5)
						board.hero.setMode(board.hero.savedAnim, 10);
				}
			}
			else
			{
				if ((u.state[10] == 8) && (this == u.master))
				{
					u.setMode(3, 9);
					u.master = null;
					
					board.playSound(1, 1);
					board.hero.flagPursuers();
				}
			}
		}
	}
	
	/**
	 * Returns the obstacle at the point one subtype step ahead in the facing direction, or null.
	 */
	public final Unit findTarget()
	{
		if (board.inMenu)
			return null;
		
		short[] rc = board.stepInDirection(pos[0], pos[1], getSubtype(), state[9]);
		
		short px = rc[0];
		short py = rc[1];
				
		Unit u = board.findObstacle(px, py, (config >> 16) & 0xFF, 
				(config >> 24) & 0xFF, this, true);
		
		return u;
	}
	
	/**
	 * Returns the unit blocking the adjacent cell, or null after storing that cell's centre in
	 * pos[3..4] as target; types other than 4 and 5 return null without a target while moving.
	 * With 16x16 tiles, cell (2,3) and direction (1,0) give (56, 56).
	 */
	public final Unit getNeighbor(int direction)
	{
		if ((getType() != 4) && (getType() != 5))
		{
			if ((pos[3] != pos[0]) || (pos[4] != pos[1]))
				return null;	
		}
		
		int px = ((state[0] * board.tileSize[0]) + (board.tileSize[0] / 2)) +
				(Dungeon.DIRECTIONS[direction][0] * board.tileSize[0]);
		
		int py = ((state[1] * board.tileSize[1]) + (board.tileSize[1] / 2)) +
				(Dungeon.DIRECTIONS[direction][1] * board.tileSize[1]);
		
		Unit u = board.findObstacle(px, py, (config >> 16) & 0xFF, 
				(config >> 24) & 0xFF, this, true);

		if (u != null)
		{
			if (getType() == 0)
			{
				// Type 0 starts a push when the block's next cell is free (type 3 also needs
				// countdown above 0) and no push is running; the block's own getNeighbor call sets
				// its destination. pos[3..4] first hold the hero's offset from the block, then the
				// block's target plus it.
				if ((((u.getType() == 1) && (u.getNeighbor((byte)direction) == null)) || 
						((u.getType() == 3) && (u.getNeighbor((byte)direction) == null) && 
							(board.countdown > 0))) && (board.hero.pushedBlock == null))
				{
					setMode(12 + state[9], 3);
					
					state[6] = state[11];
					
					pos[3] = (short)(pos[0] - u.pos[0]);
					pos[4] = (short)(pos[1] - u.pos[1]);
					board.hero.pushedBlock = u;
					
					// setMode sets direction 0, so the push direction is written after it.
					u.setMode(0, 7);
					u.state[9] = (byte)direction;
					
					pos[3] = (short)(u.pos[3] + pos[3]);
					pos[4] = (short)(u.pos[4] + pos[4]);
				}
				else if ((u.getType() == 4) || (u.getType() == 5) || (u.getType() == 2))
				{
					pos[3] = (short)px;
					pos[4] = (short)py;
										
					return null;
				}
			}
			else
			{
				if (u.getType() == 0) 
				{
					pos[3] = (short)px;
					pos[4] = (short)py;
										
					return null;
				}
			}
		}
		else
		{
			// An empty cell still blocks type 3 once countdown reaches 0, reported as the unit
			// itself.
			if (getType() == 3)
			{
				if (board.countdown <= 0)
					u = this;
				else
				{
					pos[3] = (short)px;
					pos[4] = (short)py;
										
					return null;
				}
			}
			else
			{
				pos[3] = (short)px;
				pos[4] = (short)py;

				return null;
			}
		}
		
		return u;
	}
}
