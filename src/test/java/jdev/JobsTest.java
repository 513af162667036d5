/*
 * Drives the whole MIDlet in a headless emulator through Phone, pressing keys as the phone sends
 * them and waiting on the game's own fields instead of on fixed delays. Private helpers build the
 * common routes: jumping levels with the script keys, opening the pause menu, quitting a level and
 * quitting the program. Screen state 1 is the title, 100 the main menu, 101 a level and 102 the
 * exit screen, as the waits read them. The after-step resets the static script flag and ends the
 * MIDlet so the next test starts from the title.
 */
package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import javax.microedition.lcdui.Image;

import org.microemu.util.MemoryRecordStoreManager;

import unnamed.GameScreen;
import unnamed.Unit;

/** One test a job of ../shared/JOBS.md, through the MIDlet as the phone runs it. */
public class JobsTest
{
    /**
     * Lives as long as the test object, which JUnit makes anew for each test; Phone.start(store)
     * after phone.end() therefore finds the game and settings the earlier run saved.
     */
    private final MemoryRecordStoreManager store = new MemoryRecordStoreManager();
    private Phone phone;

    @Before
    public void start() throws Exception
    {
        phone = Phone.start(store);
    }

    @After
    public void end() throws Exception
    {
        // scriptKeys is static, so it is turned off before ending or it would stay on for the next
        // test.
        CatMID.scriptKeys = false;
        // Ending goes through CatMID.quit, which saves the game into the store.
        phone.end();
    }

    /** With the script keys unlocked, '*' leaves each level for the next one until level. */
    private void skipTo(int level) throws Exception
    {
        // '*' runs its level script only while this flag is on.
        CatMID.scriptKeys = true;
        while (phone.level() != level)
        {
            // Copied into a local so the lambda sees a fixed level; the loop jumps level by level
            // until the target is reached.
            int from = phone.level();
            // Pressed again until the level changes, since a press while the game is busy is not
            // taken.
            phone.pressUntil('*', "level after " + from, () -> phone.level() != from);
            // A new level may open with messages; they are dismissed so the next '*' reaches the
            // level.
            phone.play();
        }
    }

    /** Dismisses the messages that show until the main menu is back, and returns their lines. */
    private List<String> messagesUntilMenu() throws Exception
    {
        List<String> lines = new ArrayList<String>();
        // Each poll keeps a page that waits for input, once even if polled twice, dismisses it
        // with the right soft key and ends at the main menu.
        phone.await("main menu", () -> {
            if (phone.world.messaging)
            {
                String line = String.join(" ", phone.world.messageLines);
                // Only a page waiting for input is fully typed; messaging is set before its lines
                // are.
                if (phone.world.waitingInput && !lines.contains(line))
                    lines.add(line);
                phone.press(Phone.SOFT_RIGHT);
                // Lets the press be taken before the next poll reads the page again.
                Thread.sleep(60);
            }
            return phone.state() == 100;
        });
        return lines;
    }

    /** Opens the pause menu and picks an item, pressing select until what it does is seen. */
    private void pauseMenuItem(int index, String what, Callable<Boolean> taken) throws Exception
    {
        // Kept so awaitMenuAfter can tell when the pause menu's item list has replaced it.
        Object before = phone.menu();
        // The left soft key pauses; world.loaded turning false marks the pause.
        phone.pressUntil(Phone.SOFT_LEFT, "pause menu", () -> !phone.world.loaded);
        phone.awaitMenuAfter(before);
        phone.menuItem(index, what, taken);
    }

    private void quitLevel() throws Exception
    {
        // Pause menu item 4 asks to quit; screen.loading marks the confirm dialog.
        pauseMenuItem(4, "quit confirm dialog", () -> phone.screen.loading);
        Object before = phone.menu();
        // The left soft key confirms, landing on the main menu.
        phone.pressUntil(Phone.SOFT_LEFT, "main menu", () -> phone.state() == 100);
        phone.awaitMenuAfter(before);
    }

    private void quitProgram() throws Exception
    {
        // Main menu item 5 opens the exit screen, where the left soft key ends the program; the
        // screen's finished field tells when its game loop has stopped.
        phone.menuItem(5, "exit screen", () -> phone.state() == 102);
        phone.pressUntil(Phone.SOFT_LEFT, "game loop end", () -> (Boolean) Phone.field(phone.screen, "finished"));
    }

