/*
 * Checks the game's core rules directly against the live world. Each test boots an emulated phone
 * on a new, empty in-memory record store, starts a new game and pauses it on the first level. It
 * then calls Dungeon, Unit, GameScreen and IoUtil methods while the game loop is held still. The
 * world, hero and units are read only after the pause menu appears. Units are fetched by index,
 * and the tests rely on their start cells.
 */
package jdev;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.util.MemoryRecordStoreManager;

import unnamed.Dungeon;
import unnamed.GameScreen;
import unnamed.IoUtil;
import unnamed.Unit;

/** The rules the jobs rest on, checked on the first level with the game paused. */
public class RulesTest
{
    private Phone phone;
    private Dungeon world;
    private Unit hero, crate, plate, guard, gate;

    @Before
    public void pausedInTheFirstLevel() throws Exception
    {
        phone = Phone.start(new MemoryRecordStoreManager()).toMenu();
        world = phone.world;
        // The store is new, so nothing loads yet; whatever loadState restores in
        // loadStateRestoresTheLevelEntry must come from the game started next.
        assertFalse("no state saved yet", world.loadState());
        phone.newGame();
        // The menu showing before the press is kept so awaitMenuAfter can wait for a different one
        // rather than the menu already on screen.
        Object before = phone.menu();
        phone.pressUntil(Phone.SOFT_LEFT, "pause menu", () -> !world.loaded);
        phone.awaitMenuAfter(before);
        hero = world.hero;
        // Start cells the tests rely on: the crate at (3,2), the plate at (3,4) and the gate at
        // (4,6).
        crate = phone.unit(1);
        plate = phone.unit(2);
        guard = phone.unit(4);
        gate = phone.unit(16);
    }

    @After
    public void end() throws Exception
    {
        // Ends the emulated phone so the next test boots its own with a fresh store.
        phone.end();
    }

    /** What stops unit when its hit box is centred on the pixel (x, y). */
    private Unit obstacle(Unit unit, int x, int y)
    {
        // Terrain blocks come back as unit itself, a blocking unit as that unit, and a free spot
        // as null; the two hit-box sizes are bytes 2 and 3 of config.
        return world.findObstacle(x, y, (unit.config >> 16) & 0xFF, (unit.config >> 24) & 0xFF, unit, true);
    }

    /** What stops unit on the centre of the cell (x, y). */
    private Unit obstacleAt(Unit unit, int x, int y)
    {
        // Cells are 24 pixels, so cell (2,2) maps to pixel (60,60) and cell (-1,1) to (-12,36),
        // off the map.
        return obstacle(unit, x * 24 + 12, y * 24 + 12);
    }

    private void setFloor(int x, int y, int kind)
    {
        // The low four bits hold the floor kind and the rest of the tile is kept; below, kind 0
        // reads as void floor and kind 1 makes the wall cell (0,1) passable.
        world.tileMap[y][x] = world.tileMap[y][x] & ~15 | kind;
    }

    @Test
    public void findObstacleStopsAtTheEdgeVoidWallsQuadrantsGatesAndUnits()
    {
        assertNull(obstacleAt(hero, 2, 2));
        assertSame("wall", hero, obstacleAt(hero, 0, 1));
        setFloor(0, 1, 1);
        assertNull(obstacleAt(hero, 0, 1));
        assertSame("map edge", hero, obstacleAt(hero, -1, 1));
        setFloor(2, 2, 0);
        assertSame("void floor", hero, obstacleAt(hero, 2, 2));

        // The cell (5,2), set to kind 3 next, takes its quadrant walls from entry 5. Value 1 walls
        // only the top-left quarter, so a box centred on the cell's bottom-right corner (144,72)
        // passes while one at the centre (132,60) stops. Value 4 walls the bottom-right quarter.
        world.wallFlags = new short[] {world.wallFlags[0], 0, world.wallFlags[2], 15, world.wallFlags[0], 1};
        setFloor(5, 2, 3);
        assertNull("top-left quadrant wall, box on the bottom-right corner", obstacle(hero, 144, 72));
        assertSame(hero, obstacle(hero, 132, 60));
        world.wallFlags[5] = 4;
        assertSame("bottom-right quadrant wall", hero, obstacle(hero, 144, 72));

        // Blocking depends on the mover: an open gate passes the hero but not a guard, and a guard
        // does not stop the hero while the hero does stop a guard.
        assertSame("shut gate", gate, obstacleAt(hero, 4, 6));
        gate.setMode(1, 0);
        assertNull("open gate", obstacleAt(hero, 4, 6));
        assertSame("a gate stops a guard even when open", guard, obstacleAt(guard, 4, 6));

        assertSame(crate, obstacleAt(hero, 3, 2));
        assertSame(crate, obstacleAt(guard, 3, 2));
        assertNull("the hero walks into a guard", obstacleAt(hero, guard.state[0], guard.state[1]));
        assertSame("a guard walks into the hero", hero, obstacleAt(guard, 1, 1));
        assertNull("plates stop no one", obstacleAt(guard, 3, 4));
    }

