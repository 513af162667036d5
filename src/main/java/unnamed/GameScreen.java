/*
 * Loads game data from a packed resource file, manages reference-counted sprite-sheet images, and
 * draws and drives every screen of the game on a MIDP canvas. The constructor reads the header of
 * "/res.bin" into offset tables, frame and group tables, then starts the loop thread. loadSection
 * and loadSprites reopen the same file, skip to a stored offset, and pass the image ids they find
 * to adjustImageRefs, which counts references and loads or frees images. Key callbacks record a
 * held key that pollKey turns into logical presses for the loop. paint hands each frame to
 * paintScreen, which picks what to draw from screenState.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import jdev.CatMID;

/**
 * The canvas works on two threads. run() is the game loop on its own thread, while keyPressed,
 * keyReleased, hideNotify and paint arrive as platform callbacks. Both sides read and write the
 * same fields, such as heldKey, releaseFlag, screenState and frameCounter.
 */
public final class GameScreen extends BaseCanvas implements Runnable
{

    private String resourcePath = "/res.bin";  // resource file path
    public String[] libTexts = null; // image file paths, one per image slot
    public Image[] images;          // sprite sheets
    private boolean showProgress = true;   // draw loading progress bar
    /**
     * Kept parallel to images, one count per slot. adjustImageRefs raises or lowers a count. A
     * later sweep frees any slot whose count is zero or below, and loads any slot whose count is
     * positive but has no image.
     */
    private byte[] imageRefCounts; // refcount per image slot
    private int[][] sectionOffsets; // per-section offset tables
    /**
     * Each frame takes two ints. The first holds the image slot in its top byte, then source x and
     * source y in 12 bits each, both biased by 2048. The second holds the transform in its top
     * byte, then width and height in 12 bits each.
     */
    private int[] frameData; // packed frame entries
    /**
     * Each int in a group packs a frame index in bits 20 to 30. It also packs dx in bits 10 to 19
     * and dy in bits 0 to 9, both biased by 512. drawGroup and computeGroupBounds decode them the
     * same way.
     */
    public int[][] groups; // group entries (frame or group refs)
    public int[][][] spriteSets; // group sets: [set][item][values]
    public int[]  groupIds; // group set id table
    public String[] texts;        // global text table
    public int[] infoData;      // misc info array
    /**
     * Starts at 128 by 128. The constructor replaces it with the real canvas size, and most layout
     * code offsets against that 128 base.
     */
    public static int screenWidth = 128;
    public static int screenHeight = 128; // screen dimensions
    private byte[] keyMap = null; // key remap table
    private Thread loopThread;  // main loop thread
    private int heldKey = 0; // currently held/pressed key
    private byte repeatTimer = 0; // key repeat timer
    private byte repeatDelay = 0; // key repeat delay
    private int releaseFlag = 0; // key released flag
    private int frameCounter = 0; // frame counter
    /**
     * Used as the highlighted menu row in runMenu and as the scroll position in runTransition and
     * drawTextPanel.
     */
    private int menuIndex; // selected menu item or scroll position
    private int menuCount; // number of scroll positions
    public byte progressPercent; // loading progress percent
    public static  Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    public byte lineHeight = (byte) (font.getHeight() + 2); // line height in pixels
    /**
     * Values used in the code: 0 and 1 for the title, 3 for help, 4 for about, 100 for the main
     * menu, 101 for the game and 102 for the end screen.
     */
    private byte screenState; // current screen state
    public Vector sprites = new Vector(); // menu sprites
    public Vector overlays = new Vector(); // overlay graphics (arrows)
    public Vector titles = new Vector(); // title/label graphics
    public Dungeon world; // game world state
    private String[] pageLines;  // wrapped text for help screen
    private boolean finished = false; // loop finished


    private boolean paused = false;
    /**
     * These three are final with constant initialisers, so they can serve as case labels in the
     * switches in run and paintScreen.
     */
    private final byte stateGame = 101;
    private final byte stateEnd = 102;
    private final byte stateHelp = 3;
	private String[] currentTexts = null;
	public CatMID midlet = null;
	private String[] listItems = null;
	private String[] listHints = null;
	private short listWidth;
	private short listHeight;
	private short listY;
	private byte listFlags;
	private byte listSelected;
	private int[] listIcons = null;
	public String[] helpLines = null;
	public String[] menuLines = null;
	/**
	 * A value of -1 hides the stripe overlay drawn at the end of paintScreen. Values 0 to 3, set
	 * by animateScreen, pick the edge the stripes start from.
	 */
	private byte transitionDir = -1;
	private byte transitionPos;
	public long lastFrameTime = 0L;
	public boolean loading = false;
	public String[] loadingText = null;
	 public int textOffsetY = 0;
	 public int menuOffsetY = 0;
	 /**
	  * Static flag written by readLines on every call. It records whether the three leading bytes
	  * are kept for the current file.
	  */
	 private static boolean isPlain = false;

    
	public GameScreen(CatMID midlet)
    {
		try {
			this.midlet = midlet;

            // load base text table (language specific)
            texts = readLines("/lib/0" + Language.fileSuffix);
            // load image path list
            libTexts = readLines("/lib/il.txt");

            // load section header from resource file
            DataInputStream in = IoUtil.openStream(this.resourcePath);
            // Example: a header of 0x06800000 gives hasParams 1 (bit 23 set) and sectionCount 6
            // (the top byte).
            int packed = in.readInt();
            int hasParams = packed >> 23 & 1;   // bit 23: has extra params
            int sectionCount = packed >> 24;    // high byte: section count
            this.sectionOffsets = new int[sectionCount][];
            for (int i = 0; i < this.sectionOffsets.length; i++)
            {
                // Each section is an int table with a short length prefix. Section 3 sizes the
                // image slots, section 4 gives the offsets used by loadSprites, and section 5
                // gives the map offsets used by loadSection.
                this.sectionOffsets[i]
                    = (int[]) GameScreen.readArray(in, 0, 1);
            }

            // allocate image slots based on section 3
            this.images
                = new Image[this.sectionOffsets[3].length];
            this.imageRefCounts = new byte[this.images.length];
            for (int i = 0; i < this.imageRefCounts.length; i++)
            {
                this.imageRefCounts[i] = 0; // no refs yet
            }
            // The header continues with a string and a string table that are read only to move the
            // stream past them.
            in.readUTF();
            // string table, skipped
            GameScreen.readArray(in, 0, 0);
            // misc info array
            this.infoData = (int[]) GameScreen.readArray(
                in, 0,
                1);
            // frame data table
            this.frameData = new int[in.readShort() << 1];
            this.frameData = (int[]) GameScreen.readArray(
                in, this.frameData.length,
                1);
            // group table
            int len = in.readShort();
            this.groups = new int[len][];
            for (int i = 0; i < len; i++)
            {
                this.groups[i] = (int[]) GameScreen.readArray(
                    in, 0, 1);
            }
            // group sets
            byte setCount = in.readByte();
            this.groupIds = new int[setCount];
            this.spriteSets = new int[setCount][][];
            for (int j = 0; j < setCount; j++)
            {
                this.groupIds[j] = in.readInt();
                // The item count is a single signed byte, so each set holds at most 127 items.
                short itemCount = in.readByte();
                this.spriteSets[j] = new int[itemCount][];
                for (int k = 0; k < itemCount; k++)
                {
                    this.spriteSets[j][k] = (int[]) GameScreen.readArray(
                        in, 0, 1);
                }
            }
            // if extended params flag set, use the large screen size and read the key map
            if (hasParams != 0)
            {
                // skipped fields
                in.readByte();
                in.readShort();
                in.readShort();
                // These sizes last only until the end of the constructor, which sets both from the
                // canvas.
                GameScreen.screenWidth = 176;
                GameScreen.screenHeight = 204;
                // The key map is stored as byte pairs of (incoming key, replacement). That is why
                // twice the count is read as raw bytes.
                byte keySpecLen = in.readByte();
                if (keySpecLen > 0)
                {
                    // key map entries (code,value) pairs
                    this.keyMap = (byte[]) GameScreen.readArray(
                        in, keySpecLen << 1, 3);
                }
            }
            // close resource stream
            in.close();
            
            // create world with number of sections in section 5
            this.world = new Dungeon(this, this.sectionOffsets[5] == null
                ? 0
                : this.sectionOffsets[5].length);
            // load overlay and title sprite vectors
            this.loadSprites(16, this.overlays, false);
            // The overlays above are only counted (flag 1). This call uses flag 3, so its sweep
            // loads every counted image at once, the overlay images included.
            this.loadSprites(1, this.titles, true);
            // start main loop thread
            this.loopThread = new Thread((Runnable) this);
            // The thread starts only after world and the sprite vectors exist, because run() uses
            // them at once.
            this.loopThread.start();
        } catch (Exception ex)
        {
        	// Any failure while reading still lets the constructor finish and set the screen size.
        	// Fields not yet read stay null.
        	ex.printStackTrace();
        }
        Canvas canvas = this;
        // The real canvas size replaces both the 128 default and the 176x204 value set from the
        // header flag.
        GameScreen.screenWidth = canvas.getWidth();
        GameScreen.screenHeight = canvas.getHeight();
    }