    @Test
    public void startShowsTitleThenMainMenu() throws Exception
    {
        assertEquals(1, phone.state());
        // A key leaves the title for the main menu.
        phone.press('7');
        phone.await("main menu", () -> phone.state() == 100);
    }

    @Test
    public void mainMenuWrapsAndHidesContinueWithoutSavedGame() throws Exception
    {
        phone.toMenu();
        // A fresh store has completed set and Continue hidden: the cursor starts on item 1, Up
        // wraps to 5 and Down from 5 wraps past item 0 back to 1.
        assertTrue(phone.world.completed);
        assertEquals(1, phone.menuIndex());
        phone.press(Phone.UP);
        phone.await("wrap to the last item", () -> phone.menuIndex() == 5);
        phone.press(Phone.DOWN);
        phone.await("wrap past continue", () -> phone.menuIndex() == 1);

        phone.world.sounds[0] = null; // the menu music's clip failed to load
        phone.newGame();
        quitLevel();
        // After a level is played and quit, completed is false, so Continue shows at item 0 and
        // takes the cursor; Up from it wraps to 5.
        assertFalse(phone.world.completed);
        assertEquals(0, phone.menuIndex());
        phone.press(Phone.UP);
        phone.await("wrap to the last item", () -> phone.menuIndex() == 5);
    }

    @Test
    public void newGameEntersFirstLevelWithItsMessages() throws Exception
    {
        phone.toMenu();
        phone.pressUntil(Phone.SELECT, "new game", () -> phone.state() == 101);
        phone.await("entry message", () -> phone.world.waitingInput);
        assertEquals(1, phone.level());
        assertEquals("1,1", phone.heroCell());
        assertTrue(phone.world.messageLines[0].startsWith("Welcome!"));
        phone.play();

        quitLevel();
        // With a game saved, New game asks first; the right soft key cancels back to the main
        // menu, while newGame confirms with the left one.
        phone.menuItem(1, "new game confirm dialog", () -> phone.screen.loading);
        assertTrue(phone.screen.loadingText[0].startsWith("Start a new game?"));
        Object before = phone.menu();
        phone.pressUntil(Phone.SOFT_RIGHT, "main menu again", () -> !phone.screen.loading);
        phone.awaitMenuAfter(before);
        assertEquals(100, phone.state());
        phone.newGame();
        assertEquals(1, phone.level());
    }

    @Test
    public void continueRestoresTheLevelEntryAlsoAfterRestart() throws Exception
    {
        phone.toMenu();
        phone.newGame();
        // One step moves the hero to 1,2, but Continue returns to the level's entry, 1,1.
        phone.step(Phone.DOWN);
        assertEquals("1,2", phone.heroCell());
        quitLevel();
        phone.menuItem(0, "continue", () -> phone.state() == 101);
        phone.play();
        assertEquals(1, phone.level());
        assertEquals("1,1", phone.heroCell());

        quitLevel();
        // Quitting through the exit screen saves; a new Phone on the same store then starts with
        // Continue selected and still restores the entry cell.
        quitProgram();
        phone.end();
        phone = Phone.start(store).toMenu();
        assertEquals(0, phone.menuIndex());
        phone.pressUntil(Phone.SELECT, "continue", () -> phone.state() == 101);
        phone.play();
        assertEquals(1, phone.level());
        assertEquals("1,1", phone.heroCell());
    }

    @Test
    public void heroWalksStopsAtWallsAndKeepsWalkingWhileHeld() throws Exception
    {
        phone.toMenu().newGame();
        // From 1,1 the path goes down to 1,2, right ('6') to 2,2, down ('8') to 2,3 and left ('4')
        // to 1,3; the number keys walk as the joystick does.
        phone.step(Phone.DOWN);
        phone.step('6');
        assertEquals("2,2", phone.heroCell());
        phone.step('8');
        phone.step('4');
        assertEquals("1,3", phone.heroCell());

        // Left from 1,3 meets a wall, so the hero only turns: state[9] becomes 3, the left facing
        // in Hero.KEYS order.
        phone.press(Phone.LEFT);
        phone.await("hero turned to the wall", () -> phone.hero.state[9] == 3);
        // '5' switches look mode on (state[10] 10) and off again, and the hero stays put.
        phone.press('5');
        phone.await("look mode, after the left key", () -> phone.hero.state[10] == 10);
        assertEquals("1,3", phone.heroCell());
        phone.press('5');
        phone.await("look mode off", phone::playing);

        // Holding Down walks tile after tile until the wall stops it at 1,5, idle again.
        phone.hold(Phone.DOWN);
        phone.await("hero walked to the wall", () -> phone.heroCell().equals("1,5") && phone.hero.state[10] == 0);
        phone.release(Phone.DOWN);
    }