    @Test
    public void platesArePressedAndReleasedOnlyByTheirOwnBlock()
    {
        // A second block with the crate's frames and config, starting at (3,5), checks that only
        // the block recorded as master changes the plate.
        Unit other = new Unit(world, 0, 0);
        other.reset(3, 5, crate.frames, crate.config, 0);
        other.setMode(0, 0);

        crate.setTile(3, 4);
        crate.updateLinks();
        // Per these assertions state[10] is 8 while pressed and 9 once released; the other block
        // crossing the plate and leaving keeps it pressed because the crate stays master.
        assertEquals(8, plate.state[10]);
        assertSame(crate, plate.master);

        other.updateLinks();
        assertEquals("another block leaving elsewhere", 8, plate.state[10]);
        other.setTile(3, 4);
        other.setTile(3, 5);
        other.updateLinks();
        assertEquals(8, plate.state[10]);

        crate.setTile(3, 3);
        crate.updateLinks();
        assertEquals(9, plate.state[10]);
        assertNull(plate.master);
    }

    private static int word(int event, boolean onParam, int cond, int cmd, int low)
    {
        // Bits 28-31 hold the event, bit 27 makes the condition test the param instead of the
        // state, bits 24-26 the condition, bits 20-23 the command and the low 20 bits its operand;
        // e.g. setFlag(3, false, 0, 5) packs to 0x30301025.
        return event << 28 | (onParam ? 1 << 27 : 0) | cond << 24 | cmd << 20 | low;
    }

    /** Command 3 sets flag 2 of level 1 to value. */
    private static int setFlag(int event, boolean onParam, int cond, int value)
    {
        // The operand puts the level from bit 12 up, the flag in bits 4-11 and the value in the
        // low four bits.
        return word(event, onParam, cond, 3, 1 << 12 | 2 << 4 | value);
    }

    @Test
    public void scriptWordsRunByEventAndConditionOnStateOrParam()
    {
        int[] script = {setFlag(3, false, 0, 5), setFlag(4, false, 2, 6), setFlag(4, true, 3, 7)};
        // runScript takes the event, the state and the param; event 5 matches no word, so flag 2
        // keeps its start value 1. Condition 0 runs the event-3 word with state 1 but not with
        // state 7, and a false result does not mean nothing ran.
        assertFalse(world.runScript(script, 5, 1, 1, null, null));
        assertEquals(1, world.levelFlag(1, 2, 0, false));

        assertFalse(world.runScript(script, 3, 1, 1, null, null));
        assertEquals(5, world.levelFlag(1, 2, 0, false));

        assertFalse("state 7 runs nothing", world.runScript(script, 3, 7, 1, null, null));
        world.levelFlag(1, 2, 1, true);
        assertFalse(world.runScript(script, 3, 7, 1, null, null));
        assertEquals(1, world.levelFlag(1, 2, 0, false));

        assertFalse("no word matches", world.runScript(script, 4, 1, 1, null, null));
        assertTrue("condition 2 on the state", world.runScript(script, 4, 2, 1, null, null));
        assertEquals(6, world.levelFlag(1, 2, 0, false));
        assertTrue("condition 3 on the param", world.runScript(script, 4, 1, 3, null, null));
        assertEquals(7, world.levelFlag(1, 2, 0, false));
    }

    @Test
    public void levelFlagsAndPackedCounters()
    {
        // Reads past the known levels or flags give 7, and level -1 names the current level, here
        // 1, as the write through -1 read back through 1 shows.
        assertEquals("unvisited level", 7, world.levelFlag(5, 0, 0, false));
        assertEquals("flag past the level's", 7, world.levelFlag(1, 99, 0, false));
        assertEquals(1, world.levelFlag(-1, 3, 0, false));
        world.levelFlag(-1, 3, 2, true);
        assertEquals(2, world.levelFlag(1, 3, 0, false));

        // The counters share packed storage yet stay apart: writing 255 to counter 1 and then 0
        // leaves counter 0 at 4 and counter 2 at 26, so counter 1 holds at least eight bits.
        assertEquals(4, world.packedCounter(0, 0, false));
        assertEquals(1, world.packedCounter(2, 0, false));
        world.packedCounter(1, 255, true);
        world.packedCounter(2, 26, true);
        assertEquals(4, world.packedCounter(0, 0, false));
        assertEquals(255, world.packedCounter(1, 0, false));
        assertEquals(26, world.packedCounter(2, 0, false));
        world.packedCounter(1, 0, true);
        assertEquals(26, world.packedCounter(2, 0, false));
    }