    /** 清空 Dungeon 的所有动态数据并释放其图片引用。 */
    public final void resetWorld(Dungeon dungeon)
    {
        // Clears every entity list before the arrays, so nothing is left pointing at a map that
        // has already been dropped.
        dungeon.sortedEntities.removeAllElements();
        dungeon.entities.removeAllElements();
        dungeon.floorObjects.removeAllElements();
        dungeon.specialObjects.removeAllElements();
        dungeon.switches.removeAllElements();
        dungeon.pickups.removeAllElements();
        // release reference counts for current section
        this.adjustImageRefs(dungeon.levelValues, 0);
        dungeon.levelValues = null;
        dungeon.levelHeader = null;
        dungeon.bitMasks = null;
        dungeon.wallFlags = null;
        dungeon.messages
            = (String[][]) (String[][]) null;
        dungeon.scripts = null;
        dungeon.tileMap = null;
    }

    /**
     * 从资源文件加载指定地图 section（含瓦片、脚本与消息）。
     */
    public final boolean loadSection(int index, Dungeon dungeon, boolean preload)
    {
        // The world is reset before the index is checked, so an invalid index still leaves the
        // dungeon empty and returns false.
        this.resetWorld(dungeon);
        if (this.sectionOffsets[5] == null || index < 0
            || index >= this.sectionOffsets[5].length)
        {
            return false;
        }
        try
        {
            DataInputStream in = IoUtil.openStream(this.resourcePath);
            try
            {
                // skip to section data
                in.skip(this.sectionOffsets[5][index]);
                in.readUTF(); // skip label
                // list of image ids used by this section
                dungeon.levelValues = (short[]) GameScreen.readArray(
                    in, 0,
                    2);
                String[] baseMessages = (String[]) GameScreen.readArray(
                    in, 0, 0);
                int[] baseScripts = (int[]) GameScreen.readArray(in, 0,
                    1);
                // 12-byte section header
                dungeon.levelHeader = new byte[12];
                // Only bytes 6 to 9 of this header are read here, as tile-size factors for the map
                // pixel size.
                in.read(dungeon.levelHeader);
                // five packed ints
                dungeon.bitMasks = (int[]) GameScreen.readArray(
                    in, 5, 1);
                // wall flags: pairs, length in shorts
                short wallFlagCount = in.readShort();
                // The count is in pairs, so 3 pairs reads 6 shorts. A count of zero or less leaves
                // wallFlags null, as resetWorld set it.
                if (wallFlagCount > 0)
                {
                    dungeon.wallFlags = (short[]) GameScreen.readArray(
                        in, wallFlagCount * 2, 2);
                }
                // two tile byte layers
                for (int i = 0; i < 2; i++)
                {
                    // dungeon.tileIds must already hold two slots. Each layer is a byte array with
                    // its own short length.
                    short tileLen = in.readShort();
                    dungeon.tileIds[i] = new byte[tileLen];
                    in.read(dungeon.tileIds[i]);
                }
                // message + script tables
                short msgCount = in.readShort();
                // One extra slot sits in front for the base tables read earlier. For msgCount 4
                // there are 5 entries, with the base at index 0.
                dungeon.messages = new String[msgCount + 1][];
                dungeon.scripts = new int[msgCount + 1][];
                // first entry = base messages/scripts read above
                dungeon.messages[0] = baseMessages;
                dungeon.scripts[0] = baseScripts;
                // per-language message override file, e.g. "/lib/1" + suffix
                String[] langTexts = readLines("/lib/" + (index + 1) + Language.fileSuffix);
                for (int j = 0; j < msgCount; j++)
                {
                    dungeon.messages[j + 1] = (String[]) GameScreen.readArray(in,
                        0, 0);
                    dungeon.scripts[j + 1] = (int[]) GameScreen.readArray(in, 0,
                        1);
                }
                // apply overrides when lang file exists
                if (langTexts != null)
                {
                    for (int i = 0; i < langTexts.length; i++)
                    {
                        GameScreen.getSegment(langTexts[i], 0);
                        // Each override line starts with a message-table index, then
                        // backslash-separated lines. For "2\a\b" the index is 2 and table 2
                        // becomes {"a","b"}. Index 0 replaces the base messages.
                        int idx = Integer.parseInt(GameScreen.getSegment(langTexts[i], 0));
                        int pos = langTexts[i].indexOf('\\');
                        String payload = langTexts[i].substring(pos + 1);
                        dungeon.messages[idx] = IoUtil.split(payload, '\\');
                    }
                }
                // tile grid dimensions and map data
                byte mapWidth = in.readByte();  // map width in tiles
                byte mapHeight = in.readByte();  // map height in tiles
                dungeon.tileMap = new int[mapHeight][];
                for (int y = 0; y < mapHeight; y++)
                {
                    dungeon.tileMap[y] = (int[]) GameScreen.readArray(
                        in, mapWidth, 1);
                }
                // compute pixel size of map using level header tile sizes
                dungeon.cameraState[8] = (short) (mapWidth * dungeon.levelHeader[6]
                    + mapHeight * dungeon.levelHeader[9]);
                dungeon.cameraState[9] = (short) (mapHeight * dungeon.levelHeader[8]
                    + mapWidth * dungeon.levelHeader[7]);
                dungeon.cameraState[10] = (short) mapWidth;
                dungeon.cameraState[11] = (short) mapHeight;
            }
            catch (Exception e)
            {
            }
            in.close();
            // Counts are adjusted only after the stream is closed. With preload the sweep also
            // loads the images, otherwise they are just counted.
            this.adjustImageRefs(dungeon.levelValues, preload
                ? 3
                : 1);
        }
        catch (Exception e)
        {
        }
        return true;
    }

    /** 按标志读取不同类型数组（字符串、int、short、byte）并返回。 */
    public static Object readArray(DataInputStream in, int len, int flags)
        throws Exception
    {
        // A positive len means the element count is known and no prefix is read. Otherwise a short
        // prefix is read. A prefix of zero or less returns null, which matches what writeArray
        // writes for a null array.
        if (len <= 0)
        {
            len = in.readShort();
        }
        if (len <= 0)
        {
            return null;
        }
        int i;
        // Flags pick the element type: 0 reads UTF strings, 1 ints, 2 shorts and 3 raw bytes.
        // Example: prefix 2 with flags 1 reads two ints and returns int[2].
        switch (flags)
        {
        case 0:
            String[] s = new String[len];
            for (i = 0; i < s.length; i++)
            {
                s[i] = in.readUTF();
            }
            return s;
        case 1:
            int[] a = new int[len];
            for (i = 0; i < a.length; i++)
            {
                a[i] = in.readInt();
            }
            return a;
        case 2:
            short[] b = new short[len];
            for (i = 0; i < b.length; i++)
            {
                b[i] = in.readShort();
            }
            return b;
        case 3:
            byte[] c = new byte[len];
            // Bytes are taken with one read call into the array, not one call per element.
            in.read(c);
            return c;
        default:
            return null;
        }
    }

    /** 按标志写入不同类型数组到输出流。 */
    public static void writeArray(DataOutputStream out, Object arr, int flags)
        throws Exception
    {
        // A null array is written as a zero length, which readArray reads back as null.
        if (arr == null)
        {
            out.writeShort(0);
            return;
        }
        int i;
        // Uses the same flag codes as readArray and always writes a short length prefix. That
        // means readArray must be called with len 0 to read the data back. An unknown flag writes
        // nothing.
        switch (flags)
        {
        case 0:
            String[] s = (String[]) arr;
            out.writeShort(s.length);
            for (i = 0; i < s.length; i++)
            {
                out.writeUTF(s[i]);
            }
            return;
        case 1:
            int[] a = (int[]) arr;
            out.writeShort(a.length);
            for (i = 0; i < a.length; i++)
            {
                out.writeInt(a[i]);
            }
            return;
        case 2:
            short[] b = (short[]) arr;
            out.writeShort(b.length);
            for (i = 0; i < b.length; i++)
            {
                out.writeShort(b[i]);
            }
            return;
        case 3:
            byte[] c = (byte[]) arr;
            out.writeShort(c.length);
            out.write(c);
            return;
        default:
        }
    }

    /** 根据 flags 增加/减少图片引用计数，或按需加载/释放图片数据。 */
    private void adjustImageRefs(short[] imageIds, int flags)
    {
        // Ids outside the slot range are skipped. Bit 0 of flags increments each listed id and a
        // clear bit 0 decrements it. A duplicate id in the list is counted once per occurrence.
        if (imageIds != null)
        {
            for (int i = 0; i < imageIds.length; i++)
            {
                short id = imageIds[i];
                if (id >= 0 && id < this.images.length)
                {
                    if ((flags & 1) != 0)
                    {
                        this.imageRefCounts[id] = (byte) (this.imageRefCounts[id]
                            + 1);
                    }
                    else
                    {
                        this.imageRefCounts[id] = (byte) (this.imageRefCounts[id]
                            - 1);
                    }
                }
            }
        }
        // Bit 2 runs a sweep over every slot: unreferenced slots drop their image, and referenced
        // slots without an image are counted so progress can be reported.
        if ((flags & 2) != 0)
        {
            int missing = 0;
            for (int i = 0; i < this.imageRefCounts.length; i++)
            {
                if (this.imageRefCounts[i] <= 0)
                {
                    this.images[i] = null;
                }
                else if (this.images[i] == null)
                {
                    ++missing;
                }
            }
            if (missing > 0)
            {
                // The progress bar appears only once the title state has been reached. Before
                // that, images load without repainting.
                if (this.screenState >= 1)
                {
                    this.progressPercent = 10;
                    this.repaintNow();
                }
                int j = 0;
                try
                {
                    for (int i = 0; i < this.imageRefCounts.length; i++)
                    {
                        if (this.imageRefCounts[i] > 0
                            && this.images[i] == null)
                        {
                            // Requests garbage collection before each decode, so images freed
                            // earlier in the sweep can be reclaimed first.
                            System.gc();
                            this.images[i] = Image.createImage(this.libTexts[i]);
                            ++j;
                            if (this.screenState >= 1)
                            {
                                // Progress runs from 10 to 100. With 4 missing images it reads 32,
                                // 55, 77 and then 100.
                                this.progressPercent = (byte) (10 + 90 * j
                                    / missing);
                                this.repaintNow();
                            }
                        }
                    }
                    if (this.progressPercent >= 0)
                    {
                        // A value of -1 hides the bar, since paintScreen draws it only for
                        // positive values. If a load throws, this reset is skipped.
                        this.progressPercent = (byte) -1;
                        this.repaintNow();
                    }
                }
                catch (Exception e)
                {
                }
            }
        }
    }

