package jdev;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;

import unnamed.Dungeon;
import unnamed.GameScreen;
import unnamed.Hero;
import unnamed.Unit;

/**
 * The game started the way org.microemu.app.Headless starts a MIDlet (no window, the phone profile
 * from stubs/, the record store given), with the phone's keys and a look at its state.
 */
final class Phone
{
    /**
     * These are the key codes of the phone profile in stubs/; the tests drive the game only
     * through them.
     */
    static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, SELECT = -20, SOFT_LEFT = -21, SOFT_RIGHT = -22;

    final CatMID midlet;
    final GameScreen screen;
    final Dungeon world;
    final Hero hero;
    private final DisplayAccess display;

    private Phone(CatMID midlet)
    {
        this.midlet = midlet;
        this.screen = (GameScreen) Display.getDisplay(midlet).getCurrent();
        this.world = screen.world;
        this.hero = world.hero;
        this.display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    static Phone start(RecordStoreManager store) throws Exception
    {
        // The emulator is taken from Headless's private field so that the record store can be set
        // before the MIDlet starts.
        Common emulator = (Common) field(new Headless(), "emulator");
        emulator.setRecordStoreManager(store);
        emulator.initParams(new ArrayList(Arrays.asList("--usesystemclassloader", "--device", "phone/device.xml",
                "--propertiesjad", "target/classes/META-INF/MANIFEST.MF", "jdev.CatMID")),
            new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        emulator.initMIDlet(true);
        CatMID midlet = (CatMID) MIDletBridge.getCurrentMIDlet();
        // The Phone reads the screen from the display, so it waits until a screen is current.
        until("game screen shown", () -> Display.getDisplay(midlet).getCurrent() != null);
        Phone phone = new Phone(midlet);
        phone.await("title screen", () -> phone.state() == 1);
        return phone;
    }

    /**
     * Ends the MIDlet as the exit screen does, so that the next start does not end it into its own
     * record store, and stops its game loop, which would go on in a menu or a message otherwise.
     */
    void end() throws Exception
    {
        // quit saves through destroyApp, as the exit screen does.
        CatMID.quit();
        Thread loop = (Thread) field(screen, "loopThread");
        try
        {
            // Thread.stop is called by reflection, and a failure is caught, because newer versions
            // of Java refuse it.
            loop.getClass().getMethod("stop").invoke(loop);
        }
        catch (Exception e)
        {
            // A Java without Thread.stop: the loop goes on, idle.
        }
    }

    static Object field(Object owner, String name) throws Exception
    {
        Field f = owner.getClass().getDeclaredField(name);
        // The fields read this way are private.
        f.setAccessible(true);
        return f.get(owner);
    }

    int state() throws Exception
    {
        // screenState is a byte, so it comes back boxed as a Byte.
        return ((Byte) field(screen, "screenState")).intValue();
    }

    int menuIndex() throws Exception
    {
        return (Integer) field(screen, "menuIndex");
    }

    int level()
    {
        return world.packedCounter(2, 0, false);
    }

    /** The level's first unit of a type that has sprites. */
    Unit unit(int type)
    {
        for (int i = 0; i < world.entities.size(); i++)
        {
            Unit u = (Unit) world.entities.elementAt(i);
            // Units of the type that have no sprites are passed over.
            if (u.getType() == type && u.frames != null)
                return u;
        }
        throw new AssertionError("no unit of type " + type);
    }

    /** The hero's cell as "x,y". */
    String heroCell()
    {
        return hero.state[0] + "," + hero.state[1];
    }

    /** Presses and releases a key, as the phone sends them. */
    void press(int keyCode)
    {
        display.keyPressed(keyCode);
        display.keyReleased(keyCode);
    }

    void hold(int keyCode)
    {
        display.keyPressed(keyCode);
    }

    void release(int keyCode)
    {
        display.keyReleased(keyCode);
    }

    void await(String what, Callable<Boolean> condition) throws Exception
    {
        until(what, condition);
    }

    static void until(String what, Callable<Boolean> condition) throws Exception
    {
        // The condition is checked before the deadline, so one that becomes true late still
        // passes; otherwise the wait fails after 30 seconds.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call())
        {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            Thread.sleep(10);
        }
    }

    /** Presses a key until the condition holds: a key pressed while the game is busy is not taken. */
    void pressUntil(int keyCode, String what, Callable<Boolean> condition) throws Exception
    {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call())
        {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            press(keyCode);
            // If the key was not taken, it is pressed again after about 200 ms (20 × 10 ms).
            for (int i = 0; i < 20 && !condition.call(); i++)
                Thread.sleep(10);
        }
    }

    Phone toMenu() throws Exception
    {
        pressUntil(SELECT, "main menu", () -> state() == 100);
        awaitMenu();
        return this;
    }

    Object menu() throws Exception
    {
        return field(screen, "currentTexts");
    }

    /** Waits until the title has given way to the menu and it takes keys. */
    void awaitMenu() throws Exception
    {
        awaitMenuAfter(null);
    }

    /**
     * Waits until a menu other than the one given takes keys: one pressed while a menu is being
     * built is dropped, and it shows a new item list once it loops.
     */
    void awaitMenuAfter(Object before) throws Exception
    {
        // The menu is compared by identity; a frameCounter of 2 or more shows that its loop has
        // run and it takes keys.
        await("menu taking keys", () -> menu() != before && (Integer) field(screen, "frameCounter") >= 2);
        // A short pause, so the first key is not lost on the loop's first pass.
        Thread.sleep(20);
    }

    /** Dismisses the messages showing and waits until the level takes keys. */
    void play() throws Exception
    {
        await("level to take keys", () -> {
            if (world.messaging)
                press(SOFT_RIGHT);
            Thread.sleep(40);
            return playing();
        });
    }

    boolean playing() throws Exception
    {
        // Every condition must hold at once; hero state 0 means the hero is idle.
        return state() == 101 && world.loaded && !world.inMenu && !world.messaging && !world.animating
            && world.tileMap != null && !world.loadingLevel && !(Boolean) field(world, "loading")
            && world.packedCounter(0, 0, false) == 4 && hero.state[10] == 0;
    }

    /** Moves to an item of the menu taking keys and picks it, pressing select until what it does is seen. */
    void menuItem(int index, String what, Callable<Boolean> taken) throws Exception
    {
        await("menu item " + index, () -> {
            if (menuIndex() != index)
                press(menuIndex() < index ? DOWN : UP);
            Thread.sleep(60);
            return menuIndex() == index;
        });
        pressUntil(SELECT, what, taken);
    }

    /** From the main menu taking keys: New game, confirmed when a game is saved; then plays the first level. */
    void newGame() throws Exception
    {
        // completed means there is no saved game, so New game asks for no confirmation.
        if (world.completed)
            menuItem(1, "new game", () -> state() == 101);
        else
        {
            menuItem(1, "new game confirm dialog", () -> screen.loading);
            pressUntil(SOFT_LEFT, "new game", () -> !screen.loading);
        }
        play();
    }

    /**
     * One step of the hero, with a direction key; waits until it stands still again, or until a
     * message's page is typed (messaging is set before its lines are).
     */
    void step(int keyCode) throws Exception
    {
        String from = heroCell();
        press(keyCode);
        // A step that opens a menu or a message page also ends the wait, so it does not time out.
        await("hero step from " + from, () -> !heroCell().equals(from) && playing() || world.inMenu || world.waitingInput);
    }
}