    @Test
    public void crateOnThePlatePressesItAndOpensTheGate() throws Exception
    {
        phone.toMenu().newGame();
        // Type 1 is the crate, 2 the plate and 16 the gate, each the first such unit with sprites.
        Unit crate = phone.unit(1), plate = phone.unit(2), gate = phone.unit(16);
        phone.step(Phone.RIGHT);
        phone.play();
        phone.step(Phone.RIGHT);
        phone.step(Phone.DOWN);
        // Here the crate stands at 3,3 and the plate is up (state[10] 9); the next push down moves
        // the crate onto it, pressing it (8) with the crate as master and opening the gate
        // (state[7] 1).
        assertEquals("3,3", crate.state[0] + "," + crate.state[1]);
        assertEquals(9, plate.state[10]);
        phone.step(Phone.DOWN);
        phone.await("plate pressed", () -> plate.state[10] == 8 && plate.master == crate);
        phone.await("gate open", () -> gate.state[7] == 1);
        phone.play();

        // One more push moves the crate off, and the plate goes back to 9 with no master.
        phone.step(Phone.DOWN);
        phone.await("plate released", () -> plate.state[10] == 9 && plate.master == null);
    }

    @Test
    public void guardTurnsAtTheWallsAndCatchesTheHero() throws Exception
    {
        phone.toMenu().newGame();
        Unit guard = phone.unit(4);
        // The guard walks down (facing 0) until the wall turns it up (facing 2).
        phone.await("guard walking down", () -> guard.state[9] == 0 && guard.state[10] == 1);
        phone.await("guard turned up at the wall", () -> guard.state[9] == 2 && guard.state[10] == 1);
        phone.step(Phone.DOWN);
        phone.step(Phone.DOWN);
        for (int i = 0; i < 7; i++)
            phone.step(Phone.RIGHT);
        // Also accepts the main menu in case the caught state (5) has already passed when polled.
        phone.await("hero caught", () -> phone.hero.state[10] == 5 || phone.state() == 100);
        phone.await("main menu", () -> phone.state() == 100);

        phone.awaitMenu();
        phone.newGame();
        skipTo(2);
        Unit charger = phone.unit(5);
        // With the low four bits of the charger's config cleared, four steps down lead to it
        // catching the hero (charger state[10] 6, hero 5).
        charger.config &= ~15;
        for (int i = 0; i < 4; i++)
            phone.step(Phone.DOWN);
        phone.await("charger caught the hero", () -> charger.state[10] == 6 && phone.hero.state[10] == 5 || phone.state() == 100);
        phone.await("main menu", () -> phone.state() == 100);
    }