    @Test
    public void arraysRoundTripAndEmptyOnesReadAsNull() throws Exception
    {
        Object[] arrays = {new String[] {"a", "\u00e9"}, new int[] {-1, 1 << 30}, new short[] {-2, 300}, new byte[] {-3, 4}};
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Type 0 is String, 1 int, 2 short and 3 byte, and reads follow the write order. Null and
        // an empty array both read back as null; length 0 reads the stored length prefix, while
        // length 1 reads one bare int, the trailing 9.
        for (int type = 0; type < 4; type++)
            GameScreen.writeArray(out, arrays[type], type);
        GameScreen.writeArray(out, null, 1);
        GameScreen.writeArray(out, new int[0], 1);
        out.writeInt(9);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        assertArrayEquals((String[]) arrays[0], (String[]) GameScreen.readArray(in, 0, 0));
        assertArrayEquals((int[]) arrays[1], (int[]) GameScreen.readArray(in, 0, 1));
        assertArrayEquals((short[]) arrays[2], (short[]) GameScreen.readArray(in, 0, 2));
        assertArrayEquals((byte[]) arrays[3], (byte[]) GameScreen.readArray(in, 0, 3));
        assertNull(GameScreen.readArray(in, 0, 1));
        assertNull(GameScreen.readArray(in, 0, 1));
        assertArrayEquals("a given length reads no prefix", new int[] {9}, (int[]) GameScreen.readArray(in, 1, 1));
    }

    @Test
    public void textsFormatSplitAndWrap()
    {
        // %n takes argument n; a null argument and a missing one, %9, both give nothing.
        assertEquals("aXbc", GameScreen.formatString("a%0b%1c%9", new String[] {"X", null}));
        // getText splits text 4 on backslashes: segment 1 is empty, a segment past the end gives
        // an empty string, -1 gives the whole text and an unknown text id gives null.
        assertEquals("%0", phone.screen.getText(4, 0));
        assertEquals("", phone.screen.getText(4, 1));
        assertEquals("Could not start the game.", phone.screen.getText(4, 3));
        assertEquals("past the last segment", "", phone.screen.getText(4, 40));
        assertEquals("Menu\\Select\\Back", phone.screen.getText(5, -1));
        assertNull(phone.screen.getText(99, 0));

        // A trailing separator yields no empty last part, but two separators in a row yield one.
        assertArrayEquals(new String[] {"a", "", "b"}, IoUtil.split("a\\\\b\\", '\\'));
        // One pixel short of "aaa bbb" forces a break at the space; the doubled separator adds an
        // empty line, and a word wider than the line keeps a line of its own uncut.
        int width = GameScreen.font.stringWidth("aaa bbb") - 1;
        assertArrayEquals(new String[] {"aaa", "bbb", "", "ccc dd"},
            IoUtil.wrapText("aaa bbb\\\\ccc dd", width, GameScreen.font));
        assertArrayEquals("a word wider than the line", new String[] {"a", "wwwwwwwwwwwwwwww", "b"},
            IoUtil.wrapText("a wwwwwwwwwwwwwwww b", GameScreen.font.stringWidth("a b"), GameScreen.font));
    }

    @Test
    public void guardTurnsBackAtABlockAroundAWallAndSeesOnlyAhead()
    {
        // Per these assertions mode 0 faces increasing y, mode 2 the reverse, and state[9] holds
        // the facing chosen; with the crate one cell ahead the guard turns back to 2.
        guard.setTile(8, 2);
        guard.setMode(0, 0);
        crate.setTile(8, 3);
        guard.interactWith(crate);
        assertEquals("back from the block", 2, guard.state[9]);

        guard.setTile(8, 1);
        guard.setMode(2, 0);
        guard.interactWith(guard);
        assertEquals("round the wall to the free side", 0, guard.state[9]);

        // isPathClear looks only along the facing: the crate at (8,3) hides the hero at (8,4)
        // until moved back to (3,2), and the hero is not seen behind or to the side.
        hero.setTile(8, 4);
        assertFalse("a block between", guard.isPathClear());
        crate.setTile(3, 2);
        assertTrue(guard.isPathClear());
        guard.setMode(2, 0);
        assertFalse("the hero behind", guard.isPathClear());
        guard.setMode(1, 0);
        assertFalse("the hero to the side", guard.isPathClear());
    }

    @Test
    public void loadStateRestoresTheLevelEntry() throws Exception
    {
        // loadState brings back the level-entry state: the moved crate returns to (3,2), the hero
        // to (1,1) and counter 2 to 1.
        crate.setTile(5, 5);
        hero.setTile(2, 2);
        assertTrue(world.loadState());
        Unit restored = phone.unit(1);
        assertEquals("3,2", restored.state[0] + "," + restored.state[1]);
        assertEquals("1,1", phone.heroCell());
        assertEquals(1, world.packedCounter(2, 0, false));
    }
}