    /** 释放 Vector 中第一个元素（图片 id 数组）的引用，并清空 Vector。 */
    public final void releaseVector(Vector vector)
    {
        if (vector.size() > 0)
        {
            // Element 0 is always the short id array that loadSprites stored, so its images are
            // released before the vector is emptied.
            this.adjustImageRefs((short[]) vector.elementAt(0), 0);
        }
        vector.removeAllElements();
    }

    /**
     * 从资源中加载精灵向量，向Vector添加两个元素：imageIds 和 spriteData。
     */
    public final boolean loadSprites(int index, Vector vector, boolean preload)
    {
        // Releasing the previous contents first means that reloading the same vector does not
        // count its images twice.
        this.releaseVector(vector);
        System.gc();
        DataInputStream in = null;
        short[] imageIds = null;
        try
        {
            in = IoUtil.openStream(this.resourcePath);
            // Section 4 holds one offset per sprite set. The data there is an image-id short array
            // followed by an int array of group entries.
            in.skip(this.sectionOffsets[4][index]);
            imageIds = (short[]) GameScreen.readArray(in, 0, 2);
            int[] spriteData = (int[]) GameScreen.readArray(in, 0, 1);
            vector.addElement(imageIds);
            vector.addElement(spriteData);
        }
        catch (Exception e)
        {
        }
        finally
        {
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (Exception e)
                {
                }
            }
        }
        // If reading failed, imageIds is null and nothing is counted. With preload the sweep still
        // runs over all slots.
        this.adjustImageRefs(imageIds, preload ? 3 : 1);
        return true;
    }

    /** 读取文本资源并按行拆分成数组；"_en.txt" 与 "il.txt" 跳过前 3 字节。 */
    private static String[] readLines(String filename) {
        // Only names ending in "_en.txt" or "il.txt" have their first three bytes skipped. Every
        // other file is decoded from its start.
        if (!filename.endsWith("_en.txt") && !filename.endsWith("il.txt")) {
            isPlain = true;
        } else {
            isPlain = false;
        }

        try {
            byte[] bytes = IoUtil.readBytes(filename);
            int length = bytes.length - 3;
            int offset = 3;
            if (isPlain) {
                offset = 0;
                length += 3;
            }
            // Uses the platform default encoding. Any failure, a missing file included, returns
            // null, which loadSection checks before applying overrides.
            String text = new String(bytes, offset, length);
            return IoUtil.split(text, '\n');
        } catch (Exception e) {
            return null;
        }
    }

    /** 绘制组中的帧（noi >= 0 时只绘制该子项），可按 clip 裁剪。 */
    public final void drawGroup(Graphics graphics, int[] group, int x, int y, int fi, int noi, short[] clip)
    {
    	// fi selects an entry by modulo, so a growing frame counter loops the animation. An entry
    	// with the sign bit set refers to groups by its low 31 bits. Otherwise the entry itself is
    	// a single packed item.
    	int index = fi % group.length;
    	int[] set = { group[index] };
        if ((set[0] >> 31) != 0)
        {
            set = this.groups[set[0] & 0x7fffffff];
        }
        for (int i = 0; i < set.length; i++)
        {
            if ((noi >= 0) && (i != noi)) {
                continue;
            }
            // Example: item 0x003801FE decodes to frame 3, dx 512-512 = 0, and dy 510-512 = -2.
            int frame = (set[i] >> 20) & 0x7ff;
            int dx = ((set[i] >> 10) & 0x3ff) - 512;
            int dy = (set[i] & 0x3ff) - 512;
            drawFrame(graphics, frame, x + dx, y + dy, clip, 0);
        }
    }

    /** 根据 index 从 Vector 中选取并绘制对应精灵组。 */
    public final void drawVectorGroup(Graphics graphics, Vector vector, int x, int y, int index, int noi)
    {
    	System.out.println("width==" + screenWidth + screenHeight);
    	if (screenState == this.stateGame && world.loaded) {
			// While a level is shown, coordinates laid out for 128x128 are moved back by half the
			// extra size. A 176 wide screen shifts x by 24.
			x -= (screenWidth - 128) / 2;
			y -= (screenHeight - 128) / 2;
		}
    	
        // Needs both elements that loadSprites adds. An empty vector, such as after a failed load,
        // draws nothing.
        if (vector.size() < 2)
        {
            return;
        }
        int[] spriteIndices = (int[]) vector.elementAt(1);
        drawGroup(graphics, spriteIndices, x, y, index, noi, null);
    }

    /** 绘制单个帧，按 transform 进行旋转/翻转。 */
    public final void drawFrame(Graphics graphics, int frameIndex, int x, int y, short[] clip, int offsetX)
    {
        int pos = frameIndex << 1; // 2 ints per frame
        Image image = this.images[frameData[pos] >> 24 & 0xff]; // sprite sheet
        // Example: a first int of (2<<24)|(2058<<12)|2068 gives sheet slot 2, srcX 10 and srcY 20
        // before offsetX is added.
        int srcX = (frameData[pos] >> 12 & 0xfff) - 2048 + offsetX; // source x
        int srcY = (frameData[pos] & 0xfff) - 2048; // source y
        int transform = this.frameData[pos + 1] >> 24 & 0xff; // transform type
        int w = this.frameData[pos + 1] >> 12 & 0xfff; // width
        int h = this.frameData[pos + 1] & 0xfff; // height
        if (image == null)
        {
            return;
        }
        int drawW;
        int drawH;
        // Transforms 1 and 3 turn the sprite a quarter turn, so its screen box uses the stored
        // width and height swapped.
        if (transform == 1 || transform == 3)
        { // rotated sprite: swap width and height
            drawW = w;
            w = h;
            h = drawW;
        }
        // Frames are centred on (x, y). With w 16, h 10, x 50 and y 40 the box spans 42..58 by
        // 35..45.
        drawW = x - (w >> 1); // destination x
        drawH = y - (h >> 1); // destination y
        int s1 = drawW; // left
        int s2 = drawH; // top
        int s3 = drawW + w; // right
        int s4 = drawH + h; // bottom
        // clip is left, top, right, bottom and narrows the box without moving the image origin.
        // The rest of the frame is then cut off by the clip.
        if (clip != null)
        { // clip sprite
            if (s1 < clip[0])
            {
                s1 = clip[0];
            } // left edge clip

            if (s2 < clip[1])
            {
                s2 = clip[1];
            } // top edge clip
            if (s3 > clip[2])
            {
                s3 = clip[2];
            } // right edge clip
            if (s4 > clip[3])
            {
                s4 = clip[3];
            } // bottom edge clip
        }
        if (s3 <= s1 || s4 <= s2) {
            return; // no area left after clipping
        }
 
        if (s1 < GameScreen.screenWidth && s2 < GameScreen.screenHeight
            && s3 > 0 && s4 > 0)
        {
            // Clipping to the frame box lets the whole sheet be drawn offset, so only the wanted
            // sub-rectangle appears.
            graphics.setClip(s1, s2, s3 - s1, s4 - s2);

            ImagePainter painter = transform == 0 ? null : PainterFactory.create(graphics);
            switch (transform)
            {
            case 0:
                // Anchor 20 is TOP|LEFT. Placing the sheet at drawW - srcX, drawH - srcY puts
                // source pixel (srcX, srcY) at the box corner.
                graphics.drawImage(image, drawW - srcX, drawH - srcY, 20);
                break;
            case 1:
                // The sheet offsets are worked out in the turned image's space. Cases 1 to 5 pass
                // 90, 180, 270, 8192 and 16384 to ImagePainter, and any other transform draws
                // nothing.
                painter.drawImage(image, drawW - srcY,
                    drawH - (image.getWidth() - srcX - h), 20, 90);
                break;
            case 2:
                painter.drawImage(image, drawW - (image.getWidth() - srcX - w),
                    drawH - (image.getHeight() - srcY - h), 20, 180);
                break;
            case 3:
                painter.drawImage(image,
                    drawW - (image.getHeight() - srcY - w), drawH - srcX, 20,
                    270);
                break;
            case 4:
                painter.drawImage(image,
                    drawW - (image.getWidth() - srcX - w), drawH - srcY, 20,
                    8192);
                break;
            case 5:
                painter.drawImage(image, drawW - srcX,
                    drawH - (image.getHeight() - srcY - h), 20, 16384);
                break;
            default:
                break;
            }
            // 重置裁剪区为整个屏幕（平移时也是）
            graphics.setClip(-graphics.getTranslateX(), -graphics.getTranslateY(), GameScreen.screenWidth,
                GameScreen.screenHeight);
        }
    }

    /** 计算列表项精灵的包围矩形，写入 out。 */
    public final void drawListSprite(int x, int y, Vector v, int spriteIndex, short[] out) {
    	// Only computes a rectangle: group entry spriteIndex of the vector's int array, picked by
    	// modulo, gives its bounds in out.
    	if (v.size() < 2) {
    		return;
    	}
    	int[] arr = (int[]) v.elementAt(1);
    	computeGroupBounds(x, y, arr[spriteIndex % arr.length], out, -1);
    }

    /** 计算列表项精灵中第 noi 个子项的包围矩形，写入 out。 */
    public final void drawListSpriteClipped(int x, int y, Vector v, int spriteIndex, short[] out, int noi) {
    	// Same as drawListSprite but limited to sub-item noi. startGame uses it to build one slot
    	// rectangle per item.
    	if (v.size() < 2) {
    		return;
    	}
    	int[] arr = (int[]) v.elementAt(1);
    	computeGroupBounds(x, y, arr[spriteIndex % arr.length], out, noi);
    }

    /** 给定帧与中心坐标计算其矩形边界。 */
    private void computeFrameBounds(int x, int y, int frameIndex, short[] out)
    {
        // Uses the same centring as drawFrame but reads the stored width and height whatever the
        // transform.
        int pos = frameIndex << 1; // 2 ints per frame
        int w = this.frameData[pos + 1] >> 12 & 0xfff; // width
        int h = this.frameData[pos + 1] & 0xfff; // height
        out[0] = ((short) (x - (w >> 1))); // left
        out[1] = ((short) (y - (h >> 1))); // top
        out[2] = ((short) (out[0] + w)); // right
        out[3] = ((short) (out[1] + h)); // bottom
    }

    /** 计算精灵组合的最小包围矩形，并写入 out 数组。 */
    public final void computeGroupBounds(int x, int y, int spriteIndex, short[] out, int noi) {
    	// The first included item writes straight into out, and each later item widens it. If noi
    	// matches nothing, or the set is empty, out is left untouched.
    	short[] rect = { 0, 0, 0, 0 };
    	boolean first = false;
    	int[] set = { spriteIndex };

        if ((spriteIndex >> 31) != 0)
        {
            set = this.groups[spriteIndex & 0x7fffffff];
        }
        if (set.length <= 0)
        {
            return;
        }
        for (int i = 0; i < set.length; i++)
        {
            if ((noi >= 0) && (i != noi)) {
                continue;
            }
            int frame = (set[i] >> 20) & 0x7ff;
            int dx = ((set[i] >> 10) & 0x3ff) - 512;
            int dy = (set[i] & 0x3ff) - 512;
            if (!first)
            {
                this.computeFrameBounds(x + dx, y + dy, frame, out);
                first = true;
                continue;
            }
            this.computeFrameBounds(x + dx, y + dy, frame, rect);
            // Union of boxes: (0,0,10,10) and (5,-3,20,8) give (0,-3,20,10).
            if (out[0] > rect[0])
            {
                out[0] = rect[0];
            }
            if (out[1] > rect[1])
            {
                out[1] = rect[1];
            }
            if (out[2] < rect[2])
            {
                out[2] = rect[2];
            }
            if (out[3] < rect[3])
            {
                out[3] = rect[3];
            }
        }
    }

    /** 将 dst 裁剪为两个矩形的交集，相交时返回 true。 */
    public static boolean intersectRects(short[] src, short[] dst)
    {
        // Rectangles are left, top, right, bottom. dst is changed in place even when false is
        // returned. An empty width returns before top and bottom are touched.
        dst[0] = ((short) Math.max(src[0], dst[0])); // left
        dst[2] = ((short) Math.min(src[2], dst[2])); // right
        if (dst[2] <= dst[0])
        {
            return false;
        }
        dst[1] = ((short) Math.max(src[1], dst[1])); // top
        dst[3] = ((short) Math.min(src[3], dst[3])); // bottom
        if (dst[3] <= dst[1])
        {
            return false;
        }
        // Example: src (0,0,10,10) with dst (5,5,15,15) leaves dst (5,5,10,10) and returns true.
        return true;
    }

    /** 将带占位符的文本中 %0 %1 等替换为参数字符串。 */
    public static String formatString(String template, String[] args)
    {
        // Only single digits follow '%'. "%0" with args {"5"} gives "5", and "%12" gives args[1]
        // followed by "2". A missing or null argument is dropped. A non-digit after '%' is kept,
        // so "%%" yields "%".
        String result = "";
        for (int i = 0; i < template.length(); i++)
        {
            char c = template.charAt(i);
            if (c != '%')
            {
                result = result + c;
            }
            else
            {
                if ((c = template.charAt(++i)) >= '0' && c <= '9')
                {
                    int token = c - '0';
                    if (token < args.length && args[token] != null)
                    {
                        result = result + args[token];
                    }
                }
                else
                {
                    result = result + c;
                }
            }
        }
        return result;
    }

    /** 返回当前按住的键，不像 pollKey 那样消耗输入。 */
    public final int update()
    {
        // Reads heldKey without touching the repeat or release state, unlike pollKey.
        return this.heldKey;
    }

    /** 立即触发重绘并服务重绘请求。 */
    public final void repaintNow()
    {
        // serviceRepaints blocks until the queued paint has run, so callers on the loop thread see
        // each frame drawn before they continue.
        Repainter.request(this);
        this.serviceRepaints();
    }

    /** 短暂睡眠（毫秒）。 */
    public final void sleepMillis(int ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (Exception e)
        {
        }
    }

    /** 根据索引返回文本项或分段文本（行中以 \\ 分段）。 */
    public final String getText(int index, int lineIndex)
    {
        // An out-of-range index returns null. A negative lineIndex returns the whole entry,
        // including its backslash separators.
        if (index < 0 || index >= this.texts.length)
        {
            return null;
        }
        if (lineIndex < 0)
        {
            return this.texts[index];
        }
        return GameScreen.getSegment(this.texts[index], lineIndex);
    }

    /** 从以 \\ 分隔的长文本中返回指定分段。 */
    private static String getSegment(String text, int lineIndex)
    {
        // Segments are split by single backslash characters. For "A\B\C", lineIndex 1 gives "B"
        // and lineIndex 5 gives "". An empty text also gives "".
        while (text.length() > 0)
        {
            int seg = text.indexOf('\\');
            String cur;
            if (seg < 0)
            {
                cur = text;
                text = "";
            }
            else
            {
                cur = text.substring(0, seg);
                text = text.substring(seg + 1);
            }
            if (lineIndex <= 0)
            {
                return cur;
            }
            --lineIndex;
        }
        return "";
    }

    /** 在指定位置以阴影风格绘制字符串（先绘阴影，再绘主体）。 */
    private static void drawShadowText(String text, int x, int y, Graphics g, int color, int shadowColor)
    {
        // The shadow is drawn one pixel down and right before the main text, with anchor 20
        // (TOP|LEFT).
        g.setColor(shadowColor);
        g.drawString(text, x + 1, y + 1, 20);
        g.setColor(color);
        g.drawString(text, x, y, 20);
    }

    /** 绘制带轻阴影的多行文本面板，支持滚动偏移与图标。 */
    private void drawTextPanel(
        Graphics graphics, int x, int y, int w, int h,
        String[] textArray, int scrollOffset, int[] icon)
    {
        // Fills the whole screen, so anything drawn earlier in the frame is covered by the panel.
        graphics.setColor(189, 189, 197);
        graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        int iconOffsetX = 0;
        if (icon != null)
        {
            short[] iconBounds = { 0, 0, 0, 0 };
            // Bounds taken at origin (0,0) give the offset that puts the icon's top-left corner at
            // (x, y). The icon width then pushes the text right.
            this.computeGroupBounds(0, 0, icon[0], iconBounds, -1);
            this.drawGroup(
                graphics, icon, x - iconBounds[0], y - iconBounds[1],
                this.frameCounter, -1, null);
            iconOffsetX += iconBounds[2] - iconBounds[0];
        }
        int clipH = h;
        if (this.screenState == this.stateHelp)
        {
            // The help screen keeps 26 pixels at the bottom free of text.
            clipH -= 26;
        }
        graphics.setClip(x, y, w, clipH);
        int textY = y + 1;
        // Rows fit by whole lineHeight. One row is given up when a list overlay is set with any of
        // flag bits 0 to 2.
        int maxLines = h / this.lineHeight;
        if (this.listItems != null && (this.listFlags & 7) != 0)
        {
            --maxLines;
        }
        for (int i = 0; i < maxLines; i++)
        {
            int idx = i + scrollOffset;
            if (idx >= textArray.length)
            {
                break;
            }
            if (i > 0)
            {
                graphics.setColor(13755801);
            }
            // A line starting with '#' is drawn without the '#', in the heading colour, with one
            // extra pixel above and below.
            if (textArray[idx].length() > 0 && textArray[idx].charAt(0) == '#')
            {
                ++textY;
                GameScreen.drawShadowText(textArray[idx].substring(1),
                    x + iconOffsetX + 1, textY,
                    graphics, 127, 13619151);
                ++textY;
            }
            else
            {
                GameScreen.drawShadowText(textArray[idx],
                    x + iconOffsetX + 1, textY,
                    graphics, 24320, 13619151);
            }
            textY += this.lineHeight;
        }
        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        int centerX = GameScreen.screenWidth / 2;
        int centerY = GameScreen.screenHeight / 2;
        // titleSprites is drawn in 128x128 layout coordinates, so the panel centre is shifted by the
        // extra screen size.
        int panelX = centerX + (GameScreen.screenWidth - 128) / 2;
        int panelY = centerY + (GameScreen.screenHeight - 128) / 2;
        this.drawVectorGroup(graphics, this.world.titleSprites, panelX, panelY, 1,
            -1);
        // draw arrows for scrolling
        if (this.menuIndex > 0)
        {
            this.drawVectorGroup(graphics, this.overlays,
                GameScreen.screenWidth / 2 + 5,
                GameScreen.screenHeight / 2 + 32, 1, 0);
        }
        if (this.menuIndex + 1 < this.menuCount)
        {
            this.drawVectorGroup(graphics, this.overlays,
                GameScreen.screenWidth / 2 + 5,
                GameScreen.screenHeight / 2 + 32, 1, 1);
        }
    }

    /** 绘制数字精灵（支持水平与垂直排列）。 */
    public final void drawNumber(
        Graphics graphics, int x, int y,
        String str, int align, Vector v,
        int spacing)
    {
        // Align 0 right-aligns by moving the start left. "123" with spacing 6 at x 50 draws at 38,
        // 44 and 50. Align 2 stacks upward from a start moved down by the same amount.
        if (align == 0)
        {
            x -= (str.length() - 1) * spacing;
        }
        else if (align == 2)
        {
            y += (str.length() - 1) * spacing;
        }
        for (int i = 0; i < str.length(); i++)
        {
            char c = str.charAt(i);
            // Digits map to group indexes 0 to 9, '-' to 10, '/' to 11 and '+' to 12. Any other
            // character is skipped but keeps its position.
            int digit = c - 48;
            switch (c)
            {
            case '+':
                digit = 12;
                break;
            case '-':
                digit = 10;
                break;
            case '/':
                digit = 11;
                break;
            }
            if (digit < 0 || digit > 12)
            {
                continue;
            }
            if (align < 2)
            {
                this.drawVectorGroup(
                    graphics, v, x + i * spacing, y, digit, -1);
            }
            else
            {
                this.drawVectorGroup(
                    graphics, v, x, y - i * spacing, digit, -1);
            }
        }
    }

    /**
     * 根据上下键与菜单大小调整 menuIndex。
     */
    private int wrapIndex(int index, int maxIndex, int key, int menuType)
    {
        // Key -2 moves down and -1 moves up, the values keyPressed produces for raw codes 6 and 1.
        // Bit 2 of menuType enables movement and bit 4 allows wrap-around.
        if (key == -2 && (menuType & 2) != 0)
        { // down key
            if (index + 1 < maxIndex)
            {
                ++index;
            }
            else if ((menuType & 4) != 0)
            {
                index = 0;
            }
            // 游戏已完成时主菜单跳过第 0 项
            if (this.world.completed
                && this.screenState == 100 && index == 0)
            {
                index = 1;
            }
        }
        if (key == -1 && (menuType & 2) != 0)
        { // up key
            if (index > 0)
            {
                --index;
            }
            else if ((menuType & 4) != 0)
            {
                index = maxIndex - 1;
            }
            // 游戏已完成时主菜单跳过第 0 项
            if (this.world.completed
                && this.screenState == 100 && index == 0)
            {
                // Moving up onto row 0 of a completed game jumps to the last row instead, so the
                // skipped row is never selected.
                index = maxIndex - 1;
            }
        }
        return index;
    }

    /**
     * 显示菜单并等待按键确认/取消，返回最终 menuIndex 或 -1 表示取消。
     */
    private int runMenu(String[] items, int itemOffset, int extra, int yPos, boolean showOverlay)
    {
        this.currentTexts = items;
        this.menuIndex = 0;
        // Starts at row 1 once the game is completed, matching the row wrapIndex skips.
        if (this.world.completed)
        {
            this.menuIndex = 1;
        }
        this.frameCounter = 0;
        this.world.dirty = 127;
        this.resetInput();
        boolean active = true;
        while (active)
        {
            ++this.frameCounter;
            // Blocks the loop thread until a confirm or cancel key. Each press is followed by
            // resetInput, so one press moves at most one step.
            int key = this.pollKey();
            if (key != 0)
            {
                // The main menu has 6 rows and the in-game menu 5. Up and down use flags 7 so they
                // always move and wrap.
                this.menuIndex = this.wrapIndex(this.menuIndex,
                    this.screenState == 100
                        ? 6
                        : 5,
                    key, 7);
                switch (key)
                {
                case -8:
                // Cancel returns -1, which handleMenuAction treats as leaving the current menu.
                case -7: // back/cancel
                    active = false;
                    this.menuIndex = -1;
                    break;
                case -6:
                case -5: // ok/confirm
                    active = false;
                }
                this.resetInput();
            }
            if (active)
            {
                this.repaintNow();
                this.sleepMillis(50);
            }
        }
        this.resetInput();
        return this.menuIndex;
    }

    /** 通过 world 的消息系统显示消息。 */
    public final void showMessage(String text, int[] params)
    {
        this.world.showMessage(text, params == null ? 0 : params[0], 96, 2);
    }

    /** 切换到主菜单，加载菜单精灵并布置菜单槽位。 */
    public final void startGame()
    {
    	this.currentTexts = null;
    	this.screenState = 100;
    	// Splits the first text entry on backslashes into the row labels drawn by drawMainMenu.
    	this.currentTexts = IoUtil.split(this.texts[0], '\\');
    	// Titles are only counted, then loading the sprites with flag 3 brings in both sets of
    	// images in one sweep.
    	this.loadSprites(6, this.titles, false);
		this.loadSprites(7, this.sprites, true);
		// Nine slot rectangles, one per sub-item of sprite group 0. drawMainMenu uses the first
		// six for rows and the last three for soft-key labels.
		this.world.tileSlots = new short[9][4];

    	for (int i = 0; i < this.world.tileSlots.length; i++){
    		this.drawListSpriteClipped(GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.sprites, 0, this.world.tileSlots[i], i);
    	}
    	this.world.playMoveSound();
    }
    
    /** 主循环运行方法：包含动画、输入处理、绘制与场景切换。 */
    public final void run()
    {
    	this.world.playMoveSound();
	    this.screenState = 1;
		// Counts frameCounter down in 500 ms steps and runs only while it starts positive. At zero
		// the title sprites are reloaded.
		while(this.frameCounter > 0) {
			this.frameCounter--;
			if (this.frameCounter <= 0) {
				this.loadSprites(1, this.titles, true);
				this.screenState = 1;
			}
			this.sleepMillis(500);
			this.repaintNow();
		}
		
		// 标题动画，等待任意键
		while (true) {
			// The title animates, with frameCounter wrapping after 100, until any key is polled.
			int key = this.pollKey();
			if (key != 0) {
				break;
			}

			++this.frameCounter;
			if (this.frameCounter > 100) {
				this.frameCounter = 0;
			}

			this.sleepMillis(50);
			this.repaintNow();
		}
        this.frameCounter = 0;
        this.currentTexts = IoUtil.split(this.texts[0], '\\');
        // The help text is wrapped once for the whole screen width, and its raw entry is then
        // dropped.
        this.pageLines = IoUtil.wrapText(this.texts[3],
                GameScreen.screenWidth - 8, GameScreen.font);
        this.texts[3] = null;
        this.screenState = 100;
        if (this.world.completed)
        {
            this.menuIndex = 1;
        }
        this.currentTexts = IoUtil.split(this.texts[0], '\\');
        
        // Same order as startGame. Sprites are counted here and titles loaded with flag 3, so one
        // sweep loads both sets.
        this.loadSprites(7, this.sprites, false);
		this.world.tileSlots = new short[9][4];

		for (int i = 0; i < this.world.tileSlots.length; i++)
			this.drawListSpriteClipped(GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.sprites, 0,
					this.world.tileSlots[i], i);

		this.loadSprites(6, this.titles, true);
        try
        {
            long lastFrameTime = System.currentTimeMillis();
            while (!this.finished)
            {
                // hideNotify sets paused. While paused the loop only sleeps, though frame pacing
                // and frameCounter still advance.
                if (this.paused)
                {
                    this.sleepMillis(50);
                }
                else
                {
                    switch (this.screenState)
                    {
                    case 100:
                    {
                    	// The main menu blocks inside runMenu, then the chosen row goes to
                    	// handleMenuAction.
                    	int menuResult = this.runMenu(
	                        IoUtil.split(this.texts[0],
	                            '\\'), 3, -1,
	                        GameScreen.screenHeight
	                            - this.lineHeight * 3 - 10,
	                        false);
	                    
                        this.handleMenuAction(menuResult);
                        this.resetInput();
                        break;
                    }
                    case stateGame:
                    {
                    	int sourceKey = this.pollKey();
                        // A true result from world.update ends the level and rebuilds the main
                        // menu as startGame does.
                        if (this.world.update(sourceKey))
                        {
                            this.screenState = 100;
                            this.loadSprites(6, this.titles, false);
                    		this.loadSprites(7, this.sprites, true);
                        	this.world.playMoveSound();
                    		this.world.tileSlots = new short[9][4];

                        	for (int i = 0; i < this.world.tileSlots.length; i++){
                        		this.drawListSpriteClipped(GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.sprites, 0, this.world.tileSlots[i], i);
                        	}
                            break;
                        }
                        if (sourceKey != 0)
                        {
                        	 switch (sourceKey) {
                             // These keys open the pause menu. world.loaded is cleared so
                             // paintScreen draws the menu instead of the level, then restored
                             // after the action.
                             case -9:
                             case -6:
                                 this.world.loaded = false;
                                 this.currentTexts = null;
                                 int menuResult = this.runMenu(IoUtil.split(this.texts[1], '\\'), 0, -1, -1, true);
                                 this.handleMenuAction(menuResult);
                                 this.world.loaded = true;
                                 break;
                             }
                        }
                        break;
                    }
                    case stateEnd:
                    {
                    	int sourceKey;
                        // On the end screen, -7 goes back to the main menu and -6 quits through
                        // CatMID.
                        if ((sourceKey = this.pollKey()) == -7)
                        {
                            this.screenState = 100;
                            if (this.world.completed)
                            {
                                this.menuIndex = 1;
                            }
                        }
                        else if (sourceKey == -6)
                        {
                            this.finished = true;
                            CatMID.quit();
                            break;
                        }
                        this.repaintNow();
                        break;
                    }
                    }
                }
                // Keeps roughly 50 ms per frame. If the last frame took 10 ms the thread sleeps 50
                // - 10 - 28 = 12 ms.
                long cur = System.currentTimeMillis();
                if (cur - lastFrameTime < 50L)
                {
                    try
                    {
                        Thread.sleep(50L - (cur - lastFrameTime) - 10L - 18);
                    }
                    catch (Exception e)
                    {
                    }
                }
                lastFrameTime = System.currentTimeMillis();
                ++this.frameCounter;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * 显示可滚动的文本页面，直到按下返回/确认，然后切换到目标屏幕。
     *
     * @param itemCount 可滚动位置数
     * @param targetScreen 目标屏幕编号
     */
	private void runTransition(int itemCount, byte targetScreen) {
		// itemCount is the number of scroll positions, for example lines of text minus the rows
		// that fit.
		this.menuCount = (short) itemCount;
		this.menuIndex = 0;
		boolean active = true;
		this.frameCounter = 0;
		this.repaintNow();
		while (active) {
			int key = this.pollKey();
			if (key != 0) {
				// Flags 2 allow movement without wrap, so scrolling stops at both ends.
				this.menuIndex = this.wrapIndex(this.menuIndex, itemCount, key, 2);
				switch (key) {
				case -8:
				case -7:
				case -5:
					active = false;
					// Leaving returns to the screen that opened the page, and restores row 1 when
					// the game is completed.
					this.screenState = targetScreen;
					if (this.world.completed) {
						this.menuIndex = 1;
					}
					this.resetInput();
					this.world.dirty = 127;
					break;
				}
				this.repaintNow();
			}
			++this.frameCounter;
			this.sleepMillis(50);
		}
	}

	/** 处理菜单选择动作：继续、新游戏、声音、帮助、关于、退出等。 */
	private void handleMenuAction(int action) {
		byte currentScreen;
		int lines;
		switch (action) {
		// Cancel on the main menu opens the end screen with text entry 8. In the game it resumes
		// play.
		case -1: {
			if (this.screenState == 100) {
				this.screenState = this.stateEnd;
				this.helpLines = IoUtil.wrapText(this.getText(8, 0), GameScreen.screenWidth - 20, GameScreen.font);
				this.resetInput();
			} else {
				this.world.stopSounds();
				this.world.loaded = true;
			}
			this.menuIndex = 0;
			return;
		}

		case 0: {
			if (this.screenState == this.stateGame) {
				this.world.stopSounds();
				this.world.loaded = true;
				return;
			}
			this.repaintNow();
			// Menu graphics are released before loading game state, so their images can be freed.
			this.releaseVector(this.titles);
			this.releaseVector(this.sprites);
			this.screenState = this.stateGame;
			// A saved state is tried first. If that fails, a fresh game is tried. If both fail,
			// the title sprites are reloaded.
			if (!this.world.loadState()) {
				if (this.world.resetGame()) {
					this.screenState = this.stateGame;
					return;
				}
				this.loadSprites(1, this.titles, true);
				return;
			}
			return;
		}
		
		case 1: {
			if (this.screenState == this.stateGame) {
				// In the game, confirming dialog 14 resumes and stops the world timer. Otherwise,
				// if the level is not showing, heldKey is set to -6 and the pause menu is shown
				// again.
				if (this.showDialog(14) == -6) {
					this.world.loaded = true;
					this.world.abortTimer();
					return;
				}
				if (this.world.loaded) {
					return;
				}
				this.heldKey = -6;
				if (this.screenState == this.stateGame) {
					this.handleMenuAction(this.runMenu(IoUtil.split(this.texts[1], '\\'), 0, -1, -1, true));
				}
				return;
			}
			// 开始新游戏
			if (this.world.completed) {
				this.releaseVector(this.titles);
				this.releaseVector(this.sprites);
				this.screenState = this.stateGame;
				if (this.world.resetGame()) {
					this.screenState = this.stateGame;
					return;
				}
				// When resetGame fails, segment 3 of text entry 4 is shown as a message.
				this.showMessage(GameScreen.getSegment(this.texts[4], 3),
						null);
				return;
			}
			if (this.showDialog(11) == -6) {
				this.releaseVector(this.titles);
				this.releaseVector(this.sprites);
				this.screenState = this.stateGame;
				if (this.world.resetGame()) {
					this.screenState = this.stateGame;
					return;
				}
				this.showMessage(GameScreen.getSegment(this.texts[4], 3), null);
				return;
			}
			return;
		}

		case 2: {
			// Toggles sound; turning it off stops playback through stopSounds.
			this.world.soundOn = !this.world.soundOn;
			if (!this.world.soundOn) {
				this.world.stopSounds();
			} else {
				this.world.playMoveSound();
			}
			if (this.screenState == this.stateGame) {
				// In the game, the pause menu is reopened by a recursive call, so each submenu
				// action nests one level deeper until the player resumes.
				this.handleMenuAction(this.runMenu(IoUtil.split(this.texts[1], '\\'), 0, -1, -1, true));
				return;
			}
			return;
		}

		case 3: {
			if (this.screenState == this.stateGame) {
				currentScreen = this.screenState;
				this.screenState = this.stateHelp;
				// Scroll positions are the page lines plus 5, minus the rows that fit. For 30
				// lines, height 128 and lineHeight 14, that is 30 + 5 - 9 = 26, with negative
				// results clamped to 0.
				if ((lines = this.pageLines.length + 5 - GameScreen.screenHeight / this.lineHeight) < 0) {
					lines = 0;
				}
				this.runTransition(lines, currentScreen);
				this.handleMenuAction(this.runMenu(IoUtil.split(this.texts[1], '\\'), 0, -1, -1, true));
				return;
			}
			currentScreen = this.screenState;
			this.screenState = this.stateHelp;
			if ((lines = this.pageLines.length + 5 - GameScreen.screenHeight / this.lineHeight) < 0) {
				lines = 0;
			}
			this.runTransition(lines, currentScreen);
			return;
		}

		case 4: {
			if (this.screenState == this.stateGame) {
				// Confirming dialog 12 in the game exits the level. If exitLevel succeeds, the
				// main menu is rebuilt as in startGame.
				if (showDialog(12) == -6) {
					if (this.world.exitLevel()) {
						this.loadSprites(6, this.titles, false);
			    		this.loadSprites(7, this.sprites, true);
						this.world.tileSlots = new short[9][4];

			        	for (int i = 0; i < this.world.tileSlots.length; i++)
			        		this.drawListSpriteClipped(GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.sprites, 0, this.world.tileSlots[i], i);
				    	this.world.playMoveSound();
						this.screenState = 100;
						return;
					}
					return;
				}
				this.handleMenuAction(this.runMenu(IoUtil.split(this.texts[1], '\\'), 0, -1, -1, true));
				return;
			}
			// 关于页面
			this.menuLines = IoUtil.wrapText(this.texts[2],
					GameScreen.screenWidth - 20, GameScreen.font);
			for (int i = 0; i < this.menuLines.length; i++) {
				this.menuLines[i] = this.menuLines[i].trim();
				// A wrapped line ending in '@' has the '@' replaced by the midlet's app info.
				if (this.menuLines[i].endsWith("@")) {
					this.menuLines[i] = this.menuLines[i].substring(0, this.menuLines[i].length() - 1)
							+ this.midlet.getAppInfo();
				}
			}
			currentScreen = this.screenState;
			this.screenState = 4;
			if ((lines = this.menuLines.length + 5 - GameScreen.screenHeight / this.lineHeight) < 0) {
				lines = 0;
			}
			this.runTransition(lines, currentScreen);
			return;
		}
		case 5: {
			if (this.screenState == this.stateGame) {
				return;
			}

			// Exit from the main menu shows the end screen. The quit itself happens later in run()
			// when -6 is pressed.
			this.screenState = this.stateEnd;
			this.helpLines = IoUtil.wrapText(this.getText(8, 0), GameScreen.screenWidth - 20, GameScreen.font);
			this.resetInput();
			return;
		}
		default:
			return;
		}
	}

    /** 主菜单绘制（背景、标题、高亮与菜单项）。 */
    private void drawMainMenu(Graphics graphics)
    {
    	this.textOffsetY = 0;
        if (!this.world.completed)
        {
        	// Each row is 8 pixels. Before completion the highlight is one row lower, because row
        	// 0 is still listed.
        	menuOffsetY = (menuIndex + 1) * 8; // 8 pixels per item
        } else {
        	menuOffsetY = menuIndex * 8; // 8 pixels per item
        }
    	            
        short[] out = new short[4];
        //背景
        graphics.setColor(189, 189, 197);
        graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight); 
        // 高亮项的包围矩形
        this.drawListSpriteClipped(GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.sprites, 1 + this.menuIndex, out, 0);
        //标题
        graphics.setColor(82, 90, 118); 
        this.drawVectorGroup(graphics, this.titles, GameScreen.screenWidth / 2,
			GameScreen.screenHeight / 2 - 13, 0, -1);
        // 高亮背景
        this.drawVectorGroup(graphics, this.sprites, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2 + this.menuOffsetY - 11, 1 + this.menuIndex, -1);

        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		
		if (this.screenState == 100) {
			if (this.frameCounter / 4 % 2 == 0) {
				this.drawVectorGroup(graphics, this.sprites, out[0], out[1] + this.menuOffsetY - 11, 7, -1);
			} else {
				this.drawVectorGroup(graphics, this.sprites, out[0], out[1] + this.menuOffsetY - 11, 7, -1);
			}
		} else if (this.frameCounter / 4 % 2 == 0) {
			this.drawVectorGroup(graphics, this.sprites, out[0], out[1] + this.menuOffsetY - 11, 6, -1);
		} else {
			this.drawVectorGroup(graphics, this.sprites, out[0], out[1] + this.menuOffsetY - 11, 6, -1);
		}
		
		// 菜单项 
		int begin = 0;
		//已完成游戏
		if (this.world.completed) {
			begin=1;
		}
		if (currentTexts != null) {
			// Only the first six slots hold rows. Row 2 shows text entry 7 when sound is on,
			// instead of its label from currentTexts.
			for (int slot = begin; slot < this.world.tileSlots.length - 3; slot++) {
				if (slot == 2 && this.world.soundOn) {
					graphics.drawString(getText(7,0), world.tileSlots[slot][0],
							world.tileSlots[slot][1] + this.textOffsetY - 10, 20);
					this.textOffsetY += 8;
				} else {
					graphics.drawString(this.currentTexts[slot], this.world.tileSlots[slot][0],
							this.world.tileSlots[slot][1] + this.textOffsetY - 10, 20);
					this.textOffsetY += 8;
				}
			}
		}
		
		graphics.setColor(134, 96, 93); 
		// The last three slots place soft-key labels. The game uses segments of text entry 13 and
		// the main menu those of entry 5. Anchor 24 is TOP|RIGHT and 20 is TOP|LEFT.
		if (this.screenState == this.stateGame) {
			graphics.drawString(this.getText(13, 0), this.world.tileSlots[this.world.tileSlots.length - 3 + 0][2] + 8,
					this.world.tileSlots[this.world.tileSlots.length - 3 + 0][1] - 15, 24);
			graphics.drawString(this.getText(13, 1), this.world.tileSlots[this.world.tileSlots.length - 3 + 1][0] - 21,
					this.world.tileSlots[this.world.tileSlots.length - 3 + 1][1] + 31, 20);
			graphics.drawString(this.getText(13, 2), this.world.tileSlots[this.world.tileSlots.length - 3 + 2][2] + 24, this.world.tileSlots[this.world.tileSlots.length - 3 + 2][1] + 32, 24);
			return;
		}
		graphics.drawString(this.getText(5, 0),
				this.world.tileSlots[this.world.tileSlots.length - 3 + 0][2] + 8,
				this.world.tileSlots[this.world.tileSlots.length - 3 + 0][1] - 15, 24);

		graphics.drawString(this.getText(5, 1), this.world.tileSlots[this.world.tileSlots.length - 3 + 1][0] - 21,
				this.world.tileSlots[this.world.tileSlots.length - 3 + 1][1] + 31, 20);

		graphics.drawString(this.getText(5, 2), this.world.tileSlots[this.world.tileSlots.length - 3 + 2][2] + 24,
				this.world.tileSlots[this.world.tileSlots.length - 3 + 2][1] + 32, 24);
	}

    /** 显示确认对话，等待用户按键（ok/cancel）并返回按键码。 */
    private int showDialog(int index) {
    	// Sets loading so paintScreen draws the wrapped text instead of the current screen. The
    	// last two wrapped lines become the soft-key labels.
    	this.loadingText = IoUtil.wrapText(this.getText(index, -1), GameScreen.screenWidth - 30, GameScreen.font);
		this.loading = true;

		int rtnValue;
		// Blocks the calling thread until -6 or -7 is polled, and returns that key.
		do {
			rtnValue = this.pollKey();
			this.sleepMillis(50);
			this.repaintNow();
		} while (rtnValue != -6 && rtnValue != -7);
		this.loading = false;
		return rtnValue;
	}
    
    /**
	 * 播放黑色条纹转场效果：direction > 0 时条纹逐渐变窄，否则逐渐变宽。
	 */
	public final void animateScreen(int direction) {
		// Picks a random edge. A positive direction narrows the stripes from 9 to 0 and then hides
		// the overlay. Otherwise they widen from 1 to 10 and stay drawn.
		this.transitionDir = (byte) this.world.randomInt(4);
		if (direction > 0) {
			for (this.transitionPos = 9; this.transitionPos >= 0; this.transitionPos = (byte) (this.transitionPos - direction)) {
				this.world.dirty = 127;
				this.repaintNow();
				this.sleepMillis(10);
			}
			this.transitionDir = -1;
			this.world.dirty = 127;
			return;
        }
		for (this.transitionPos = 1; this.transitionPos <= 10; this.transitionPos = (byte) (this.transitionPos - direction)) {
			this.repaintNow();
			this.sleepMillis(10);
		}
	}

    /** 根据当前屏幕状态绘制界面与菜单、文本与图标。 */
    private void paintScreen(Graphics graphics)
    {
    	if (loading) {
			graphics.setColor(189, 189, 197);
			graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

			graphics.setColor(24320);
	        // All lines but the last two are centred as a block around mid-screen. Anchor 17 is
	        // HCENTER|TOP.
	        for (int i = 0; i < this.loadingText.length - 2; i++)
	        {
				graphics.drawString(this.loadingText[i], GameScreen.screenWidth / 2,
						GameScreen.screenHeight / 2 - ((this.loadingText.length - 2) / 2 + 1)
								* GameScreen.font.getHeight() + (GameScreen.font.getHeight() + 2) * i,
						17);
	        }

			graphics.setColor(134, 96, 93);
			// The last line goes bottom-left (anchor 36) and the one before it bottom-right
			// (anchor 40).
			graphics.drawString(this.loadingText[this.loadingText.length - 2], GameScreen.screenWidth - 4,
					GameScreen.screenHeight - 2, 40);
			graphics.drawString(this.loadingText[this.loadingText.length - 1], 4, GameScreen.screenHeight - 2, 36);
			return;
		}
		graphics.setFont(GameScreen.font);
        switch (this.screenState)
        {
        case 0:
        case 1:
        case 100:
        {
            // The title animation is drawn only after its sprites are in the vector. It uses
            // frameCounter as the frame selector.
            if (this.titles.size() > 0)
            {
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameScreen.screenWidth,
                    GameScreen.screenHeight);
                this.drawVectorGroup(
                	graphics, this.titles,
                    GameScreen.screenWidth / 2 - 26,
                    GameScreen.screenHeight / 2 - 25 - 10,
                    this.frameCounter, -1);
            }
            if (this.screenState == 100)
            {
            	this.drawMainMenu(graphics);
                break;
            }
            String str;
            if (this.screenState == 0)
            {
            	// State 0 shows segment 0 of text entry 4 with %0 replaced by the countdown value.
            	String[] strs = { "" + this.frameCounter };
            	str = formatString(
                    GameScreen.getSegment(this.texts[4], 0), strs);
            }
            else
            {
            	str = GameScreen.getSegment(this.texts[4], 6);
            }
            int x = 2;
            int y = GameScreen.screenHeight;
            int delta = this.lineHeight;
            if (this.screenState == 1)
            {
                // State 1 shows segment 6 of text entry 4, centred near the bottom and drawn only
                // on every third frame.
                if (this.frameCounter % 3 != 0)
                {
                    break;
                }
                x = GameScreen.screenWidth / 2 - GameScreen.font.stringWidth(str)
                    / 2;
                y = GameScreen.screenHeight - this.lineHeight;
                delta = 3;
            }
            GameScreen.drawShadowText(str, x, y - delta,
                graphics, 3166256, 14737632);
            break;
        }
		case stateHelp:
			this.drawTextPanel(graphics, 4, 4, GameScreen.screenWidth - 8, GameScreen.screenHeight - 8, this.pageLines,
					this.menuIndex, null);
			this.drawVectorGroup(graphics, this.sprites, GameScreen.screenWidth - 4, GameScreen.screenHeight - 1, 1, 2);
			break;
		case 4:
			this.drawTextPanel(graphics, 4, 4, GameScreen.screenWidth - 8, GameScreen.screenHeight - 8, this.menuLines,
					this.menuIndex, null);
			this.drawVectorGroup(graphics, this.sprites, GameScreen.screenWidth - 4, GameScreen.screenHeight - 1, 1, 2);
			break;
        case stateGame:
            // While the pause menu is open, world.loaded is false, so the menu is drawn in place
            // of the level.
            if (!this.world.loaded)
            {
            	this.drawMainMenu(graphics);
            	break;
            }
            this.world.render(graphics);
            break;
        case stateEnd:
			graphics.setColor(189, 189, 197);
			graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
			graphics.setColor(24320);
			for (int i = 0; i < this.helpLines.length; i++) {
				graphics.drawString(this.helpLines[i], GameScreen.screenWidth / 2,
						GameScreen.screenHeight / 2 - 10 + (GameScreen.font.getHeight() + 2) * i, 17);
			}
			graphics.setColor(134, 96, 93);
			graphics.drawString(getText(8, 2), 4, GameScreen.screenHeight - 2, 36);
			graphics.drawString(getText(8, 1), GameScreen.screenWidth - 4, GameScreen.screenHeight - 2, 40);
			break;
        default:
            break;
        }
    	
        int i;
        // Any positive progress blanks the screen and draws a bar. On a 128 wide screen the track
        // is 88 pixels, and 50% fills 44.
        if (this.progressPercent > 0 && this.showProgress)
        {
            i = GameScreen.screenWidth - 40;
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameScreen.screenWidth,
                GameScreen.screenHeight);
            graphics.setColor(52, 19, 1);
            graphics.fillRect(20, GameScreen.screenHeight - 30,
                i, 2);
            graphics.setColor(202, 86, 22);
            graphics.fillRect(24, GameScreen.screenHeight - 30,
                i * this.progressPercent / 100, 2);
        }
        else if (this.listItems != null)
        {
            // The list overlay is a text panel centred horizontally at listY, with hint lines
            // below its items.
            int x = (GameScreen.screenWidth - this.listWidth) / 2;
            short y = this.listY;
            int h = y + this.listHeight;
            this.drawTextPanel(graphics, x, y, this.listWidth,
                this.listHeight, this.listItems, this.menuIndex,
                this.listIcons);
            graphics.setClip(x, y, this.listWidth, this.listHeight);
            if (this.listHints != null)
            {
                int ty = y + (this.listItems.length * this.lineHeight + 2);
                int tx0 = x + this.listWidth / 2;
                for (int j = 0; j < this.listHints.length && ty < h; ty += this.lineHeight, j++)
                {
                    int w2 = GameScreen.font.stringWidth(this.listHints[j]) / 2;
                    GameScreen.drawShadowText(this.listHints[j], tx0 - w2,
                        ty, graphics,
                        j == this.listSelected ? 9568433 : 7340168,
                        13619151);
                    // The selected hint is framed by sprite group 2, item 0 on the left and item 1
                    // on the right.
                    if (j == this.listSelected)
                    {
                        this.drawVectorGroup(
                            graphics, this.sprites, tx0 - w2 - 2,
                            ty + this.lineHeight / 2, 2, 0);
                        this.drawVectorGroup(
                            graphics, this.sprites, tx0 + w2 + 2,
                            ty + this.lineHeight / 2, 2, 1);
                    }
                }
            }
            graphics.setClip(
                0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            IoUtil.split(this.texts[5], '\n');
            if ((this.listFlags & 7) == 0
                && this.frameCounter / 3 % 3 != 0)
            {
                this.drawVectorGroup(
                    graphics, this.sprites, GameScreen.screenWidth - 1,
                    h + 2, 1, 3);
            }
        }
        if (this.transitionDir >= 0)
        {
            boolean active = true;
            int pos = 0;
            int x0;
            int y0;
            int w0;
            int h0;
            // Draws stripes every 10 pixels, transitionPos thick. Directions 1 and 3 run from top
            // and bottom, 0 from the left and 2 from the right. At width 128, stripes start at 0
            // through 120, thirteen in all.
            for (; active; pos += 10)
            {
                switch (this.transitionDir)
                {
                case 1:
                case 3:
                	if (pos + 10 >= GameScreen.screenHeight)
                    {
                        active = false;
                    }
                    y0 = this.transitionDir == 1
                        ? pos
                        : GameScreen.screenHeight
                          - pos - this.transitionPos;
                    x0 = 0;
                    w0 = GameScreen.screenWidth;
                    h0 = this.transitionPos;
                    break;
                default:
                    if (pos + 10 >= GameScreen.screenWidth)
                    {
                        active = false;
                    }
                    x0 = this.transitionDir == 0
                        ? pos
                        : GameScreen.screenWidth
                          - pos - this.transitionPos;
                    y0 = 0;
                    w0 = this.transitionPos;
                    h0 = GameScreen.screenHeight;
                }
                graphics.setColor(0);
                graphics.fillRect(x0, y0, w0, h0);
            }
        }
        long now = System.currentTimeMillis();
        String.valueOf(1000L / (now - this.lastFrameTime + 1L));
        this.lastFrameTime = now;
    }

    /** 清空输入状态（按键、重复计时等）。 */
    public final void resetInput()
    {
        this.releaseFlag = 0;
        this.heldKey = 0;
        this.repeatTimer = 0;
        this.repeatDelay = 0;
    }

    /** 主动查询当前按键（含长按重复延迟处理），返回逻辑按键码或 0。 */
    public final int pollKey()
    {
        // A fresh press returns the key once, then -1000 for two polls, then the key on every poll
        // while held. -1000 matches no case in any caller.
        int key = 0;
        if (this.repeatDelay > 0)
        {
            --this.repeatDelay;
        }
        if (this.repeatTimer > 0)
        {
            --this.repeatTimer;
            key = -1000;
        }
        else if (this.heldKey != 0)
        {
            key = this.heldKey;
            if (this.repeatTimer < 0)
            {
                this.repeatTimer = 2; // next repeat in 2 polls
            }
        }
        // key was released: clear the held state
        if (this.releaseFlag != 0)
        {
            this.releaseFlag = 0;
            this.heldKey = 0;
            this.repeatTimer = 0;
            this.repeatDelay = 4;
        }
        return key;
    }

    /**
     * MIDP 事件回调：键释放。仅在已有按住键时设置释放标记并设置重复延时。
     */
    public final void keyReleased(int keyCode)
    {
        if (this.heldKey != 0)
        {
            // A release with no held key is ignored. The release flag is cleared by the next
            // pollKey or a new press.
            this.releaseFlag = -1;
            if (this.repeatDelay <= 0)
            {
                this.repeatDelay = 4;
            }
        }
    }

    /**
     * MIDP 事件回调：键按下。将键码映射为逻辑键，并处理不同屏幕的特殊按键语义。
     */
    public final void keyPressed(int keyCode)
    {
        // map raw keycodes to internal logical keys
        int key;
        // Raw codes of either sign map to logical keys: 21 to -6, 22 to -7, 1 to -1, 2 to -3, 5 to
        // -4, 6 to -2 and 20 to -5. Other codes pass through unchanged.
        switch (keyCode)
        {
        case -21:
        case 21:
            key = -6;
            break;
        case -22:
        case 22:
            key = -7;
            break;
        case -1:
        case 1:
            key = -1;
            break;
        case -2:
        case 2:
            key = -3;
            break;
        case -5:
        case 5:
            key = -4;
            break;
        case -6:
        case 6:
            key = -2;
            break;
        case -20:
        case 20:
            key = -5;
            break;
        default:
            key = keyCode;
            break;
        }
        if (key == -5)
        {
            key = KEY_NUM5;
        }
        // The centre key becomes -7 to dismiss a message in the game, and -6 on screens with the
        // world loaded other than the end screen. It also becomes -6 in the game while the pause
        // menu is showing.
        if (key == -5 || key == KEY_NUM5)
        {
            if (this.screenState == stateGame && this.world.messaging
                && !this.loading)
            {
                key = -7;
            }
            else if (this.screenState != stateGame && this.world.loaded && !this.loading
                && this.screenState != stateEnd)
            {
                key = -6;
            }
            else if (this.screenState == stateGame && !this.world.loaded && !this.loading)
            {
                key = -6;
            }
        }
        // apply key remap if configured
        if (this.keyMap != null)
        {
            // Remap entries are compared with the key after the mappings above. Only the first
            // match applies.
            for (int i = 0; i < this.keyMap.length; i += 2)
            {
                if (key == this.keyMap[i])
                {
                    key = this.keyMap[i + 1];
                    break;
                }
            }
        }
        // During the state-0 countdown a press only shortens the countdown to 1, and no key is
        // recorded.
        if (this.screenState == 0 && this.frameCounter > 1)
        {
            this.frameCounter = 1; // end the countdown on keypress
        }
        else if (this.heldKey != key)
        {
            // A new press with no key held and the delay expired gets -1, which starts the
            // one-shot-then-pause repeat. Switching keys gets 0, which repeats at once.
            this.repeatTimer = this.heldKey == 0 && this.repeatDelay <= 0
                ? -1
                : (byte) 0;
            this.heldKey = key;
            this.releaseFlag = 0;
        }
        //玩家移动操作
        if (this.screenState == this.stateGame && this.world != null
            && this.world.packedCounter(0, 0, false) == 4
            && this.world.hero.state[10] <= 3 && this.world.loaded
            && !this.world.messaging && !this.world.animating
            && !this.world.loadingLevel)
        {
            this.world.hero.handleKey(this.heldKey, true);
        }
    }

    /** 当应用进入后台时的处理（暂停，游戏中则触发暂停菜单）。 */
    public final void hideNotify()
    {
        // Pausing stops the loop's screen handling and sounds. In a running level with no message
        // shown, -6 is queued so the next poll opens the pause menu.
        this.paused = true;
        if (this.world != null)
        {
            this.world.stopSounds();
        }
        if (this.screenState == stateGame && this.world.loaded)
        {
            if (this.world.messaging)
            {
            	return;
            }
            this.heldKey = -6;
        }
    }

    /** 当应用回到前台时的处理（恢复、重新播放音效等）。 */
    public final void showNotify()
    {
        this.paused = false;
        // Sounds resume only outside the title countdown and the game. dirty set to 127 is also
        // what runMenu and animateScreen set before redrawing.
        if (this.world != null && this.screenState != 0
            && this.screenState != this.stateGame)
        {
            this.world.playMoveSound();
        }
        if (this.world != null)
        {
            this.world.dirty = 127;
        }
    }

    /**
     * 绘图回调：设置 clip 并分发到 paintScreen 进行实际绘制。
     */
    public final void paint(Graphics g)
    {
    	// The clip is a fixed 176 by 204 area before the screen-specific drawing sets its own
    	// clips.
    	g.setClip(0, 0, 176, 204);
        this.paintScreen(g);
    }

}