    @Test
    public void levelScriptsShowPagedMessagesOnceFlaggedPanOpenAndExit() throws Exception
    {
        phone.toMenu();
        phone.pressUntil(Phone.SELECT, "new game", () -> phone.state() == 101);
        phone.await("entry message's first page typed", () -> phone.world.waitingInput);
        // More than two lines make the entry message paged; the right soft key moves firstLine on
        // to 1.
        assertTrue(phone.world.messageLines.length > 2);
        phone.press(Phone.SOFT_RIGHT);
        phone.await("next page", () -> phone.world.firstLine == 1);
        phone.play();

        // Stepping onto 2,1 shows a message once; stepping off and back shows nothing, as its flag
        // is set.
        phone.step(Phone.RIGHT);
        assertTrue(phone.world.messaging);
        assertEquals("The plate opens the gate below.", String.join(" ", phone.world.messageLines));
        phone.play();
        phone.step(Phone.LEFT);
        phone.step(Phone.RIGHT);
        assertFalse(phone.world.messaging);
        // The flag is checked again after a level restart and after quit and Continue.
        pauseMenuItem(1, "restart confirm dialog", () -> phone.screen.loading);
        phone.pressUntil(Phone.SOFT_LEFT, "restart", () -> !phone.screen.loading);
        phone.await("level re-entered", () -> phone.heroCell().equals("1,1"));
        phone.play();
        phone.step(Phone.RIGHT);
        assertFalse("flag kept on re-entry", phone.world.messaging);
        quitLevel();
        phone.menuItem(0, "continue", () -> phone.state() == 101);
        phone.play();
        phone.step(Phone.RIGHT);
        assertFalse("flag kept in the saved game", phone.world.messaging);

        phone.step(Phone.RIGHT);
        phone.step(Phone.DOWN);
        phone.step(Phone.DOWN);
        // Here the gate is pickups element 0; opening it pans the camera to its tile, 4,6.
        phone.await("gate open", () -> ((Unit) phone.world.pickups.elementAt(0)).state[7] == 1);
        assertEquals("camera pan to the gate", "4,6", phone.world.panTile[0] + "," + phone.world.panTile[1]);
        phone.play();
        // Right and three steps down reach 4,6; one more Down leaves through the gate for level 2,
        // entered at 1,1.
        phone.step(Phone.RIGHT);
        for (int i = 0; i < 3; i++)
            phone.step(Phone.DOWN);
        assertEquals("4,6", phone.heroCell());
        phone.press(Phone.DOWN);
        phone.await("next level", () -> phone.level() == 2);
        assertEquals("1,1", phone.heroCell());
    }

    @Test
    public void plateOpensTheWallInTheTimedLevel() throws Exception
    {
        phone.toMenu().newGame();
        skipTo(21);
        phone.step(Phone.RIGHT);
        phone.step(Phone.RIGHT);
        phone.step(Phone.RIGHT);
        // The low four bits of tile [3][3] turn to 1 once the plate opens the wall.
        phone.await("wall opened", () -> (phone.world.tileMap[3][3] & 15) == 1);
        phone.play();
        phone.step(Phone.DOWN);
        phone.step(Phone.LEFT);
        phone.step(Phone.DOWN);
        phone.press(Phone.DOWN);
        // This way out of level 21 leads to level 26.
        phone.await("next level", () -> phone.level() == 26);
    }

    @Test
    public void darkLevelShowsTheSpotlightUntilTheSwitch() throws Exception
    {
        phone.toMenu().newGame();
        skipTo(2);
        // Level 2 starts dark in phase 1, so 72 pixels right of the hero is drawn opaque black.
        assertTrue(phone.world.dark);
        assertEquals(1, phone.world.phase);
        assertEquals("dark beside the hero", 0xff000000, pixelBesideTheHero(72));
        // Held Right walks to 8,1, where the switch lights the level, sets phase 2 and the
        // switch's state[7] to 1.
        phone.hold(Phone.RIGHT);
        phone.await("switch", () -> !phone.world.dark && phone.world.phase == 2);
        phone.release(Phone.RIGHT);
        assertEquals("8,1", phone.heroCell());
        assertEquals(1, ((Unit) phone.world.switches.elementAt(0)).state[7]);
        assertTrue("lit beside the hero", pixelBesideTheHero(-72) != 0xff000000);
    }

    /** The level drawn with the game paused, dx pixels right of the hero. */
    private int pixelBesideTheHero(int dx) throws Exception
    {
        Object before = phone.menu();
        phone.pressUntil(Phone.SOFT_LEFT, "pause menu", () -> !phone.world.loaded);
        phone.awaitMenuAfter(before);
        // The game's own render draws the level into an offscreen image of the screen's size.
        Image image = Image.createImage(GameScreen.screenWidth, GameScreen.screenHeight);
        phone.world.render(image.getGraphics());
        int[] rgb = new int[1];
        // The hero's screen pixel is its position plus the camera offset in cameraState[6] and
        // [7], then dx pixels across.
        image.getRGB(rgb, 0, 1, phone.hero.pos[0] + phone.world.cameraState[6] + dx,
            phone.hero.pos[1] + phone.world.cameraState[7], 1, 1);
        // Returns only once the level takes keys again, so later steps are not dropped.
        phone.pressUntil(Phone.SOFT_RIGHT, "resumed", () -> phone.world.loaded);
        phone.await("resumed", phone::playing);
        return rgb[0];
    }

