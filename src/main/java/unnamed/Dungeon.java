/*
 * Runs one level of a tile-based puzzle game on a MIDP canvas. It builds a level's units from a
 * packed tile map, interprets packed 32-bit script words, reacts to keys once per tick, scrolls
 * and clamps the camera, and draws the background, tiles, depth-sorted units, HUD and message box.
 * It also stores settings and level state in a record store. The GameScreen held in stage supplies
 * sprite loading, texts, input, sleeping and repainting. The caller drives the game by calling
 * update with the latest key each tick and render to paint. A mode byte packed into counters[1]
 * picks what update does, and the current level id lives in another byte of the same int.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

import jdev.CatMID;

public final class Dungeon {
    /**
     * Screen object every sprite load, text lookup, input reset, sleep and repaint goes through;
     * it is also handed this dungeon when a level section is loaded.
     */
    public GameScreen stage;
    /**
     * Look-around target: [0] and [1] are a pixel position and [2] is positive while look mode is
     * on. -1 in [0] means no target; render draws the crosshair only when [0] is above 0, and
     * handleKey follows the target with the camera when [0] is 0 or more.
     */
    public short[] pendingTarget = new short[3];
    /**
     * When false, playSound and playMoveSound return without starting anything. The value is
     * written to and read back from the settings record.
     */
    public boolean soundOn = true;
    /**
     * Chooses the HUD indicator (sprite group 9 for 1, 10 for 2). Look mode on key 5 needs 2 or
     * more. Dark levels drop 2 to 1, and lit levels raise any positive value to 2.
     */
    public byte phase;
    /**
     * While true the HUD draws sprite group 11; cleared on level entry, reset, abortTimer and
     * state load.
     */
    public boolean hintActive;
    /**
     * While positive, drawHud lowers it by one per frame and draws a red bar scaled so that 1000
     * fills it; when it reaches 0 the level script id 10 runs with state 1.
     */
    public short countdown;
    private String recordStoreName;
    /**
     * Units visible this frame in ascending sortKey order, rebuilt through addSorted; drawWorld
     * consumes it in step with its tile walk.
     */
    public Vector sortedEntities;
    public short[] levelValues;
    /**
     * Level header bytes as read here: [0] map type (below 2 plain grid with range clipping, 5
     * shifts every other row by half a tile), [1] to [5] bit shifts of tile fields 0 to 4, [6] to
     * [9] the screen steps for one column and one row, [10] and [11] the tile width and height.
     */
    public byte[] levelHeader;
    /**
     * Pixel size per axis used by collision and the look-mode clamp; 24 by 24 until loadLevel
     * scales it from levelHeader[10].
     */
    public byte[] tileSize;
    /**
     * Mask for each tile field, paired with shift levelHeader[field + 1]: field 0 indexes
     * wallFlags, field 1 picks a tile sprite, field 2 a unit sprite and field 3 a unit kind.
     */
    public int[] bitMasks;
    /**
     * Read in pairs per field 0 value v: element 2v-2 is the frame drawBackground paints and
     * element 2v-1 is the wall mask findObstacle tests (15 solid, 0 open, other values block
     * quadrants by bit).
     */
    public short[] wallFlags;
    /**
     * Tile remembered by the last forward camera pan, so a later pan command with tile (0,0) can
     * start from it.
     */
    public byte[] panTile;
    /**
     * [0] maps tile sprite field values (1-based) to sprite set ids, [1] does the same for unit
     * sprite values, and [1][0] is the hero's set.
     */
    public byte[][] tileIds;
    /**
     * Per-level text tables; runLevelScript and the key scripts take message strings from
     * messages[0].
     */
    public String[][] messages;
    /**
     * scripts[0] holds the level's script words; its length plus one sets how many flag slots a
     * level gets on first entry.
     */
    public int[][] scripts;
    /**
     * Packed tile words indexed [y][x]; each field is read as (word >> levelHeader[field + 1]) &
     * bitMasks[field].
     */
    public int[][] tileMap;
    /**
     * Shared camera block. [0] and [1] are scratch output that tileToScreen, screenToTile and
     * stepInDirection overwrite whenever they are given no array, so callers must read those two
     * values before the next conversion.
     */
    public short[] cameraState;
    /**
     * Redraw flags: 127 asks for everything, centerCamera sets bit 0, and render clears it to 0 at
     * the end.
     */
    public byte dirty;
    /**
     * Play area as left, top, right, bottom in screen pixels; the camera centres on its middle and
     * unit visibility is tested against it.
     */
    private short[] screenBounds;
    /**
     * While true, update returns true at once without running a tick; set on exit and failed level
     * load, cleared by resetGame and loadState.
     */
    public boolean inMenu;
    /**
     * Flag bytes per level id, null until the level is first entered; saveState writes them with a
     * length byte each.
     */
    private byte[][] levelStates;
    /**
     * [0] is a tick count used for tile animation and the blinking cursor; [1] packs four byte
     * fields (0 mode, 1 script param, 2 level id) and [2] further fields, all through
     * packedCounter.
     */
    public int[] counters;
    public Hero hero;
    /**
     * Every unit built from the current tile map, including frameless marker units; cleared and
     * refilled by each loadLevel and saved in list order.
     */
    public Vector entities;
    /**
     * Units of type 2 collected by loadLevel; drawn first, matched by tile in script command 5,
     * counted on the HUD.
     */
    public Vector floorObjects;
    /**
     * Units of type 11 collected by loadLevel and drawn right after the floor units.
     */
    public Vector specialObjects;
    /**
     * Units of type 6; a non-empty list makes the level start dark.
     */
    public Vector switches;
    /**
     * Units of type 16; drawn before the tiles and again on top when close to the hero.
     */
    public Vector pickups;
    /**
     * Seeded with the current time in the constructor; read only through randomInt.
     */
    private Random random;
    /**
     * Set while a level is being entered or a save is being read; render then paints only the
     * message box, and update's mode 1 to 3 path clears it with a screen transition.
     */
    private boolean loading;
    /**
     * Unit steps for directions 0 to 3: +y, +x, -y, -x.
     */
    public static byte[][] DIRECTIONS = {
        {0, 1},
        {1, 0},
        {0, -1},
        {-1, 0}
    };
    /**
     * Rectangle passed to unit and tile drawing for clipping; its centre is where the crosshair is
     * drawn.
     */
    public short[] viewRect;
    /**
     * Rectangle at origin 0 that is one tile larger than screenBounds in each direction;
     * recomputed with it in setCameraBounds.
     */
    public short[] defaultBounds;
    /**
     * UI sprite sets from resource groups 9, 15, 12, 13, 14 and 10, loaded once in the constructor
     * and reused for every level.
     */
    public Vector uiSprites;
    public Vector titleSprites;
    public Vector cursorSprites;
    public Vector overlaySprites;
    public Vector digitFonts;
    public Vector timerSprites;
    /**
     * Two rectangles measured from timer sprite group 1, giving where the minutes and seconds
     * digits are drawn.
     */
    public short[][] timerPositions;
    /**
     * Rectangle of the countdown bar, measured from UI sprite group 12.
     */
    public short[] countdownBar;
    /**
     * Eight rectangles measured from the level sprite set on each loadLevel; null before the first
     * level.
     */
    public short[][] tileSlots;
    /**
     * Four rectangles measured from UI sprite group 4, drawn as outlines on the HUD each frame.
     */
    public short[][] hudRects;
    public boolean loaded;
    /**
     * Three icon sprite sets (resource groups 3, 4 and 5); messageIcon picks which one drawMessage
     * shows.
     */
    public Vector[] messageSprites;
    /**
     * Message box rectangle measured from icon set 0, group 1.
     */
    public short[] dialogBounds;
    /**
     * Level timer in ticks at 15 per second: 4500 is 5 minutes and 5400 is 6. It counts down only
     * on levels whose id is above 19.
     */
    public short timeLeft;
    /**
     * True only while loadLevel runs.
     */
    public boolean loadingLevel;
    /**
     * Last level entered by script: level id, start x, start y and facing.
     */
    public int[] levelParams;
    /**
     * Six sounds loaded from resources; null after releaseSounds, and any slot can be null if its
     * resource failed.
     */
    public Animation[] sounds;
    /**
     * True while showMessage's loop runs; render then draws the box, and playMoveSound stays
     * silent.
     */
    public boolean messaging;
    /**
     * True when typing has paused at a full page or the last line and only key -7 continues.
     */
    public boolean waitingInput;
    /**
     * When true, render skips the full redraw it does during a message for one frame; render
     * resets it.
     */
    public boolean skipRedraw;
    /**
     * Message state: messageCount wrapped lines, messageIndex the line being typed, charIndex the
     * last visible character of it, firstLine the top visible line, messageIcon the icon set.
     */
    public int messageCount;
    public int messageIndex;
    public int charIndex;
    public int firstLine;
    public int messageIcon;
    public String[] messageLines;
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Height of the top black bar drawn by drawFade, with a bottom bar half as tall; -1 means no
     * bars, and the HUD overlay is hidden while it is above 0.
     */
    public byte shakeOffset;
    public boolean animating;
    /**
     * Set when a level is entered and cleared by update on its next mode 1 or 2 tick.
     */
    public boolean heroMoving;
    /**
     * Set by setLit(false); render then lights only a patch around the hero.
     */
    public boolean dark;
    /**
     * One byte per level slot (21); each positive entry counts toward the completion percentage
     * shown at the end, and the array is stored in the settings record.
     */
    public byte[] levelProgress;
    /**
     * Stored as a byte in the settings record; set to true when the store had no records yet.
     */
    public boolean completed;
    /**
     * Record id of the settings record, starting at 1; the first saveGame replaces it with the id
     * addRecord returns.
     */
    public int slotRecordId;
    /**
     * Record id of the level state; -1 means none yet, so saveState adds a new record and
     * loadState returns false.
     */
    public int stateRecordId;
    /**
     * X position of the line that scrolls along the bottom of the HUD strip.
     */
    public int scrollX;
    /**
     * Reset to 100 on each wakeEntities; values of 5 or less speed up and lengthen the HUD
     * scrolling line.
     */
    public byte timeAlert;

    static {
        font.getHeight();
    }

    public Dungeon(GameScreen screen, int levelCount) {
        this.phase = 1;
        this.hintActive = false;
        this.countdown = 0;
        this.recordStoreName = "MonstHous";
        // Default tile size until a level sets its own.
        this.tileSize = new byte[]{24, 24};
        this.panTile = new byte[2];
        // 127 requests a full first redraw.
        this.dirty = 127;
        this.inMenu = true;
        this.counters = new int[3];
        this.random = new Random();
        this.loading = false;
        this.viewRect = new short[4];
        this.defaultBounds = new short[4];
        this.uiSprites = new Vector();
        this.titleSprites = new Vector();
        this.cursorSprites = new Vector();
        this.overlaySprites = new Vector();
        this.digitFonts = new Vector();
        this.timerSprites = new Vector();
        this.timerPositions = new short[2][4];
        this.countdownBar = new short[4];
        this.tileSlots = null;
        this.hudRects = null;
        this.loaded = true;
        this.messageSprites = new Vector[3];
        this.dialogBounds = new short[4];
        // 4500 ticks at 15 per second, five minutes.
        this.timeLeft = 4500;
        this.loadingLevel = false;
        this.levelParams = new int[4];
        this.sounds = new Animation[6];
        this.messaging = false;
        this.waitingInput = false;
        this.skipRedraw = false;
        this.messageCount = 0;
        this.messageIndex = 0;
        this.charIndex = 0;
        this.firstLine = 0;
        this.messageIcon = 0;
        this.messageLines = null;
        this.shakeOffset = -1;
        this.animating = false;
        this.heroMoving = false;
        this.dark = false;
        // 21 progress slots, the same count resetGame recreates.
        this.levelProgress = new byte[21];
        this.completed = false;
        this.slotRecordId = 1;
        // -1 marks that no level state record exists yet.
        this.stateRecordId = -1;
        this.scrollX = 0;
        this.timeAlert = 100;
        this.stage = screen;
        this.cameraState = new short[18];
        this.tileIds = new byte[2][];
        this.viewRect[0] = 0;
        // The view starts 18 px down, leaving the top strip to the HUD; setLit later moves it to
        // 20.
        this.viewRect[1] = 18;
        this.viewRect[2] = (short)GameScreen.screenWidth;
        this.viewRect[3] = (short)GameScreen.screenHeight;
        this.screenBounds = new short[4];
        this.screenBounds[0] = 0;
        this.defaultBounds[0] = 0;
        this.screenBounds[1] = 18;
        this.defaultBounds[1] = 0;
        this.screenBounds[2] = (short)GameScreen.screenWidth;
        // Each default extent is the play-area extent plus one tile; for example, a 176 px wide
        // screen with 24 px tiles gives 200.
        this.defaultBounds[2] = (short)(this.screenBounds[2] - this.screenBounds[0] + this.tileSize[0]);
        this.screenBounds[3] = (short)GameScreen.screenHeight;
        this.defaultBounds[3] = (short)(this.screenBounds[3] - this.screenBounds[1] + this.tileSize[1]);
        // One null flag slot per level id, so valid level ids run from 0 to levelCount - 1.
        this.levelStates = new byte[levelCount][];
        this.entities = new Vector();
        this.floorObjects = new Vector();
        this.specialObjects = new Vector();
        this.switches = new Vector();
        this.pickups = new Vector();
        this.sortedEntities = new Vector();
        this.hero = new Hero(this);
        // Each drawListSpriteClipped call passes an output array at the screen centre; drawHud and
        // drawMessage later use these arrays as rectangles offset from that centre.
        this.stage.loadSprites(9, this.uiSprites, false);
        this.hudRects = new short[4][4];
        for (int i = 0; i < 4; ++i) {
            this.stage.drawListSpriteClipped(GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.uiSprites, 4, this.hudRects[i], i);
        }
        this.stage.drawListSpriteClipped(GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.uiSprites, 12, this.countdownBar, -1);
        this.stage.loadSprites(15, this.titleSprites, false);
        this.stage.loadSprites(12, this.cursorSprites, false);
        this.stage.loadSprites(13, this.overlaySprites, false);
        this.stage.loadSprites(14, this.digitFonts, false);
        this.stage.loadSprites(10, this.timerSprites, false);
        // Sounds load before the settings so that a stored soundOn value applies to sounds that
        // already exist.
        this.loadSounds();
        for (int i = 0; i < 2; ++i) {
            this.stage.drawListSpriteClipped(GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.timerSprites, 1, this.timerPositions[i], i);
        }
        for (int i = 0; i < 3; ++i) {
            this.messageSprites[i] = new Vector();
            this.stage.loadSprites(3 + i, this.messageSprites[i], false);
        }
        this.stage.drawListSprite(GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.messageSprites[0], 1, this.dialogBounds);
        // Look mode starts off, with no target position.
        this.pendingTarget[1] = this.pendingTarget[0] = -1;
        // The MIDlet's default applies only until loadSettings reads a stored value.
        this.soundOn = screen.midlet.defaultSound();
        this.loadSettings();
        this.random.setSeed(System.currentTimeMillis());
    }

    // Each script word packs: bits 28-31 script id, bit 27 condition source, bits 24-26 condition, bits 20-23 command
    public final boolean runScript(int[] script, int scriptId, int stateId, int param, String[] strings, Unit source) {
        // 7 is what levelFlag returns for a level with no flags or an index out of range, so
        // scripts do not run in that case.
        if (script == null || stateId == 7) return false;

        // Only words of script id 4 mark the run as executed; for other ids the result is true
        // only if a command returns early.
        boolean executed = false;
        for (int i = 0; i < script.length; i++) {
            int segment = (script[i] >> 28) & 0xF;
            // One array holds several scripts; each word runs only for its own script id.
            if (segment != scriptId) continue;
            int condition = (script[i] >> 24) & 0x7;
            boolean matchParam = ((script[i] >> 27) & 1) != 0;
            // Condition 0 always matches; otherwise it is compared with param when bit 27 is set
            // and with stateId when it is not. For example, word 0x21000000 belongs to script 2,
            // runs command 0, and runs only when stateId is 1.
            if (condition != 0 && condition != (matchParam ? param : stateId)) continue;

            if (scriptId == 4) executed = true;

            int command = (script[i] >> 20) & 0xF;
            switch (command) {
                // Bits 10-17 pick the string, which is split at newlines. A leading '^' is always
                // stripped and a leading '@' only when a source unit is given. Bits 0-3 go to
                // stage.showMessage as options[0], one line at a time.
                case 0: { // show message lines
                    String[] lines = IoUtil.split(strings[(script[i] >> 10) & 0xFF], '\n');
                    for (int li = 0; li < lines.length; li++) {
                        char firstChar = lines[li].charAt(0);
                        if (firstChar == '@' && source != null || firstChar == '^') {
                            lines[li] = lines[li].substring(1);
                        }
                        int[] options = new int[2];
                        options[0] = script[i] & 0xF;
                        stage.showMessage(lines[li], options);
                    }
                    break;
                }
                case 1: { // enter another level
                    // Bits 12-19 give the level id, 7-11 the start x, 2-6 the start y and 0-1 the
                    // facing. For example, level 5 at (3,4) facing 1 packs as
                    // (5<<12)|(3<<7)|(4<<2)|1 besides the script id and command bits.
                    int args = script[i];
                    int loadLevelId = (args >> 12) & 0xFF;
                    int startX = (args >> 7) & 0x1F;
                    int startY = (args >> 2) & 0x1F;
                    int startDir = args & 0x3;
                    // Leaving level 26 for level 0 ends the game instead of loading: three end
                    // texts are shown, the second with the completion percentage. For example, 7
                    // positive slots out of 21 give 7*100/21 = 33%.
                    if (packedCounter(2, 0, false) == 26 && loadLevelId == 0) {
                        String msg1 = stage.getText(10, 0);
                        stage.showMessage(msg1, new int[]{0, 0});
                        String msg2 = stage.getText(10, 1);
                        int completed = 0;
                        for (int pi = 0; pi < levelProgress.length; pi++) {
                            if (levelProgress[pi] <= 0) continue;
                            completed++;
                        }
                        msg2 = GameScreen.formatString(msg2, new String[]{String.valueOf(completed * 100 / levelProgress.length) + "% "});
                        stage.showMessage(msg2, new int[]{0, 0});
                        String msg3 = stage.getText(10, 2);
                        stage.showMessage(msg3, new int[]{0, 0});
                        playSound(4, 1);
                        exitLevel();
                        stage.startGame();
                    } else {
                        // loading makes render show only messages while the new level is prepared;
                        // hint and countdown never carry over to another level.
                        loading = true;
                        hintActive = false;
                        countdown = 0;
                        // A failed load has already shown its error and set inMenu; returning true
                        // stops the remaining words of a script that belongs to a level that no
                        // longer applies.
                        if (!loadLevel(loadLevelId, startX, startY, startDir)) return true;
                        // Entry order matters: script 0 and wake event 0 run on the fresh map, the
                        // look target is cleared, then script 1 and wake event 1 run, and only
                        // then is the state saved, so the saved record includes what both scripts
                        // changed.
                        runLevelScript(0, true);
                        wakeEntities(0, 0);
                        pendingTarget = new short[3];
                        pendingTarget[0] = pendingTarget[1] = -1;
                        pendingTarget[2] = -1;
                        runLevelScript(1, true);
                        wakeEntities(1, 0);
                        saveState();
                        heroMoving = true;
                        levelParams[0] = loadLevelId;
                        levelParams[1] = startX;
                        levelParams[2] = startY;
                        levelParams[3] = startDir;
                        // The camera and the sort list are reset around the start tile so the
                        // first frame has the hero in view before update rebuilds the list fully.
                        centerCamera(startX, startY, true, true);
                        sortedEntities.removeAllElements();
                        addSorted(hero);
                        // Levels with switches start dark and drop phase 2 to 1; other levels are
                        // lit, and any positive phase becomes 2.
                        if (switches.size() > 0) {
                            setLit(false);
                            if (phase == 2) phase = 1;
                        } else {
                            if (phase > 0) phase = 2;
                            setLit(true);
                        }
                        // Returning here skips the rest of the calling script, whose units and
                        // tiles were just replaced.
                        return true;
                    }
                    break;
                }
                case 2: {
                    // Pauses the script for half a second through the screen's sleep.
                    stage.sleepMillis(500);
                    break;
                }
                case 3: { // set a level flag
                    int flagArgs = script[i];
                    // Bits 12-19 give the level id, 4-11 the flag index and 0-3 the value;
                    // levelFlag ignores unentered levels and out-of-range indexes.
                    int flagLevelId = (flagArgs >> 12) & 0xFF;
                    int flagIndex = (flagArgs >> 4) & 0xFF;
                    int flagValue = flagArgs & 0xF;
                    if (flagIndex == 24) System.gc();
                    levelFlag(flagLevelId, flagIndex, flagValue, true);
                    break;
                }
                case 5: {
                    if (source != null) {
                        // Bits 12-19 give the new tile x, where 0 means do not move. A type 1
                        // source that moves becomes master of every floor unit whose state[0] and
                        // state[1] match its own.
                        int setX = (script[i] >> 12) & 0xFF;
                        // y is stored offset by 25
                        int setY = ((script[i] >> 4) & 0xFF) - 25;
                        if (source.getType() == 1 && setX != 0) {
                            source.setTile(setX, setY);

                            for (int fi = 0; fi < floorObjects.size(); fi++) {
                                Unit floor = (Unit)floorObjects.elementAt(fi);
                                if (floor.state[0] != source.state[0] || floor.state[1] != source.state[1]) continue;
                                floor.master = source;
                            }
                        }
                        // Bits 0-2 give the state: type 2 maps 0 to mode 9 and 1 to mode 8 and
                        // ignores other values, type 6 always goes to state 0 with mode 11, and
                        // any other type takes the state with mode 0.
                        int setState = script[i] & 0x7;
                        if (source.getType() == 2) {
                            if (setState == 0) source.setMode(setState, 9);
                            else if (setState == 1) source.setMode(setState, 8);
                        } else if (source.getType() == 6) {
                            source.setMode(0, 11);
                        } else {
                            source.setMode(script[i] & 0x7, 0);
                        }
                    }
                    break;
                }
                case 6: {
                    int startArgs = script[i];
                    // Bits 10-19 give the hero's tile x and bits 0-9 the tile y plus 500, so y may
                    // run from -500 to 523.
                    int startTileX = (startArgs >> 10) & 0x3FF;
                    int startTileY = (startArgs & 0x3FF) - 500;
                    hero.setTile(startTileX, startTileY);
                    break;
                }
                case 8: {
                    // Ends the script at once and reports it as handled.
                    return true;
                }
                case 9: {
                    // Bits 0-7 are passed both to getNeighbor and to setMode for each type 4 or 5
                    // unit whose state[0] and state[1] match the source's. When a neighbour
                    // exists, the unit's current pos[0..1] is first copied into pos[3..4].
                    int tArgs = script[i] & 0xFF;
                    for (int et = 0; et < entities.size(); et++) {
                        Unit toggler = (Unit)entities.elementAt(et);
                        int tunit = toggler.getType();
                        if (tunit != 4 && tunit != 5) continue;
                        if (source.state[0] != toggler.state[0]) continue;
                        if (source.state[1] != toggler.state[1]) continue;
                        if (toggler.getNeighbor((byte)tArgs) != null) {
                            toggler.pos[3] = toggler.pos[0];
                            toggler.pos[4] = toggler.pos[1];
                        }
                        toggler.setMode(tArgs, 1);
                    }
                    break;
                }
                case 12: {
                    int mArgs = script[i];
                    // Bits 14-19 give the tile x, 8-13 the tile y (0 to 63) and 0-7 the mode; the
                    // source keeps its current state[10].
                    int objTileX = (mArgs >> 14) & 0x3F;
                    int objTileY = (mArgs >> 8) & 0x3F;
                    int objParam = mArgs & 0xFF;
                    source.setTile(objTileX, objTileY);
                    source.setMode(objParam, source.state[10]);
                    break;
                }
                case 13: { // camera pan to a tile and back
                    int panArgs = script[i];
                    // Bits 10-15 and 0-5 give the tile. A forward pan moves from the hero to the
                    // tile in 16 px steps and closes the bars; the return pan comes back in 8 px
                    // steps and opens them, as animateMove decides from shakeOffset.
                    byte panX = (byte)((panArgs >> 10) & 0x3F);
                    byte panY = (byte)(panArgs & 0x3F);
                    short[] panScreen = new short[2];
                    // A tile of (0,0) means pan back from the tile remembered by the previous pan,
                    // in panTile, to the hero.
                    if (panX == 0 && panY == 0) {
                        tileToScreen(panTile[0], panTile[1], panScreen);
                        animateMove(panScreen[0], panScreen[1], hero.pos[0], hero.pos[1], 8, true);
                    } else {
                        panTile[0] = panX;
                        panTile[1] = panY;
                        tileToScreen(panX, panY, panScreen);
                        animateMove(hero.pos[0], hero.pos[1], panScreen[0], panScreen[1], 16, true);
                    }
                    break;
                }
                case 14: {
                    int stArgs = script[i];
                    // Bits 15-19 give x, 10-14 y, 7-9 the field and 0-6 the value. Values up to 10
                    // or above 20 are written into the tile field, for example value 5 into field
                    // 1 of tile (x,y).
                    int tmX = (stArgs >> 15) & 0x1F;
                    int tmY = (stArgs >> 10) & 0x1F;
                    int tmF = (stArgs >> 7) & 0x7;
                    int tmV = stArgs & 0x7F;
                    if (tmV <= 10 || tmV > 20) { setTileField(tmX, tmY, tmF, tmV); break; }
                    // Values 11 to 20 name a unit type instead: the first unit of that type on the
                    // tile takes mode tmF, or is deactivated when tmF is past its last frame set.
                    // Types 16 to 19 play sound 3 and type 15 plays sound 2; the loop reuses the
                    // source variable.
                    for (int k = 0; k < entities.size(); ++k) {
                        source = (Unit)entities.elementAt(k);
                        if (source.state[0] != tmX) continue;
                        if (source.state[1] != tmY) continue;
                        if (source.getType() != tmV) continue;
                        if (tmF > source.frames.length - 1) {
                            source.deactivate();
                        } else {
                            source.setMode(tmF, source.state[10]);
                            if (source.getType() >= 16 && source.getType() <= 19) {
                                playSound(3, 1);
                            } else if (source.getType() == 15) {
                                playSound(2, 1);
                            }
                        }
                        break;
                    }
                    // Only the unit path repaints at once; the tile-field path leaves drawing to
                    // the next frame.
                    stage.repaintNow();
                    break;
                }
            }
        }
        return executed;
    }

    /**
     * Swaps in the level sprite sets, loads the section and rebuilds every unit from the map. Pass
     * startX -1 when a saved state will position the hero afterwards.
     */
    private boolean loadLevel(int levelId, int startX, int startY, int facing) {
        this.loadingLevel = true;
        // Level sprite sets 6 and 8 replace the previous level's in stage.titles and
        // stage.sprites, so sprites from the old level are released first.
        this.stage.releaseVector(this.stage.titles);
        this.stage.releaseVector(this.stage.sprites);
        this.stage.loadSprites(6, this.stage.titles, false);
        this.stage.loadSprites(8, this.stage.sprites, false);
        this.stopSounds();
        this.tileSlots = new short[8][4];
        for (int i = 0; i < this.tileSlots.length; ++i) {
            this.stage.drawListSpriteClipped(GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.stage.sprites, 0, this.tileSlots[i], i);
        }
        this.stage.resetInput();
        // A block pushed in the old level would refer to a unit that is about to be discarded.
        this.hero.pushedBlock = null;
        if (!this.stage.loadSection(levelId, this, true)) {
            this.stage.showMessage(GameScreen.formatString(this.stage.texts[9], new String[]{"" + levelId}), null);
            this.inMenu = true;
            return false;
        }
        // Tile size is scaled so the header's reference width per map type maps to 24 px. For
        // example, header width 44 on type 2, 42 on type 3 and 33 on type 4 each give 24; type 5
        // uses the width for both axes and other types take width and height as they stand.
        switch (this.levelHeader[0]) {
            case 2: {
                this.tileSize[0] = (byte)(this.levelHeader[10] * 24 / 44);
                this.tileSize[1] = (byte)(this.levelHeader[10] * 24 / 44);
                break;
            }
            case 3: {
                this.tileSize[0] = (byte)(this.levelHeader[10] * 24 / 42);
                this.tileSize[1] = (byte)(this.levelHeader[10] * 24 / 42);
                break;
            }
            case 4: {
                this.tileSize[0] = (byte)(this.levelHeader[10] * 24 / 33);
                this.tileSize[1] = (byte)(this.levelHeader[10] * 24 / 33);
                break;
            }
            case 5: {
                this.tileSize[0] = this.levelHeader[10];
                this.tileSize[1] = this.levelHeader[10];
                break;
            }
            default: {
                this.tileSize[0] = this.levelHeader[10];
                this.tileSize[1] = this.levelHeader[11];
            }
        }
        // Field 2 is one byte of counters[1], so level ids must fit in 8 bits; counters[2] starts
        // empty for each level.
        this.packedCounter(2, levelId, true);
        this.counters[2] = 0;
        if (this.tileIds[1].length > 0) {
            byte heroSprites = this.tileIds[1][0];
            // With startX 0 or more the hero is placed on the start tile with the facing, and
            // state[4] gets a random value from 10 to 19. With -1 only its sprites are attached
            // and the saved data supplies the rest.
            if (startX >= 0) {
                this.hero.reset(startX, startY, this.stage.spriteSets[heroSprites], this.stage.groupIds[heroSprites], 0);
                this.hero.setMode(facing, 0);
                this.hero.state[4] = (byte)(10 + this.randomInt(10));
            } else {
                this.hero.frames = this.stage.spriteSets[heroSprites];
                this.hero.config = this.stage.groupIds[heroSprites];
            }
        }
        this.entities.removeAllElements();
        // The first entry sets the level's flags to 1, with scripts.length+1 slots; later entries
        // keep them. Mode field 0 becomes 2 on the first visit and 1 on later visits.
        if (this.levelStates[levelId] == null) {
            this.levelStates[levelId] = new byte[this.scripts.length + 1];
            for (int i = 0; i < this.levelStates[levelId].length; ++i) {
                this.levelStates[levelId][i] = 1;
            }
            this.packedCounter(0, 2, true);
        } else {
            this.packedCounter(0, 1, true);
        }
        // Each tile with a non-zero unit sprite field or kind field becomes a unit. A sprite field
        // value v picks tileIds[1][v - 1]; a kind without a sprite yields a frameless unit that
        // collisions and scripts can still see.
        for (int y = 0; y < this.tileMap.length; ++y) {
            for (int x = 0; x < this.tileMap[y].length; ++x) {
                int spriteIndex = this.tileMap[y][x] >> this.levelHeader[3] & this.bitMasks[2];
                int kind = this.tileMap[y][x] >> this.levelHeader[4] & this.bitMasks[3];
                if (spriteIndex <= 0 && kind <= 0) continue;
                Unit unit = new Unit(this, 0, 0);
                int config = 0;
                int[][] frames = null;
                if (spriteIndex > 0) {
                    byte sprites = this.tileIds[1][spriteIndex - 1];
                    config = this.stage.groupIds[sprites];
                    frames = this.stage.spriteSets[sprites];
                }
                unit.reset(x, y, frames, config, kind);
                // Types 1 and 3 with a kind get state[8] = 0 and a frameless marker unit of the
                // same kind on their tile, added ahead of them in entities.
                if ((unit.getType() == 1 || unit.getType() == 3) && kind > 0) {
                    unit.state[8] = 0;
                    Unit marker = new Unit(this, 0, 0);
                    marker.reset(x, y, null, 0, kind);
                    this.entities.addElement(marker);
                }
                this.entities.addElement(unit);
                // Types 2, 11 and 6 also go into their own lists with state[11] copied from
                // state[10]; type 16 is added to pickups as well.
                if (unit.getType() == 2) {
                    unit.setMode(0, 9);
                    unit.state[11] = unit.state[10];
                    this.floorObjects.addElement(unit);
                    continue;
                }
                if (unit.getType() == 11) {
                    this.specialObjects.addElement(unit);
                    unit.state[11] = unit.state[10];
                    continue;
                }
                if (unit.getType() == 6) {
                    this.switches.addElement(unit);
                    unit.state[11] = unit.state[10];
                    continue;
                }
                if (unit.getType() == 16) {
                    this.pickups.addElement(unit);
                }
            }
        }
        // Levels above 19 are timed: level 24 gets 5400 ticks (6 min) and the others 4500 (5 min).
        // Untimed levels leave timeLeft as it was.
        if (this.packedCounter(2, 0, false) > 19) {
            this.timeLeft = (this.packedCounter(2, 0, false) == 24) ? (short)5400 : (short)4500;
        }
        this.loadingLevel = false;
        return true;
    }

    /**
     * Tests the unit's frame n3, n4 placed at pixel point n, n2. It returns the blocking unit, the
     * unit itself for the map edge, walls and some unit kinds, or null when the spot is free. With
     * bl set, a frameless unit under the box also gives null.
     */
    public final Unit findObstacle(int n, int n2, int n3, int n4, Unit unit, boolean bl) {
        short[] arrs = new short[4];
        if ((unit.getType() == 1 || unit.getType() == 3) && unit.state[10] == 7) {
            this.stage.computeGroupBounds(unit.pos[3], unit.pos[4], unit.frames[n3][n4], arrs, -1);
        }
        this.stage.computeGroupBounds(n, n2, unit.frames[n3][n4], arrs, -1);
        // The box centre is converted into pixel-scaled map coordinates, writing into
        // cameraState[0..1]; dividing by tileSize gives its tile cell n5, n6.
        short[] arrs2 = this.screenToTile((arrs[0] + arrs[2]) / 2, (arrs[1] + arrs[3]) / 2, null, false);
        short s = arrs2[0];
        short s2 = arrs2[1];
        int n5 = arrs2[0] / this.tileSize[0];
        int n6 = arrs2[1] / this.tileSize[1];
        // Any box reaching past the map's pixel size (tile count times tileSize) is blocked by the
        // edge.
        if (arrs[0] < 0 || arrs[1] < 0 || arrs[2] >= this.cameraState[10] * this.tileSize[0] || arrs[3] >= this.cameraState[11] * this.tileSize[1]) {
            return unit;
        }
        if (unit != this.hero && this.hero.checkHit(arrs)) {
            return this.hero;
        }
        // Rules by the other unit's type: 2 and 6 never block; 16 to 19 block any mover of
        // non-zero type as the mover itself, and a type 0 mover only when their state[7] is 0; 11
        // blocks only when its state[7] is 2; 4 and 5 block only types 1 and 3; every other type
        // blocks.
        for (int i2 = 0; i2 < this.entities.size(); ++i2) {
            Unit unit2 = (Unit)this.entities.elementAt(i2);
            int n7 = unit2.getType();
            if (unit2 == unit || !unit2.checkHit(arrs)) continue;
            if (bl && unit2.frames == null) {
                return null;
            }
            if (n7 == 2) continue;
            if (n7 >= 16 && n7 <= 19) {
                if (unit.getType() != 0) return unit;
                if (unit2.state[7] != 0) continue;
                return unit2;
            }
            if (n7 == 11) {
                if (unit2.state[7] != 2) continue;
                return unit;
            }
            if (n7 == 6) continue;
            if (n7 == 4) {
                if (unit.getType() != 1 && unit.getType() != 3) continue;
                return unit2;
            }
            if (n7 != 5) {
                return unit2;
            }
            if (unit.getType() == 1 || unit.getType() == 3) {
                return unit2;
            }
        }
        // Only a 2x2 block of cells is scanned, chosen by which half of its cell the centre lies
        // in. With 24 px tiles, a centre x of 30 (offset -6) scans columns 0 and 1 from pixel 0,
        // and x 40 (offset +4) scans columns 1 and 2 from pixel 24.
        byte by2 = (byte)(this.tileSize[0] >> 1);
        byte by3 = (byte)(this.tileSize[1] >> 1);
        int n8 = s - (n5 * this.tileSize[0] + by2);
        int n9 = s2 - (n6 * this.tileSize[1] + by3);
        int n10 = -1;
        int n11 = -1;
        int n12 = (n5 - 1) * this.tileSize[0];
        int n13 = (n6 - 1) * this.tileSize[1];
        if (n8 > 0) {
            n10 = 0;
            n12 += this.tileSize[0];
        }
        if (n9 > 0) {
            n11 = 0;
            n13 += this.tileSize[1];
        }
        // quadrant offsets within a tile, one per wall flag bit
        byte[][] arrby = new byte[][]{
            {0, 0},
            {by2, 0},
            {by2, by3},
            {0, by3}
        };
        for (int i3 = 0; i3 < 2; ++i3) {
            for (int i4 = 0; i4 < 2; ++i4) {
                int n14 = n5 + n10 + i4;
                if (n14 < 0 || n14 >= this.cameraState[10]) continue;
                int n15 = n6 + n11 + i3;
                if (n15 < 0 || n15 >= this.cameraState[11]) continue;
                // A tile sprite's group id packs a kind in bits 4-9 and frame indexes in bits
                // 16-23 and 24-31. Kind 0 is tested at its tile position; other kinds are tested
                // at the cell's pixel centre, and kinds 20 to 22 make the whole search return
                // null.
                int n16 = this.tileMap[n15][n14] >> this.levelHeader[2] & this.bitMasks[1];
                if (n16 > 0) {
                    byte by4 = this.tileIds[0][n16 - 1];
                    int n17 = this.stage.groupIds[by4];
                    if ((n17 >> 4 & 0x3F) == 0) {
                        short[] arrs3 = new short[4];
                        this.stage.computeGroupBounds(n14, n15, this.stage.spriteSets[by4][n17 >> 16 & 0xFF][n17 >> 24 & 0xFF], arrs3, -1);
                        if (GameScreen.intersectRects(arrs, arrs3)) {
                            return unit;
                        }
                    } else {
                        int n18 = n17 >> 16 & 0xFF;
                        int n19 = n17 >> 24 & 0xFF;
                        int n20 = n12 + (this.tileSize[0] >> 1) + i4 * this.tileSize[0];
                        int n21 = n13 + (this.tileSize[1] >> 1);
                        short[] arrs4 = new short[4];
                        this.stage.computeGroupBounds(n20, n21, this.stage.spriteSets[by4][n18][n19], arrs4, -1);
                        if (GameScreen.intersectRects(arrs, arrs4)) {
                            if ((n17 >> 4 & 0x3F) == 20) return null;
                            if ((n17 >> 4 & 0x3F) == 21) return null;
                            if ((n17 >> 4 & 0x3F) == 22) return null;
                            return unit;
                        }
                    }
                }
                short[] arrs5 = new short[]{
                    (short)(n12 + i4 * this.tileSize[0]),
                    (short)n13,
                    0,
                    0
                };
                arrs5[2] = (short)(arrs5[0] + this.tileSize[0]);
                arrs5[3] = (short)(arrs5[1] + this.tileSize[1]);
                if (!GameScreen.intersectRects(arrs, arrs5)) continue;
                // Field 0 value 0 blocks the cell outright; otherwise its mask in wallFlags is
                // used: 15 blocks the whole cell, 0 blocks nothing, and other values block the
                // marked quadrants only.
                int n22 = (this.tileMap[n15][n14] >> this.levelHeader[1] & this.bitMasks[0]) * 2;
                if (n22 < 2) {
                    return unit;
                }
                if (this.wallFlags[n22 - 1] == 15) {
                    return unit;
                }
                if (this.wallFlags[n22 - 1] == 0) continue;
                for (int i5 = 0; i5 < 4; ++i5) {
                    if ((this.wallFlags[n22 - 1] >> i5 & 1) == 0) continue;
                    // Each quadrant box is inset 2 px on every side; with 24 px tiles it covers 8
                    // by 8 px of a 12 by 12 quadrant, which lets a mover brush past a corner.
                    short[] arrs6 = new short[]{
                        (short)(n12 + i4 * this.tileSize[0] + arrby[i5][0] + 2),
                        (short)(n13 + arrby[i5][1] + 2),
                        0,
                        0
                    };
                    arrs6[2] = (short)(arrs6[0] + by2 - 4);
                    arrs6[3] = (short)(arrs6[1] + by3 - 4);
                    if (!GameScreen.intersectRects(arrs, arrs6)) continue;
                    return unit;
                }
            }
            // The row origin moves down one tile per outer pass while the column origin restarts
            // from n12.
            n13 += this.tileSize[1];
        }
        return null;
    }

    /**
     * Writes one packed field of a tile word: clears the field's bits, then ORs in the value cut
     * to the mask. For example, mask 0xF with shift 4 and value 0x13 stores 3 in bits 4-7. Returns
     * false for fields outside 0-4, a zero mask or a tile off the map.
     */
    private boolean setTileField(int x, int y, int field, int value) {
        if (field < 0 || field > 4) {
            return false;
        }
        int mask = this.bitMasks[field];
        if (mask == 0) {
            return false;
        }
        byte shift = this.levelHeader[field + 1];
        if (x < 0 || y < 0 || y >= this.tileMap.length || x >= this.tileMap[y].length) {
            return false;
        }
        this.tileMap[y][x] &= ~(mask << shift);
        this.tileMap[y][x] |= (value & mask) << shift;
        return true;
    }

    /**
     * Draws the floor, special and switch units first, then pickups, then walks the tile rows
     * interleaving tile sprites with depth-sorted units, and last redraws pickups that must appear
     * over the hero.
     */
    private void drawWorld(Graphics graphics) {
        Unit unit;
        int n;
        int n2;
        for (n = 0; n < this.floorObjects.size(); ++n) {
            unit = (Unit)this.floorObjects.elementAt(n);
            if (!unit.updateVisible(this.screenBounds)) continue;
            unit.draw(graphics, this.viewRect);
        }
        for (n = 0; n < this.specialObjects.size(); ++n) {
            unit = (Unit)this.specialObjects.elementAt(n);
            if (!unit.updateVisible(this.screenBounds)) continue;
            unit.draw(graphics, this.viewRect);
        }
        for (n = 0; n < this.switches.size(); ++n) {
            unit = (Unit)this.switches.elementAt(n);
            if (!unit.updateVisible(this.screenBounds)) continue;
            unit.draw(graphics, this.viewRect);
        }
        // The walk starts from the right-most visible column and the top row, converted into
        // cameraState[0..1] and shifted by the scroll offset.
        this.tileToScreen(this.cameraState[4] - 1, this.cameraState[3], this.cameraState);
        int n3 = this.cameraState[0] + this.cameraState[6];
        int n4 = this.cameraState[1] + this.cameraState[7];
        int n5 = 0;
        int n6 = this.levelHeader[10] >> 1;
        int n7 = this.levelHeader[11] >> 1;
        // Extending the column and row range by one tile keeps tall sprites at the view edge in
        // the picture. Clamping the low ends to 1 keeps the loops' starting indexes (one less) at
        // 0 or more.
        int n8 = this.cameraState[2] - 1;
        if (n8 < 1) {
            n8 = 1;
        }
        int n9 = this.cameraState[4] + 1;
        int n10 = n3 + this.tileSize[0] * 2;
        // When the extra column passes the map edge, the start position is pulled back one tile
        // per column dropped; for example, a range ending at 12 on a 12-wide map moves back two
        // tiles to end at 11.
        if (n9 > this.cameraState[10] - 1) {
            n10 -= this.tileSize[0] * Math.abs(this.cameraState[10] - 1 - n9);
            n9 = this.cameraState[10] - 1;
        }
        int n11 = this.cameraState[3] - 1;
        int n12 = n4 - this.tileSize[1] * 2;
        if (n11 < 1) {
            n12 += this.tileSize[1] * Math.abs(1 - n11);
            n11 = 1;
        }
        int n13 = this.cameraState[5] + 1;
        if (n13 > this.cameraState[11] - 1) {
            n13 = this.cameraState[11] - 1;
        }
        for (n2 = 0; n2 < this.pickups.size(); ++n2) {
            unit = (Unit)this.pickups.elementAt(n2);
            if (!unit.updateVisible(this.screenBounds)) continue;
            unit.draw(graphics, this.viewRect);
        }
        // Rows go top to bottom and columns right to left, stepping screen positions by
        // levelHeader[6] to [9] as tileToScreen does. Map type 5 shifts even rows by half a tile.
        for (n2 = n11 - 1; n2 <= n13; ++n2) {
            int n14 = n10;
            int n15 = n12;
            if (this.levelHeader[0] == 5 && n2 % 2 == 0) {
                n14 += this.levelHeader[10] >> 1;
            }
            for (int i2 = n9; i2 >= n8 - 1; --i2) {
                boolean bl = false;
                // Grid maps (type below 2) draw every tile in the range; other types cull tiles
                // with a half-tile margin against viewRect. bl remembers the result, so units
                // behind a culled tile are passed over without drawing.
                if (this.levelHeader[0] < 2 || n14 + n6 > this.viewRect[0] && n15 + n7 > this.viewRect[1] && n14 - n6 < this.viewRect[2] && n15 - n7 < this.viewRect[3]) {
                    bl = true;
                    int n16 = this.tileMap[n2][i2] >> this.levelHeader[2] & this.bitMasks[1];
                    if (n16 > 0) {
                        this.stage.drawGroup(graphics, this.stage.spriteSets[this.tileIds[0][n16 - 1]][0], n14, n15, this.counters[0], -1, this.viewRect);
                    }
                }
                // draw the depth-sorted entities that belong before this tile
                for (; n5 < this.sortedEntities.size(); ++n5) {
                    unit = (Unit)this.sortedEntities.elementAt(n5);
                    // Units leave the list in order; the break holds back any unit whose row is
                    // later, or whose column is left of this one on the same row. The list must
                    // therefore be sorted in this walk's order.
                    if (unit.state[1] > n2 || unit.state[1] == n2 && unit.state[0] < i2) break;
                    if (!bl) continue;
                    unit.draw(graphics, this.viewRect);
                }
                n14 -= this.levelHeader[6];
                n15 += this.levelHeader[7];
            }
            n10 += this.levelHeader[9];
            n12 += this.levelHeader[8];
        }
        // A pickup is drawn over everything only when it is visible, its state[9] is 1 and it is
        // in the hero's state[0] column within two rows.
        for (n2 = 0; n2 < this.pickups.size(); ++n2) {
            unit = (Unit)this.pickups.elementAt(n2);
            if (!unit.updateVisible(this.screenBounds) || unit.state[9] != 1 || this.hero.state[0] != unit.state[0] || Math.abs(this.hero.state[1] - unit.state[1]) > 2) continue;
            unit.draw(graphics, this.viewRect);
        }
    }

    /**
     * Errors are caught per sound so one failing player does not stop the others.
     */
    public final void stopSounds() {
        if (this.sounds != null) {
            for (int i = 0; i < this.sounds.length; ++i) {
                try {
                    if (this.sounds[i] == null) continue;
                    this.sounds[i].stop();
                }
                catch (Exception exception) {}
            }
        }
    }

    /**
     * After this, playSound and playMoveSound find no sounds and do nothing.
     */
    public final void releaseSounds() {
        this.stopSounds();
        this.sounds = null;
    }

    /**
     * Reads resource /s/<index>.ott and hands the bytes both to the constructor and to load; any
     * failure leaves that slot null, which play calls treat as silent.
     */
    private static Animation loadSound(int index) {
        Animation sound = null;
        try {
            byte[] data = IoUtil.readBytes("/s/" + index + ".ott");
            sound = new Animation(data, 1);
            sound.load(data);
            return sound;
        }
        catch (Exception exception) {
            return null;
        }
    }

    private void loadSounds() {
        for (int i = 0; i < 6; ++i) {
            this.sounds[i] = Dungeon.loadSound(i);
        }
    }

    /**
     * When only one sound is active, start is repeated after 400 ms and again after 200 ms.
     */
    public final boolean playSound(int index, int loops) {
        // All sounds are stopped first, so at most one started here plays at a time. Returns false
        // when muted or when the slot holds nothing.
        if (!this.soundOn) return false;
        this.stopSounds();
        if (this.sounds != null && this.sounds[index] != null) {
            this.sounds[index].start(loops);
            if (Animation.activeCount() == 1) {
                try {
                    Thread.sleep(400L);
                }
                catch (Exception exception) {}
                this.sounds[index].start(loops);
                if (Animation.activeCount() == 1) {
                    try {
                        Thread.sleep(200L);
                    }
                    catch (Exception exception) {}
                    this.sounds[index].start(loops);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Starts sound 0 with loop count 100 without stopping other sounds, and stays silent while the
     * world screen shows a message.
     */
    public final void playMoveSound() {
        if (!this.soundOn) return;
        if (this.stage.world != null && this.stage.world.messaging) {
            return;
        }
        if (this.sounds != null && this.sounds[0] != null) {
            this.sounds[0].start(100);
        }
    }

    /**
     * Offsets a pixel point by distance along a direction, scaled through the header's step
     * vectors. On a flat grid with levelHeader[6], [8] and [11] all 24, distance 8 in direction 1
     * moves x by 8 and direction 0 moves y by 8. The result is cameraState itself.
     */
    public final short[] stepInDirection(int x, int y, int distance, int direction) {
        int dx = distance * DIRECTIONS[direction][0];
        int dy = distance * DIRECTIONS[direction][1];

        int screenX = dx * this.levelHeader[6] / this.levelHeader[11]
                + dy * this.levelHeader[9] / this.levelHeader[11];
        int screenY = dy * this.levelHeader[8] / this.levelHeader[11]
                + -dx * this.levelHeader[7] / this.levelHeader[11];

        this.cameraState[0] = (short)(x + screenX);
        this.cameraState[1] = (short)(y + screenY);
        return this.cameraState;
    }

    /**
     * When out is null this writes into cameraState[0..1], overwriting them. Hex maps (type 5)
     * shift x by an extra half tile.
     */
    public final short[] tileToScreen(int tileX, int tileY, short[] out) {
        if (out == null) {
            out = this.cameraState;
        }
        // Flat grid example with steps 24 and 0 and 24 px tiles: tile (2,3) gives x 48 + 12 = 60
        // and y 72 + 12 = 84, the tile's centre. The y term counts columns from the right, so a
        // non-zero levelHeader[7] raises tiles further right.
        out[0] = (short)(this.levelHeader[6] * tileX + this.levelHeader[9] * tileY);
        out[1] = (short)(this.levelHeader[8] * tileY + this.levelHeader[7] * (this.cameraState[10] - tileX - 1));
        if (this.levelHeader[0] == 5) {
            out[0] = (short)(out[0] + (this.levelHeader[10] >> 1));
        }
        out[0] = (short)(out[0] + (this.levelHeader[10] >> 1));
        out[1] = (short)(out[1] + (this.levelHeader[11] >> 1));
        return out;
    }

    /**
     * Inverse of tileToScreen. With tiles set, negative results become -1. Without it, the result is
     * scaled by tileSize, giving pixel units rather than tile indices.
     */
    public final short[] screenToTile(int x, int y, short[] out, boolean tiles) {
        if (out == null) {
            out = this.cameraState;
        }
        // Same flat grid: point (60,84) gives row 24*84 / 576 = 3 and column 24*60 / 576 = 2,
        // returning tile (2,3); in pixel mode, row becomes 84*24*24 / 576 = 84.
        int row = this.levelHeader[7] * x + this.levelHeader[6] * y - this.cameraState[10] * this.levelHeader[7] * this.levelHeader[6];
        if (!tiles) {
            row *= this.tileSize[1];
        }
        out[1] = row < 0 && tiles ? -1 : (short)(row / (this.levelHeader[7] * this.levelHeader[9] + this.levelHeader[6] * this.levelHeader[8]));
        if (this.levelHeader[0] == 5) {
            x -= this.levelHeader[10] >> 1;
        }
        int column = this.levelHeader[8] * x - this.levelHeader[9] * y + this.levelHeader[9] * this.levelHeader[7] * this.cameraState[10];
        if (!tiles) {
            column *= this.tileSize[0];
        }
        out[0] = column < 0 && tiles ? -1 : (short)(column / (this.levelHeader[6] * this.levelHeader[8] + this.levelHeader[9] * this.levelHeader[7]));
        return out;
    }

    /**
     * cameraState[6..7] hold the scroll offset, [8..9] the map size in pixels, [10..11] the map
     * size in tiles, and [2..5] the visible tile range. The offset is clamped so the view stays on
     * the map. Returns false when nothing moved, unless force is set.
     */
    public final boolean centerCamera(int x, int y, boolean isTile, boolean force) {
        if (isTile) {
            this.tileToScreen(x, y, this.cameraState);
            x = this.cameraState[0];
            y = this.cameraState[1];
        }
        short oldX = this.cameraState[6];
        short oldY = this.cameraState[7];
        // The scroll offset puts the point at the centre of screenBounds, then clamps the offset.
        // With a play area 0 to 176 wide and a 600 px map: x 40 gives 48, clamped to 0; x 500
        // gives -412 and stays; x 580 gives -492, clamped to 176 - 600 = -424.
        this.cameraState[6] = (short)((this.screenBounds[2] + this.screenBounds[0] >> 1) - x);
        if (this.cameraState[6] > this.screenBounds[0]) {
            this.cameraState[6] = this.screenBounds[0];
        }
        if (this.screenBounds[2] - this.cameraState[6] > this.cameraState[8]) {
            this.cameraState[6] = (short)(this.screenBounds[2] - this.cameraState[8]);
        }
        this.cameraState[7] = (short)((this.screenBounds[3] + this.screenBounds[1] >> 1) - y);
        if (this.cameraState[7] > this.screenBounds[1]) {
            this.cameraState[7] = this.screenBounds[1];
        }
        if (this.screenBounds[3] - this.cameraState[7] > this.cameraState[9]) {
            this.cameraState[7] = (short)(this.screenBounds[3] - this.cameraState[9]);
        }
        if (!force && oldX == this.cameraState[6] && oldY == this.cameraState[7]) {
            return false;
        }
        // Grid maps round the right and bottom edge up to whole tiles and clamp to the map; other
        // types treat the whole map as visible.
        if (this.levelHeader[0] < 2) {
            this.cameraState[2] = (short)((this.screenBounds[0] - this.cameraState[6]) / this.levelHeader[10]);
            this.cameraState[4] = (short)((this.screenBounds[2] - this.cameraState[6] + this.levelHeader[10] - 1) / this.levelHeader[10]);
            this.cameraState[3] = (short)((this.screenBounds[1] - this.cameraState[7]) / this.levelHeader[11]);
            this.cameraState[5] = (short)((this.screenBounds[3] - this.cameraState[7] + this.levelHeader[11] - 1) / this.levelHeader[11]);
            if (this.cameraState[2] < 0) {
                this.cameraState[2] = 0;
            }
            if (this.cameraState[3] < 0) {
                this.cameraState[3] = 0;
            }
            if (this.cameraState[5] > this.cameraState[11]) {
                this.cameraState[5] = this.cameraState[11];
            }
            if (this.cameraState[4] > this.cameraState[10]) {
                this.cameraState[4] = this.cameraState[10];
            }
        } else {
            this.cameraState[3] = 0;
            this.cameraState[2] = 0;
            this.cameraState[4] = this.cameraState[10];
            this.cameraState[5] = this.cameraState[11];
        }
        this.dirty = (byte)((this.dirty | 1) & 255);
        return true;
    }

    /**
     * Paints black, clips to the play area, and fills it with a brown board striped every 5 px in
     * two shades. It then draws each visible tile's floor frame, or a black 24 px square where
     * field 0 is 0 or past the wallFlags table.
     */
    private void drawBackground(Graphics graphics) {
        if (this.tileMap == null) {
            return;
        }
        this.tileToScreen(this.cameraState[4] - 1, this.cameraState[3], this.cameraState);
        int n = this.cameraState[0] + this.cameraState[6];
        int n2 = this.cameraState[1] + this.cameraState[7];
        // Stripe positions use a fixed 24 px spacing from the right-most visible column, covering
        // the visible column span plus a tile.
        int n3 = n - (this.cameraState[4] - 1 - this.cameraState[2]) * 24 - 12;
        int n4 = n - n3 + 24;
        int n5 = (this.cameraState[5] - this.cameraState[3] + 1) * 24;
        int n6 = n2 - 12;
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        graphics.setClip(this.screenBounds[0], this.screenBounds[1], this.screenBounds[2] - this.screenBounds[0], this.screenBounds[3] - this.screenBounds[1]);
        graphics.setColor(167, 116, 34);
        graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        graphics.setColor(156, 103, 27);
        for (int i2 = 0; i2 < n4 / 5; ++i2) {
            graphics.fillRect(n3 + 1 + i2 * 5, n6 - 12, 1, n5);
        }
        graphics.setColor(145, 90, 20);
        for (int i3 = 0; i3 < n4 / 5; ++i3) {
            graphics.fillRect(n3 + i3 * 5, n6 - 12, 1, n5);
        }
        int n7 = this.levelHeader[10] >> 1;
        int n8 = this.levelHeader[11] >> 1;
        for (int i4 = this.cameraState[3]; i4 < this.cameraState[5]; ++i4) {
            int n9 = n;
            int n10 = n2;
            if (this.levelHeader[0] == 5 && i4 % 2 == 0) {
                n9 += this.levelHeader[10] >> 1;
            }
            for (int i5 = this.cameraState[4] - 1; i5 >= this.cameraState[2]; --i5) {
                if (this.levelHeader[0] < 2 || n9 + n7 > this.screenBounds[0] && n10 + n8 > this.screenBounds[1] && n9 - n7 < this.screenBounds[2] && n10 - n8 < this.screenBounds[3]) {
                    int n11 = (this.tileMap[i4][i5] >> this.levelHeader[1] & this.bitMasks[0]) * 2;
                    if (n11 > 0 && n11 <= this.wallFlags.length) {
                        // Field 0 values 1 to 10 draw frame wallFlags[2v - 2], the even half of
                        // each pair.
                        if (n11 / 2 >= 0 && n11 / 2 <= 10) {
                            this.stage.drawFrame(graphics, this.wallFlags[n11 - 2], n9, n10, this.screenBounds, 0);
                        }
                    } else {
                        graphics.setColor(0);
                        graphics.fillRect(n9 - 12, n10 - 12, 24, 24);
                    }
                }
                n9 -= this.levelHeader[6];
                n10 += this.levelHeader[7];
            }
            n += this.levelHeader[9];
            n2 += this.levelHeader[8];
        }
    }

    // Inserts the unit into sortedEntities, kept ordered by its sort key (binary search)
    private boolean addSorted(Unit unit) {
        // Units that are off screen, in one of the dedicated lists (types 2, 11, 6, 16) or without
        // frames are not added, and the method returns false for them.
        if (!unit.updateVisible(this.screenBounds)) return false;
        int n = unit.getType();
        if (n == 2 || n == 11 || n == 6 || n == 16) return false;
        if (unit.frames == null) return false;
        if (this.sortedEntities.size() == 0) {
            this.sortedEntities.addElement(unit);
        } else {
            int n2 = unit.sortKey(this.levelHeader[0]);
            int n3 = 0;
            int n4 = this.sortedEntities.size() - 1;
            int n5 = (n3 + n4) / 2;
            // Keys at or below the first go to the front and keys at or above the last go to the
            // end. Otherwise a binary search inserts after the matching or lower neighbour; for
            // example, 7 into keys 2, 5, 9 lands between 5 and 9.
            if (n2 <= ((Unit)this.sortedEntities.elementAt(0)).sortKey(this.levelHeader[0])) {
                this.sortedEntities.insertElementAt(unit, 0);
            } else {
                if (n2 >= ((Unit)this.sortedEntities.elementAt(n4)).sortKey(this.levelHeader[0])) {
                    this.sortedEntities.insertElementAt(unit, n4 + 1);
                } else {
                    while (n4 - n3 > 1) {
                        int n6 = ((Unit)this.sortedEntities.elementAt(n5)).sortKey(this.levelHeader[0]);
                        if (n2 == n6) {
                            n3 = n5;
                            break;
                        }
                        if (n2 > n6) {
                            n3 = n5;
                        } else {
                            n4 = n5;
                        }
                        n5 = (n3 + n4) / 2;
                    }
                    this.sortedEntities.insertElementAt(unit, n3 + 1);
                }
            }
        }
        return true;
    }

    /**
     * Gives each unit a turn with the event in list order and stops at the first unit whose
     * performTurn returns true.
     */
    private void wakeEntities(int event, int key) {
        this.timeAlert = 100;
        for (int i = 0; i < this.entities.size(); ++i) {
            if (!((Unit)this.entities.elementAt(i)).performTurn(event)) continue;
            return;
        }
    }

    /**
     * The level script (scripts[0] with messages[0]) gets flag 0 of the current level as state and
     * packed field 1 as param. The global script in stage.infoData with stage.texts gets field 1
     * for both.
     */
    private void runLevelScript(int scriptId, boolean levelScript) {
        int param = this.packedCounter(1, 0, false);
        if (levelScript) {
            if (this.scripts != null) {
                this.runScript(this.scripts[0], scriptId, this.levelFlag(-1, 0, 0, false), param, this.messages[0], null);
            }
        } else {
            this.runScript(this.stage.infoData, scriptId, param, param, this.stage.texts, null);
        }
    }

    /**
     * Blocks until the text is dismissed. Key -7 advances a page, and pressing it while text is
     * typing jumps to the end of the visible page. visibleLines is the number of visible lines.
     */
    public final void showMessage(String text, int icon, int width, int visibleLines) {
        this.messaging = true;
        this.messageLines = IoUtil.wrapText(text, width, GameScreen.font);
        this.messageCount = this.messageLines.length;
        this.firstLine = 0;
        this.messageIcon = icon;
        this.messageIndex = 0;
        this.charIndex = 0;
        this.stage.resetInput();
        boolean lastPage = false;
        this.waitingInput = false;
        while (true) {
            this.counters[0] = this.counters[0] + 1;
            int key = this.stage.pollKey();
            if (this.waitingInput) {
                // lastPage marks that the last line was reached, so this key press closes the box.
                if (key == -7) {
                    this.waitingInput = false;
                    if (lastPage) {
                        this.messaging = false;
                        return;
                    }
                    // Scrolling moves the window by one line, clamped so the last page stays full,
                    // or at 0 when the text is shorter than the window.
                    this.firstLine = this.firstLine + 1;
                    if (this.firstLine >= this.messageCount - visibleLines) {
                        this.firstLine = this.messageCount - visibleLines;
                        if (this.firstLine < 0) {
                            this.firstLine = 0;
                        }
                    }
                    this.messageIndex = this.messageIndex + 1;
                    if (this.messageIndex > this.messageCount - 1) {
                        this.messageIndex = this.messageCount - 1;
                        this.messaging = false;
                        return;
                    }
                    this.charIndex = 0;
                    this.stage.resetInput();
                }
            } else {
                this.charIndex = this.charIndex + 1;
                // When a line finishes, typing moves to the next one. Past the last line it waits
                // as the final page; past the window's bottom it steps back to the finished line
                // and waits.
                if (this.charIndex >= this.messageLines[this.messageIndex].length()) {
                    this.messageIndex = this.messageIndex + 1;
                    if (this.messageIndex > this.messageCount - 1) {
                        this.messageIndex = this.messageCount - 1;
                        this.charIndex = this.messageLines[this.messageIndex].length() - 1;
                        lastPage = true;
                        this.waitingInput = true;
                    } else if (this.messageIndex > this.firstLine + visibleLines - 1) {
                        this.messageIndex = this.messageIndex - 1;
                        this.charIndex = this.messageLines[this.messageIndex].length() - 1;
                        this.waitingInput = true;
                    } else {
                        this.charIndex = 0;
                    }
                }
                // Key -7 during typing shows the whole visible window at once; if that window
                // reaches the last line, the next press closes the box.
                if (key == -7 && !this.waitingInput) {
                    this.messageIndex = this.firstLine + visibleLines - 1;
                    if (this.messageIndex > this.messageCount - 1) {
                        this.messageIndex = this.messageCount - 1;
                        lastPage = true;
                    }
                    this.charIndex = this.messageLines[this.messageIndex].length() - 1;
                    this.waitingInput = true;
                    this.stage.resetInput();
                }
            }
            this.stage.sleepMillis(32);
            this.stage.repaintNow();
        }
    }

    /**
     * Lays out in a 128 px square anchored at the bottom centre by translating the origin, which
     * is undone at the end. It draws the box, icon, full lines from firstLine, then the current
     * line up to charIndex inclusive. Lines are 13 px apart.
     */
    private void drawMessage(Graphics graphics) {
        int n = GameScreen.screenHeight;
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        graphics.translate((GameScreen.screenWidth - 128) / 2, n - 128);
        graphics.setColor(128, 128, 128);
        graphics.fillRect(this.dialogBounds[0] - 20, this.dialogBounds[1] - 42, this.dialogBounds[2] - this.dialogBounds[0], this.dialogBounds[3] - this.dialogBounds[1] + 5);
        graphics.setColor(72, 94, 144);
        graphics.drawRect(this.dialogBounds[0] - 20, this.dialogBounds[1] - 42, this.dialogBounds[2] - this.dialogBounds[0], this.dialogBounds[3] - this.dialogBounds[1] + 5);
        graphics.drawRect(this.dialogBounds[0] + 1, this.dialogBounds[1] + 1, this.dialogBounds[2] - this.dialogBounds[0] - 2, this.dialogBounds[3] - this.dialogBounds[1] - 2);
        this.stage.drawVectorGroup(graphics, this.messageSprites[this.messageIcon], GameScreen.screenWidth / 2, n / 2 - 12, 0, -1);
        graphics.setColor(0xFFFFFF);
        int n2 = this.dialogBounds[0] + 20;
        int n3 = this.dialogBounds[1] + 4;
        if (this.firstLine < this.messageIndex) {
            for (int i2 = this.firstLine; i2 < this.messageIndex; ++i2) {
                String string = this.messageLines[i2];
                graphics.drawString(string, n2 - 24, n3 - 45, 20);
                n3 += 13;
            }
        }
        graphics.drawString(this.messageLines[this.messageIndex].substring(0, this.charIndex + 1), n2 - 24, n3 - 40, 20);
        // The cursor alternates between groups 0 and 1 every 3 ticks of counters[0].
        this.stage.drawVectorGroup(graphics, this.cursorSprites, GameScreen.screenWidth / 2, n / 2, this.counters[0] / 3 % 2, -1);
        graphics.translate(-((GameScreen.screenWidth - 128) / 2), -(n - 128));
    }

    /**
     * Applies one key press to look mode or the key scripts. Returns true only when a key script
     * ran, so update skips the rest of that tick.
     */
    private boolean handleKey(int key) {
        boolean ranScript = false;
        switch (key) {
            // Key 5 toggles look mode when phase is 2 or more. Turning it on requires hero mode
            // state[10] to be 0 and starts the target at the hero's pixel position; turning it off
            // restores the hero's state[9] mode and the camera.
            case Canvas.KEY_NUM5: {
                if (this.phase < 2) {
                    return false;
                }
                if (this.pendingTarget[2] <= 0) {
                    if (this.hero.state[10] == 0) {
                        this.pendingTarget[0] = this.hero.pos[0];
                        this.pendingTarget[1] = this.hero.pos[1];
                        this.pendingTarget[2] = 1;
                        this.hero.setMode(this.hero.state[7], 10);
                    }
                } else if (this.pendingTarget[2] > 0) {
                    this.pendingTarget[1] = this.pendingTarget[0] = -1;
                    this.pendingTarget[2] = -1;
                    this.hero.setMode(this.hero.state[9], 0);
                    this.centerCamera(this.hero.pos[0], this.hero.pos[1], false, false);
                }
                this.stage.resetInput();
                break;
            }
            // Directional keys (negative game codes or 2, 4, 6, 8) move the target 4 px, clamped
            // to the map's pixel size, and only while look mode is on.
            case -4:
            case Canvas.KEY_NUM6: {
                if (this.pendingTarget[2] <= 0) break;
                this.pendingTarget[0] = (short)(this.pendingTarget[0] + 4);
                if (this.pendingTarget[0] > this.tileMap[0].length * this.tileSize[0]) {
                    this.pendingTarget[0] = (short)(this.tileMap[0].length * this.tileSize[0]);
                }
                break;
            }
            case -3:
            case Canvas.KEY_NUM4: {
                if (this.pendingTarget[2] <= 0) break;
                this.pendingTarget[0] = (short)(this.pendingTarget[0] - 4);
                if (this.pendingTarget[0] < 0) {
                    this.pendingTarget[0] = 0;
                }
                break;
            }
            case -2:
            case Canvas.KEY_NUM8: {
                if (this.pendingTarget[2] <= 0) break;
                this.pendingTarget[1] = (short)(this.pendingTarget[1] + 4);
                if (this.pendingTarget[1] > this.tileMap.length * this.tileSize[1]) {
                    this.pendingTarget[1] = (short)(this.tileMap.length * this.tileSize[1]);
                }
                break;
            }
            case -1:
            case Canvas.KEY_NUM2: {
                if (this.pendingTarget[2] <= 0) break;
                this.pendingTarget[1] = (short)(this.pendingTarget[1] - 4);
                if (this.pendingTarget[1] < 0) {
                    this.pendingTarget[1] = 0;
                }
                break;
            }
            // Star and pound run level script 9 with state 3 or 2 and the hero as source, only
            // when CatMID.c() returns true.
            case Canvas.KEY_STAR: {
                if (!CatMID.c()) break;
                this.runScript(this.scripts[0], 9, 3, 0, this.messages[0], this.hero);
                ranScript = true;
                break;
            }
            case Canvas.KEY_POUND: {
                if (!CatMID.c()) break;
                this.runScript(this.scripts[0], 9, 2, 0, this.messages[0], this.hero);
                ranScript = true;
                break;
            }
        }
        // While a target exists, the hero stays in mode 10 unless it is in mode 5, and the camera
        // follows the target rather than the hero.
        if (this.pendingTarget[0] >= 0) {
            if (this.hero.state[10] != 5) {
                this.hero.setMode(this.hero.state[9], 10);
            }
            this.centerCamera(this.pendingTarget[0], this.pendingTarget[1], false, false);
        }
        return ranScript;
    }

    /**
     * Sets the play area and recomputes defaultBounds one tile larger, as the constructor does.
     */
    private void setCameraBounds(int left, int top, int right, int bottom) {
        this.screenBounds[0] = (short)left;
        this.defaultBounds[0] = 0;
        this.screenBounds[1] = (short)top;
        this.defaultBounds[1] = 0;
        this.screenBounds[2] = (short)right;
        this.defaultBounds[2] = (short)(this.screenBounds[2] - this.screenBounds[0] + this.tileSize[0]);
        this.screenBounds[3] = (short)bottom;
        this.defaultBounds[3] = (short)(this.screenBounds[3] - this.screenBounds[1] + this.tileSize[1]);
    }

    private void setViewRect(int left, int top, int right, int bottom) {
        this.viewRect[0] = (short)left;
        this.viewRect[1] = (short)top;
        this.viewRect[2] = (short)right;
        this.viewRect[3] = (short)bottom;
    }

    /**
     * Moves in steps of step px per axis and stops within one step of the target. For example, a
     * distance of 50 with a step of 16 takes 3 steps, stopping at 48. shakeOffset grows from -1 to
     * 23 while the bars close in, and shrinks back only if they were already closed.
     */
    private void animateMove(short fromX, short fromY, short toX, short toY, int step, boolean fade) {
        // Each frame moves the camera one step, rebuilds the sort list for the new view, sleeps 50
        // ms and repaints. Callers such as script command 13 block until the whole pan ends.
        this.animating = true;
        boolean fadeOut = false;
        if (fade) {
            if (this.shakeOffset < 0) {
                for (int i = 0; i < 24; i += 2) {
                    this.shakeOffset = (byte)(this.shakeOffset + 2);
                    this.stage.sleepMillis(50);
                    this.stage.repaintNow();
                }
            } else {
                fadeOut = true;
            }
        }
        int stepX = 0;
        if (Math.abs(toX - fromX) > 0) {
            // Step signs come from the direction, so each axis moves by plus or minus step and
            // stops on its own once within one step of the target.
            stepX = (toX - fromX) / Math.abs(toX - fromX) * step;
        }
        int stepY = 0;
        if (Math.abs(toY - fromY) > 0) {
            stepY = (toY - fromY) / Math.abs(toY - fromY) * step;
        }
        int x = fromX;
        int y = fromY;
        while (Math.abs(x - toX) >= Math.abs(stepX) && stepX != 0 || Math.abs(y - toY) >= Math.abs(stepY) && stepY != 0) {
            if (Math.abs(x - toX) >= Math.abs(stepX)) {
                x += stepX;
            }
            if (Math.abs(y - toY) >= Math.abs(stepY)) {
                y += stepY;
            }
            this.centerCamera(x, y, false, true);
            this.sortedEntities.removeAllElements();
            this.addSorted(this.hero);
            for (int i = 0; i < this.entities.size(); ++i) {
                this.addSorted((Unit)this.entities.elementAt(i));
            }
            this.stage.sleepMillis(50);
            this.stage.repaintNow();
        }
        // Bars added at the start of this call stay up, so a following return pan can remove them;
        // the closing loop runs from 23 down past 0 to -1.
        if (fade && fadeOut) {
            while (this.shakeOffset >= 0) {
                this.shakeOffset = (byte)(this.shakeOffset - 2);
                this.sortedEntities.removeAllElements();
                this.addSorted(this.hero);
                for (int i = 0; i < this.entities.size(); ++i) {
                    this.addSorted((Unit)this.entities.elementAt(i));
                }
                this.stage.sleepMillis(50);
                this.stage.repaintNow();
            }
        }
        this.animating = false;
    }

    /**
     * Runs one tick selected by the packed mode: 4 plays, 5 freezes without drawing, and 1 to 3
     * finish a level entry or state load and then switch to 4. Returns true only while in the
     * menu.
     */
    public final boolean update(int key) {
        if (this.inMenu) {
            return true;
        }
        this.counters[0] = this.counters[0] + 1;
        int mode = this.packedCounter(0, 0, false);
        switch (mode) {
            case 4: {
                if (this.handleKey(key)) {
                    return false;
                }
                // On timed levels, the tick that brings timeLeft to 0 sends the hero into mode 5
                // with state[9] + 16; later ticks keep the timer at 0.
                if (this.packedCounter(2, 0, false) > 19) {
                    this.timeLeft = (short)(this.timeLeft - 1);
                    if (this.timeLeft == 0) {
                        this.hero.setMode(this.hero.state[9] + 16, 5);
                    }
                    if (this.timeLeft < 0) {
                        this.timeLeft = 0;
                    }
                }
                // When the hero's turn returns true, the other units do not move and nothing is
                // redrawn this tick.
                if (this.hero.performTurn(-1)) {
                    return false;
                }
                this.wakeEntities(-1, key);
                break;
            }
            case 5: {
                return false;
            }
            // Mode 1 and 2 snapshot the hero's position into pos[3..4] and rebuild the sort list,
            // then fall through to mode 3.
            case 1: 
            case 2: {
                this.hero.pos[3] = this.hero.pos[0];
                this.hero.pos[4] = this.hero.pos[1];
                this.sortedEntities.removeAllElements();
                this.addSorted(this.hero);
                for (int i = 0; i < this.entities.size(); ++i) {
                    this.addSorted((Unit)this.entities.elementAt(i));
                }
                this.heroMoving = false;
            }
            // A pending level entry or save load ends with the screen transition out and back in;
            // input is cleared so keys pressed during loading are ignored.
            case 3: {
                if (this.loading) {
                    this.stage.animateScreen(-1);
                    this.loading = false;
                    this.stage.animateScreen(1);
                    this.stage.resetInput();
                }
                this.packedCounter(0, 4, true);
            }
        }
        // The sort list is rebuilt every tick so units that moved this tick are drawn at their new
        // depth.
        this.sortedEntities.removeAllElements();
        this.addSorted(this.hero);
        for (int i = 0; i < this.entities.size(); ++i) {
            this.addSorted((Unit)this.entities.elementAt(i));
        }
        this.stage.repaintNow();
        return false;
    }

    public final void lightUp() {
        this.setLit(true);
        this.phase = 2;
    }

    /**
     * Lit levels use the full screen below a 20 px HUD strip. Dark levels shrink the play area by
     * 34 px at the sides, 44 at the top and 24 at the bottom. Both recentre on the hero and
     * repaint.
     */
    private void setLit(boolean lit) {
        if (lit) {
            this.dark = false;
            this.setCameraBounds(0, 20, GameScreen.screenWidth, GameScreen.screenHeight);
            this.setViewRect(this.screenBounds[0], this.screenBounds[1], this.screenBounds[2], this.screenBounds[3]);
            this.centerCamera(this.hero.pos[0], this.hero.pos[1], false, true);
        } else {
            this.dark = true;
            this.setCameraBounds(34, 44, GameScreen.screenWidth - 34, GameScreen.screenHeight - 24);
            this.setViewRect(this.screenBounds[0], this.screenBounds[1], this.screenBounds[2], this.screenBounds[3]);
            this.centerCamera(this.hero.pos[0], this.hero.pos[1], false, true);
        }
        this.stage.repaintNow();
    }

    /**
     * Starts a new game: every level's flags, the counters, the progress and look mode are
     * cleared, mode is set to 4, and the global script 0 runs with param 0. Always returns true.
     */
    public final boolean resetGame() {
        int i2;
        for (i2 = 0; i2 < this.levelStates.length; ++i2) {
            this.levelStates[i2] = null;
        }
        for (i2 = 0; i2 < this.counters.length; ++i2) {
            this.counters[i2] = 0;
        }
        this.levelProgress = new byte[21];
        this.pendingTarget[1] = this.pendingTarget[0] = -1;
        this.pendingTarget[2] = 0;
        this.phase = 2;
        this.inMenu = false;
        this.hintActive = false;
        this.completed = false;
        this.countdown = 0;
        this.packedCounter(0, 4, true);
        this.runLevelScript(0, false);
        this.stopSounds();
        return true;
    }

    /**
     * Cancels hint, look mode and countdown, then runs level script 9 with state 4 and the hero as
     * source.
     */
    public final void abortTimer() {
        this.hintActive = false;
        this.pendingTarget[1] = this.pendingTarget[0] = -1;
        this.pendingTarget[2] = 0;
        this.countdown = 0;
        this.runScript(this.scripts[0], 9, 4, 0, this.messages[0], this.hero);
    }

    public final boolean exitLevel() {
        this.inMenu = true;
        this.stage.resetWorld(this);
        return true;
    }

    /**
     * Opens or creates the store. An empty store gets the current defaults written by saveGame and
     * completed set. Otherwise record 1 is read in the order saveGame writes it; a read error
     * leaves the remaining fields as they were. loading stays set until update's mode 1 to 3 path
     * clears it.
     */
    private void loadSettings() {
        RecordStore recordStore = null;
        try {
            this.loading = true;
            recordStore = RecordStore.openRecordStore(this.recordStoreName, true);
            if (recordStore.getNumRecords() <= 0) {
                this.saveGame();
                this.completed = true;
                return;
            }
            byte[] arrby = recordStore.getRecord(1);
            if (arrby == null) {
                return;
            }
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(arrby, 0, arrby.length);
            DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            try {
                this.levelProgress = (byte[])GameScreen.readArray(dataInputStream, 0, 3);
                this.completed = dataInputStream.readByte() == 1;
                this.soundOn = dataInputStream.readBoolean();
                this.slotRecordId = dataInputStream.readByte();
                this.stateRecordId = dataInputStream.readByte();
                return;
            }
            catch (Exception exception) {}
            return;
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return;
        }
        finally {
            Dungeon.close(recordStore);
        }
    }

    /**
     * Closes a store when one is open, ignoring any error, so it can run in every finally block.
     */
    private static void close(RecordStore recordStore) {
        try {
            if (recordStore != null) recordStore.closeRecordStore();
        }
        catch (Exception exception) {}
    }

    private void drawHud(Graphics graphics) {
        // The bar height shrinks with the countdown, for example 400 of a 50 px bar gives 20 px;
        // the tick that reaches 0 runs level script 10 once.
        if (this.countdown > 0) {
            this.countdown = (short)(this.countdown - 1);
            if (this.countdown <= 0) {
                this.runScript(this.scripts[0], 10, 1, 0, this.messages[0], this.hero);
            }
            graphics.setColor(0xFF0000);
            int n = this.countdown * (this.countdownBar[3] - this.countdownBar[1]) / 1000;
            graphics.fillRect(this.countdownBar[0], this.countdownBar[1], this.countdownBar[2] - this.countdownBar[0], n);
            graphics.setColor(51, 85, 102);
            graphics.drawRect(this.countdownBar[0], this.countdownBar[1] + 1, this.countdownBar[2] - this.countdownBar[0] - 1, this.countdownBar[3] - this.countdownBar[1]);
            graphics.setColor(17, 34, 51);
            graphics.drawRect(this.countdownBar[0], this.countdownBar[1], this.countdownBar[2] - this.countdownBar[0], this.countdownBar[3] - this.countdownBar[1]);
        }
        // The top HUD strip is 21 px of black with a two-tone border; HUD rectangles are drawn
        // shifted by -24, -38 from their measured positions.
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameScreen.screenWidth, 21);
        graphics.setColor(17, 34, 51);
        graphics.drawRect(0, 0, GameScreen.screenWidth - 1, 21);
        graphics.setColor(51, 85, 102);
        graphics.drawRect(1, 1, GameScreen.screenWidth - 3, 19);
        for (int i2 = 0; i2 < this.hudRects.length; ++i2) {
            graphics.drawRect(this.hudRects[i2][0] - 24, this.hudRects[i2][1] - 38, this.hudRects[i2][2] - this.hudRects[i2][0], this.hudRects[i2][3] - this.hudRects[i2][1]);
        }
        this.stage.drawVectorGroup(graphics, this.uiSprites, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, 0, -1);
        // Sprite group 0 is always drawn, a group numbered by the floor unit count is drawn when
        // there are any, and group 5 + i marks each floor unit i in mode 8.
        if (this.floorObjects.size() > 0) {
            this.stage.drawVectorGroup(graphics, this.uiSprites, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.floorObjects.size(), -1);
        }
        for (int i3 = 0; i3 < this.floorObjects.size(); ++i3) {
            Unit unit = (Unit)this.floorObjects.elementAt(i3);
            if (unit.state[10] != 8) continue;
            this.stage.drawVectorGroup(graphics, this.uiSprites, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, 5 + i3, -1);
        }
        if (this.phase == 1) {
            this.stage.drawVectorGroup(graphics, this.uiSprites, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, 9, -1);
        } else if (this.phase == 2) {
            this.stage.drawVectorGroup(graphics, this.uiSprites, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, 10, -1);
        }
        if (this.hintActive) {
            this.stage.drawVectorGroup(graphics, this.uiSprites, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, 11, -1);
        }
        // The line speeds up as timeAlert drops: 1 px per frame and 6 px long normally, 2 px and
        // 18 px at 5 or less, 4 px and 24 px at 3 or less.
        int n = 8;
        if (this.timeAlert <= 3) {
            n = 2;
        } else if (this.timeAlert <= 5) {
            n = 4;
        }
        graphics.setColor(240, 103, 151);
        this.scrollX += 8 / n;
        if (this.scrollX > GameScreen.screenWidth) {
            this.scrollX = 0;
        }
        graphics.setClip(2, 0, GameScreen.screenWidth - 4, GameScreen.screenHeight);
        graphics.drawLine(this.scrollX - (30 - n * 3), 19, this.scrollX, 19);
        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        if (this.packedCounter(2, 0, false) > 19) {
            graphics.translate(GameScreen.screenWidth - 128, GameScreen.screenHeight - 128);
            this.stage.drawVectorGroup(graphics, this.timerSprites, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, 0, -1);
            // timeLeft counts ticks at 15 per second
            int n6 = this.timeLeft / 15 / 60;
            int n7 = this.timeLeft / 15 % 60;
            if (this.timeLeft % 15 <= 7) {
                this.stage.drawVectorGroup(graphics, this.timerSprites, GameScreen.screenWidth / 2 - 1, GameScreen.screenHeight / 2, 2, -1);
            }
            String s = String.valueOf(n6);
            if (n6 / 10 == 0) {
                s = "0" + s;
            }
            String string = String.valueOf(n7);
            if (n7 / 10 == 0) {
                string = "0" + string;
            }
            graphics.setColor(0xFFFFFF);
            int n3 = this.timerPositions[0][0];
            int n2 = this.timerPositions[0][1];
            int n5 = n3 + (GameScreen.screenWidth - 128) / 2;
            int n11 = n2 + (GameScreen.screenHeight - 128) / 2;
            // Digit positions are the measured timer rectangles moved into the translated 128 px
            // layout, then shifted by -25, -38.
            this.stage.drawNumber(graphics, n5 - 25, n11 - 38, s, 1, this.digitFonts, 5);
            int n4 = this.timerPositions[1][0];
            int n8 = this.timerPositions[1][1];
            int n9 = n4 + (GameScreen.screenWidth - 128) / 2;
            int n10 = n8 + (GameScreen.screenHeight - 128) / 2;
            this.stage.drawNumber(graphics, n9 - 25, n10 - 38, string, 1, this.digitFonts, 5);
            graphics.translate(-(GameScreen.screenWidth - 128), -(GameScreen.screenHeight - 128));
        }
    }

    /**
     * A negative levelId means the current level. Returns 7 when that level has no flags yet or
     * the index is out of range; setting returns 0, and values are stored as bytes.
     */
    public final byte levelFlag(int levelId, int index, int value, boolean set) {
        if (levelId < 0) {
            levelId = this.packedCounter(2, 0, false);
        }
        byte[] flags = this.levelStates[levelId];
        if (flags == null) {
            return 7;
        }
        if (index >= 0 && index < flags.length) {
            if (flags == null) {
                return 0;
            }
            if (set) {
                flags[index] = (byte)value;
                return 0;
            }
            return flags[index];
        }
        return 7;
    }

    // Fields 0-3 are bytes of counters[1], higher fields are 16-bit parts of counters[2]
    public final int packedCounter(int field, int value, boolean set) {
        // For example, setting field 2 to 5 clears bits 16-23 and ORs in 5 << 16; the value is not
        // masked, so it must fit the field. Java uses only the low five bits of an int shift
        // count, so field 4 addresses bits 0-15 and field 5 bits 16-31 of counters[2].
        int result = 0;
        if (set) {
            if (field < 4) {
                int shift = field * 8;
                this.counters[1] = this.counters[1] & ~(255 << shift);
                this.counters[1] = this.counters[1] | value << shift;
            } else {
                int shift = field * 16;
                this.counters[2] = this.counters[2] & ~(0xFFFF << shift);
                this.counters[2] = this.counters[2] | value << shift;
            }
        } else if (field < 4) {
            result = this.counters[1] >> field * 8 & 255;
        } else {
            result = this.counters[2] >> field * 16 & 0xFFFF;
        }
        return result;
    }

    /**
     * Writes progress, completed, sound and both record ids. An empty store gets a new record
     * whose id becomes slotRecordId; otherwise that record is overwritten. Returns true only when
     * the record was written, and the store is closed in every case.
     */
    public final boolean saveGame() {
        boolean bl = false;
        byte[] arrby = null;
        RecordStore recordStore = null;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            try {
                GameScreen.writeArray(dataOutputStream, this.levelProgress, 3);
                dataOutputStream.writeByte(this.completed ? 1 : 0);
                dataOutputStream.writeBoolean(this.soundOn);
                dataOutputStream.writeByte(this.slotRecordId);
                dataOutputStream.writeByte(this.stateRecordId);
            }
            catch (Exception exception) {
                dataOutputStream.close();
            }
            dataOutputStream.close();
            arrby = byteArrayOutputStream.toByteArray();
            recordStore = RecordStore.openRecordStore(this.recordStoreName, true);
            if (recordStore.getNumRecords() <= 0) {
                this.slotRecordId = recordStore.addRecord(arrby, 0, arrby.length);
            } else {
                recordStore.setRecord(this.slotRecordId, arrby, 0, arrby.length);
            }
            bl = true;
        }
        catch (Exception exception) {
        }
        finally {
            Dungeon.close(recordStore);
        }
        return bl;
    }

    /**
     * Record layout: phase, counters, then for each level a length byte and its flags (0 means
     * never entered), then the hero and each entity in list order. No entity count is stored, so
     * loading relies on the rebuilt list having the same order and size.
     */
    private boolean saveState() {
        if (this.tileMap == null) {
            return false;
        }
        boolean bl = false;
        byte[] arrby = null;
        RecordStore recordStore = null;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            try {
                dataOutputStream.writeByte(this.phase);
                GameScreen.writeArray(dataOutputStream, this.counters, 1);
                for (int i2 = 0; i2 < this.levelStates.length; ++i2) {
                    if (this.levelStates[i2] == null) {
                        dataOutputStream.writeByte(0);
                        continue;
                    }
                    dataOutputStream.writeByte(this.levelStates[i2].length);
                    dataOutputStream.write(this.levelStates[i2]);
                }
                this.hero.save(dataOutputStream);
                for (int i3 = 0; i3 < this.entities.size(); ++i3) {
                    ((Unit)this.entities.elementAt(i3)).save(dataOutputStream);
                }
            }
            catch (Exception exception) {
            }
            dataOutputStream.close();
            arrby = byteArrayOutputStream.toByteArray();
            recordStore = RecordStore.openRecordStore(this.recordStoreName, true);
            // The first save adds a record and remembers its id; later saves overwrite that
            // record.
            if (this.stateRecordId < 0) {
                this.stateRecordId = recordStore.addRecord(arrby, 0, arrby.length);
            } else {
                recordStore.setRecord(this.stateRecordId, arrby, 0, arrby.length);
            }
            bl = true;
        }
        catch (Exception exception) {
        }
        finally {
            Dungeon.close(recordStore);
        }
        return bl;
    }

    /**
     * Clears the world through the screen, then reads the saved record in saveState's order and
     * reloads the saved level, with startX -1 so the hero's saved data places it. Returns true
     * only when the level loaded and every unit read back.
     */
    public final boolean loadState() {
        this.stage.resetWorld(this);
        boolean bl = false;
        byte[] arrby = null;
        RecordStore recordStore = null;
        try {
            this.loading = true;
            recordStore = RecordStore.openRecordStore(this.recordStoreName, true);
            if (this.stateRecordId < 0) {
                return false;
            }
            arrby = recordStore.getRecord(this.stateRecordId);
            if (arrby == null) {
                return false;
            }
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(arrby, 0, arrby.length);
            DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            try {
                this.phase = dataInputStream.readByte();
                this.counters = (int[])GameScreen.readArray(dataInputStream, 0, 1);
                for (int i2 = 0; i2 < this.levelStates.length; ++i2) {
                    byte n = dataInputStream.readByte();
                    if (n == 0) {
                        this.levelStates[i2] = null;
                        continue;
                    }
                    this.levelStates[i2] = new byte[n];
                    dataInputStream.read(this.levelStates[i2]);
                }
                // The restored counters give the level id, and loadLevel rebuilds the entity list
                // from the map before each unit reads its saved fields.
                if (this.loadLevel(this.packedCounter(2, 0, false), -1, -1, 0)) {
                    this.hero.load(dataInputStream);
                    for (int i3 = 0; i3 < this.entities.size(); ++i3) {
                        ((Unit)this.entities.elementAt(i3)).load(dataInputStream);
                    }
                    this.centerCamera(this.hero.pos[0], this.hero.pos[1], false, true);
                    // Mode 1 makes the next update rebuild the sort list and finish the load
                    // transition.
                    this.packedCounter(0, 1, true);
                    this.stopSounds();
                    bl = true;
                    this.inMenu = false;
                    this.hintActive = false;
                    this.countdown = 0;
                    this.pendingTarget[1] = this.pendingTarget[0] = -1;
                    this.pendingTarget[2] = 0;
                    // Lighting follows level entry, but a lit level keeps its current view bounds
                    // and only has its phase raised to 2.
                    if (this.switches.size() > 0) {
                        this.setLit(false);
                        if (this.phase == 2) {
                            this.phase = 1;
                        }
                    } else if (this.phase > 0) {
                        this.phase = 2;
                    }
                }
            }
            catch (Exception exception) {
            }
            dataInputStream.close();
        }
        catch (Exception exception) {
        }
        finally {
            Dungeon.close(recordStore);
        }
        return bl;
    }

    /**
     * With bound <= 0 the modulo is skipped.
     */
    public final int randomInt(int bound) {
        int value = Math.abs(this.random.nextInt());
        if (bound > 0) {
            value %= bound;
        }
        return value;
    }

    /**
     * Top bar of shakeOffset px and a bottom bar half as tall; for example, 23 gives 23 px and 11
     * px.
     */
    private void drawFade(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameScreen.screenWidth, this.shakeOffset);
        graphics.fillRect(0, GameScreen.screenHeight - this.shakeOffset / 2, GameScreen.screenWidth, this.shakeOffset / 2);
    }

    public final void render(Graphics graphics) {
        // While a level is being entered the scene is not drawn, but its messages are.
        if (this.loading) {
            if (this.messaging) {
                this.drawMessage(graphics);
            }
            return;
        }
        // During a message the whole scene and HUD are redrawn under the box, and bars, crosshair
        // and overlay are left out.
        if (this.messaging && !this.skipRedraw) {
            this.dirty = 127;
            this.drawBackground(graphics);
            this.drawWorld(graphics);
            this.drawHud(graphics);
            this.drawMessage(graphics);
            return;
        }
        this.drawBackground(graphics);
        this.drawWorld(graphics);
        // Dark levels draw image 16 four times around the hero's screen point, with rotations 0,
        // 90, 180 and 270 as passed, then fill black everything outside the twice-image-sized
        // patch.
        if (this.dark) {
            ImagePainter rotatedImageDrawer = PainterFactory.create(graphics);
            int n = this.hero.pos[0] + this.cameraState[6];
            int n2 = this.hero.pos[1] + this.cameraState[7];
            int n3 = this.stage.images[16].getWidth();
            int n4 = this.stage.images[16].getHeight();
            int n5 = n - n3;
            int n6 = n + n3;
            int n7 = n2 - n4;
            int n8 = n2 + n4;
            rotatedImageDrawer.drawImage(this.stage.images[16], n5, n7, 20, 0);
            rotatedImageDrawer.drawImage(this.stage.images[16], n5, n2, 20, 90);
            rotatedImageDrawer.drawImage(this.stage.images[16], n, n2, 20, 180);
            rotatedImageDrawer.drawImage(this.stage.images[16], n, n7, 20, 270);
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameScreen.screenWidth, n7);
            graphics.fillRect(0, n8, GameScreen.screenWidth, GameScreen.screenHeight - n8);
            graphics.fillRect(0, n7, n5, n4 * 2);
            graphics.fillRect(n6, n7, GameScreen.screenWidth - n6, n4 * 2);
        }
        this.drawHud(graphics);
        if (this.shakeOffset > 0) {
            this.drawFade(graphics);
        }
        if (this.pendingTarget[0] > 0) {
            this.drawCrosshair(graphics);
        }
        // The bottom overlay is hidden while bars are showing.
        if (this.shakeOffset <= 0) {
            graphics.translate(0, GameScreen.screenHeight - 128);
            this.stage.drawVectorGroup(graphics, this.overlaySprites, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, 0, -1);
            graphics.translate(0, -(GameScreen.screenHeight - 128));
        }
        this.dirty = 0;
        this.skipRedraw = false;
    }

    /**
     * Drawn at the view centre, where the camera keeps the target, as a 36 px cross with a short
     * tick mark at the middle of each edge of viewRect.
     */
    private void drawCrosshair(Graphics graphics) {
        graphics.setColor(0, 167, 80);
        graphics.drawLine((this.viewRect[0] + this.viewRect[2]) / 2 - 18, (this.viewRect[1] + this.viewRect[3]) / 2, (this.viewRect[0] + this.viewRect[2]) / 2 + 18, (this.viewRect[1] + this.viewRect[3]) / 2);
        graphics.drawLine((this.viewRect[0] + this.viewRect[2]) / 2, (this.viewRect[1] + this.viewRect[3]) / 2 - 18, (this.viewRect[0] + this.viewRect[2]) / 2, (this.viewRect[1] + this.viewRect[3]) / 2 + 18);
        graphics.fillRect(this.viewRect[0] + 2, (this.viewRect[1] + this.viewRect[3]) / 2 - 5, 3, 10);
        graphics.fillRect(this.viewRect[2] - 2 - 3, (this.viewRect[1] + this.viewRect[3]) / 2 - 5, 3, 10);
        graphics.fillRect((this.viewRect[0] + this.viewRect[2]) / 2 - 5, this.viewRect[1] + 2, 10, 3);
        graphics.fillRect((this.viewRect[0] + this.viewRect[2]) / 2 - 5, this.viewRect[3] - 2 - 3, 10, 3);
    }
}