    @Test
    public void lookModeFreesScrollsAndRecentresTheCamera() throws Exception
    {
        phone.toMenu().newGame();
        // Kept to check that leaving look mode brings the camera back to the same x.
        short x = phone.world.cameraState[6];
        phone.press('5');
        // Look mode sets pendingTarget[2] to 1 and the hero's state[10] to 10; pendingTarget[0]
        // holds the x it scrolls from.
        phone.await("look mode", () -> phone.world.pendingTarget[2] == 1 && phone.hero.state[10] == 10);
        short lookX = phone.world.pendingTarget[0];
        phone.press(Phone.RIGHT);
        // Right scrolls the view by at least 4 pixels while the hero stays at 1,1.
        phone.await("scroll right", () -> phone.world.pendingTarget[0] >= lookX + 4);
        assertEquals("1,1", phone.heroCell());
        phone.press('5');
        // Leaving sets pendingTarget[2] to -1 and the camera's x returns to its earlier value.
        phone.await("back on the hero", () -> phone.world.pendingTarget[2] == -1 && phone.hero.state[10] == 0);
        assertEquals(x, phone.world.cameraState[6]);
    }

    @Test
    public void timedLevelCountsDownAndEndsAtZero() throws Exception
    {
        phone.toMenu().newGame();
        skipTo(21);
        short start = phone.world.timeLeft;
        // The clock starts at no more than 4500 and must fall by more than 10 to show it runs.
        assertTrue(start <= 4500);
        phone.await("clock running", () -> phone.world.timeLeft < start - 10);
        phone.pressUntil(Phone.SOFT_LEFT, "pause menu", () -> !phone.world.loaded);
        // Set while paused, so after resuming the clock soon reaches zero and the hero dies.
        phone.world.timeLeft = 5;
        phone.pressUntil(Phone.SOFT_RIGHT, "resumed", () -> phone.world.loaded);
        phone.await("hero dead", () -> phone.hero.state[10] == 5 || phone.state() == 100);
        phone.await("main menu", () -> phone.state() == 100);
    }

    @Test
    public void leavingLevel26ForLevel0EndsTheGame() throws Exception
    {
        phone.toMenu().newGame();
        skipTo(26);
        // Five steps right and one down from level 26's entry, then Down leaves toward level 0,
        // which ends the game with three messages and goes back to the main menu.
        for (int i = 0; i < 5; i++)
            phone.step(Phone.RIGHT);
        phone.step(Phone.DOWN);
        phone.press(Phone.DOWN);
        List<String> lines = messagesUntilMenu();
        assertEquals("[Well done, you found the way out!, You solved 0% of the game., Thanks for playing.]",
            lines.toString());
    }

    @Test
    public void pauseMenuResumesRestartsAndQuits() throws Exception
    {
        phone.toMenu().newGame();
        // Pause menu item 0 resumes the level.
        pauseMenuItem(0, "resumed", () -> phone.world.loaded);
        phone.await("resumed", phone::playing);

        phone.step(Phone.DOWN);
        // Item 1 asks to restart; the left soft key confirms and puts the hero back at 1,1.
        pauseMenuItem(1, "restart confirm dialog", () -> phone.screen.loading);
        assertEquals("Restart this level?", phone.screen.loadingText[0]);
        phone.pressUntil(Phone.SOFT_LEFT, "restart", () -> !phone.screen.loading);
        phone.await("level restarted", () -> phone.heroCell().equals("1,1"));
        phone.play();

        quitLevel();
        // Quitting a level leaves inMenu set.
        assertTrue(phone.world.inMenu);
    }

    @Test
    public void soundTogglesFromBothMenusAndIsKept() throws Exception
    {
        phone.toMenu();
        // Sound is on while no setting is saved.
        assertTrue(phone.world.soundOn);
        Object before = phone.menu();
        // Item 2 toggles sound in both menus; after a toggle the pause menu stays open with the
        // cursor on item 0.
        phone.menuItem(2, "sound off", () -> !phone.world.soundOn);
        phone.awaitMenuAfter(before);
        phone.newGame();
        pauseMenuItem(2, "sound on", () -> phone.world.soundOn);
        phone.await("pause menu again", () -> !phone.world.loaded && phone.menuIndex() == 0);
        before = phone.menu();
        phone.menuItem(2, "sound off", () -> !phone.world.soundOn);
        phone.awaitMenuAfter(before);
        // Sound ends off; quitting through the exit screen saves it, and a new start on the same
        // store reads it back.
        phone.pressUntil(Phone.SOFT_RIGHT, "resumed", () -> phone.world.loaded);
        phone.await("resumed", phone::playing);

        quitLevel();
        quitProgram();
        phone.end();
        phone = Phone.start(store);
        assertFalse(phone.world.soundOn);
    }

    /** Opens a main menu item's text page, scrolls it one line and goes back. */
    private void scrollPage(int item) throws Exception
    {
        phone.toMenu();
        // A text page's screen state equals the main menu item opening it: 3 for help, 4 for
        // about.
        phone.menuItem(item, "text page", () -> phone.state() == item);
        // menuCount above zero shows the page has lines to scroll; Down moves menuIndex to 1 and
        // the right soft key goes back.
        assertTrue((Integer) Phone.field(phone.screen, "menuCount") > 0);
        phone.press(Phone.DOWN);
        phone.await("scrolled", () -> phone.menuIndex() == 1);
        phone.press(Phone.SOFT_RIGHT);
        phone.await("main menu", () -> phone.state() == 100);
    }

    @Test
    public void helpIsAScrollablePage() throws Exception
    {
        scrollPage(3);
        assertTrue(((String[]) Phone.field(phone.screen, "pageLines"))[0].startsWith("#"));
    }

    @Test
    public void aboutIsAScrollablePageWithTheVersion() throws Exception
    {
        scrollPage(4);
        List<String> lines = java.util.Arrays.asList(phone.screen.menuLines);
        assertTrue(lines.toString(), lines.contains("Version 1.0.0"));
    }

    @Test
    public void exitScreenGoesBackOrQuits() throws Exception
    {
        phone.toMenu();
        Object before = phone.menu();
        phone.menuItem(5, "exit screen", () -> phone.state() == 102);
        // On the exit screen the right soft key returns to the main menu.
        phone.pressUntil(Phone.SOFT_RIGHT, "main menu", () -> phone.state() == 100);
        phone.awaitMenuAfter(before);
        quitProgram();
        // Quitting saves into the MonstHous record store, so it holds records afterwards.
        assertTrue(store.openRecordStore("MonstHous", false).getNumRecords() > 0);
    }

    @Test
    public void starAndPoundScriptsRunOnlyWhenAllowed() throws Exception
    {
        // With scriptKeys off, '*' and '#' do nothing: the level stays 1, no message shows, and
        // '5' still reaches look mode.
        assertFalse(CatMID.c());
        phone.toMenu().newGame();
        phone.press('*');
        phone.press('#');
        phone.press('5');
        phone.await("look mode, after '*' and '#'", () -> phone.hero.state[10] == 10);
        assertEquals(1, phone.level());
        assertFalse(phone.world.messaging);
        phone.press('5');
        phone.await("look mode off", phone::playing);

        // Unlocked, '#' shows the level's hint and '*' moves on to level 2.
        CatMID.scriptKeys = true;
        phone.press('#');
        phone.await("hint message", () -> phone.world.waitingInput);
        assertEquals("Push the crate down twice.", String.join(" ", phone.world.messageLines));
        phone.play();
        phone.press('*');
        phone.await("next level", () -> phone.level() == 2);
    }

    @Test
    public void missingLevelShowsItsMessageInsteadOfStarting() throws Exception
    {
        phone.toMenu().newGame();
        skipTo(26);
        // Left, down and Down from level 26's entry lead toward level 30; its missing-level
        // message shows and the game returns to the main menu instead.
        phone.step(Phone.LEFT);
        phone.step(Phone.DOWN);
        phone.press(Phone.DOWN);
        assertEquals("[Level 30 is missing.]", messagesUntilMenu().toString());
    }
}
