/*
 * Plays the game end to end in the headless emulator through Phone. Each test starts the MIDlet
 * afresh, presses keys, and waits on polled conditions such as the game's state number, its play
 * sub-state, screen pixels or fields read by reflection. The state numbers follow from how the
 * tests navigate: 0 while loading, 11 intro, 12 language picker, 1 main menu, 20 level menu, 2
 * play, 3 help, 25 high scores, 26 name entry, 51 credits and 52 hazards. Saved settings and
 * scores are checked by parsing the Cfg and HiS records. All helpers share the phone field, and
 * steer and finishRound release any key they hold before they return.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** One test a job of the game, each on a new start of Init in the headless emulator. */
public class JobsTest {
    /**
     * The running game of the current test; a restart replaces it with the new instance.
     */
    private Phone phone;

    @After
    public void endTheGame() throws Exception {
        // Ends the MIDlet after every test, failed ones too, so the next start begins from a fresh
        // Init.
        Phone.stopRunning();
    }

    @Test
    public void splashFillsTheLoadingBarAndMovesOnByItself() throws Exception {
        phone = Phone.start();
        // Polls the canvas field until the bar reads 100, allowing up to 15 seconds for loading.
        phone.waitUntil("loading done", 15000, () -> phone.num("GameCanvas", "loadProgress") == 100);
        assertEquals(0, phone.state());
        assertNotNull("loadAssets ran", phone.get("LiftyShiftyGame", "gradientX"));
        // With no key pressed, the splash must hand over to the intro (11) within 3 seconds.
        phone.waitState(11, 3000);
    }

    @Test
    public void rightSoftKeyOnTheSplashQuits() throws Exception {
        phone = Phone.start();
        // Waits only for initialization, not the full bar, so the key reaches the splash while it
        // still shows.
        phone.waitUntil("loading done", 15000, () -> phone.num("GameCanvas", "initialized") == 1);
        phone.press(Phone.SOFT_RIGHT);
        // The state stays 0, because the game quits from the splash without moving on.
        phone.waitUntil("the game ends", 5000, () -> !phone.alive());
        assertEquals(0, phone.state());
    }

    @Test
    public void introShowsTheThreeImagesInTurn() throws Exception {
        phone = Phone.start();
        phone.waitState(11, 15000);
        Set<Integer> shown = new HashSet<Integer>();
        // Samples one screen point every 50 ms for as long as the intro runs; the set keeps each
        // colour once.
        while (phone.state() == 11) {
            shown.add(phone.pixel(120, 160));
            Thread.sleep(50);
        }
        for (int i = 0; i < 3; i++) {
            // Takes each intro image's top-left colour, which the sampled point is expected to
            // match, as it would for an image of one plain colour.
            int colour = ImageIO.read(getClass().getResource("/bi" + i + ".png")).getRGB(0, 0) & 0xFFFFFF;
            assertTrue("bi" + i + " shown", shown.contains(colour));
        }
        // The language picker (12) follows the three images.
        assertEquals(12, phone.state());
    }

    @Test
    public void languagePickerSwitchesTheTextsAndSavesTheChoice() throws Exception {
        phone = Phone.start();
        phone.waitState(12, 20000);
        // Down then fire picks the second language.
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.waitState(1, 5000);
        assertEquals("Hilfe", phone.text("mhe"));
        // After the leading byte, the first int of Cfg is the language index, here 1.
        assertEquals(1, cfg().readInt());
        // The menu entry now carries the German caption.
        phone.open("Sprache");
        phone.waitState(12, 5000);
        // Up moves back to the first language, which brings back the English texts.
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        phone.waitState(1, 5000);
        assertEquals("Help", phone.text("mhe"));
    }

    @Test
    public void mainMenuShowsTheTitleAndWrapsOverItsVisibleEntries() throws Exception {
        phone = Phone.start().toMenu();
        int background = ImageIO.read(getClass().getResource("/m.png")).getRGB(0, 0) & 0xFFFFFF;
        int title = ImageIO.read(getClass().getResource("/m_title.png")).getRGB(0, 0) & 0xFFFFFF;
        // Waits until the title's y offset reaches 0, then checks the title's colour near the top
        // and the background's colour at the left edge.
        phone.waitUntil("the title has dropped in", 3000, () -> phone.num("LiftyShiftyGame", "titleY") == 0);
        phone.waitUntil("title and background drawn", 3000,
                () -> phone.pixel(120, 20) == title && phone.pixel(1, 45) == background);
        List<String> captions = new ArrayList<String>();
        captions.add(phone.caption());
        // Takes nine moves down after the first caption; with nine visible entries, the tenth
        // caption read wraps back to Start.
        for (int i = 0; i < 9; i++) {
            phone.move(Phone.DOWN);
            captions.add(phone.caption());
        }
        // resume stays hidden before a game
        assertEquals(Arrays.asList("Start", "Help", "High scores", "Hazards", "Sound on", "Vibration on", "Language",
                "Credits", "Quit", "Start"), captions);
        // Up from Start wraps the other way, to the last entry.
        phone.move(Phone.UP);
        assertEquals("Quit", phone.caption());
        phone.move(Phone.DOWN);
        phone.open("Help");
        phone.waitState(3, 3000);
    }

    @Test
    public void levelMenuStartsTheChosenDifficulty() throws Exception {
        phone = Phone.start().toMenu();
        phone.open("Start");
        phone.waitState(20, 3000);
        // The first entry of the level menu is Easy.
        phone.waitUntil("the first level shown", 3000, () -> "Easy".equals(phone.caption()));
        // Back returns to the main menu (1) without starting a level.
        phone.open("Back");
        phone.waitState(1, 3000);
        phone.open("Start");
        phone.waitState(20, 3000);
        phone.open("Expert");
        // Expert loads within 10 s and sets roundNumber 4 and maxLevel 5.
        phone.waitState(2, 10000);
        assertEquals(4, phone.num("LiftyShiftyGame", "roundNumber"));
        assertEquals(5, phone.num("LiftyShiftyGame", "maxLevel"));
    }

    @Test
    public void waitScreenShowsTheSpinnerWithTheLoadingText() throws Exception {
        phone = Phone.start().toMenu();
        phone.open("Start");
        phone.waitState(20, 3000);
        // Fire stays held until the wait screen flag is set, and is released only after that.
        phone.keyDown(Phone.FIRE);
        phone.waitUntil("the wait screen starts", 3000, () -> phone.num("GameCanvas", "waitScreen") == 1);
        phone.keyUp(Phone.FIRE);
        // Once the wait screen is painted, its corner pixel turns to the screen's fill colour.
        phone.waitUntil("the wait screen is painted", 3000, () -> phone.pixel(0, 0) == 0x57A875);
        Object renderer = phone.get("GameCanvas", "renderer");
        assertEquals("Loading...", phone.get(renderer, "loadingText"));
        assertNotNull("spinner", phone.get(renderer, "spinnerImage"));
        phone.waitState(2, 10000);
        // After play begins, the renderer's thread field is cleared, which shows the spinner has
        // stopped.
        phone.waitUntil("the spinner thread ends", 3000, () -> phone.get(renderer, "thread") == null);
    }

    @Test
    public void trampolineBouncesTheBouncerAndHitsScoreAndRaiseThePowerLevel() throws Exception {
        phone = Phone.start().toMenu();
        startLevel("Easy");
        // Play sub-state 1 marks a bouncer thrown in.
        phone.waitUntil("a bouncer walks in and is thrown", 10000, () -> phone.play() == 1);
        // The counters are array elements because the lambda can capture only effectively final
        // locals; seen[0] counts bounces and seen[1] rising point numbers.
        int[] seen = new int[2];
        steer(60000, false, () -> {
            // Waits out animStep 1 so that each bounce is counted once, not on every poll.
            if (phone.num("LiftyShiftyGame", "animStep") == 1) {
                seen[0]++;
                while (phone.num("LiftyShiftyGame", "animStep") == 1) {
                    Thread.sleep(5);
                }
            }
            // a hit shows its points as a rising number
            for (Object cell : (Object[]) phone.get("LiftyShiftyGame", "bloodFx")) {
                if ((Integer) phone.get(cell, "kind") == 2 && (Integer) phone.get(cell, "points") > 0) {
                    seen[1]++;
                }
            }
            // Finishes once at least one bounce and one points number have been seen and the power
            // level has risen above 0.
            return seen[0] > 0 && seen[1] > 0 && phone.num("LiftyShiftyGame", "powerLevel") > 0;
        });
        assertTrue(phone.num("LiftyShiftyGame", "score") > 0);
        // Blood drops must reach kind 3 within 5 s.
        phone.waitUntil("drops fall to puddles", 5000, () -> {
            for (Object drop : (Object[]) phone.get("LiftyShiftyGame", "bloodDrops")) {
                if ((Integer) phone.get(drop, "kind") == 3) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void hazardsSkipAnAreaOfNoWidthAndARetriedStoveKeepsItsHeight() throws Throwable {
        phone = Phone.start().toMenu();
        startLevel("Easy");
        // Pauses into the menu first; the fields below are changed while the game sits there.
        phone.press(Phone.SOFT_RIGHT);
        phone.waitState(1, 5000);
        // every platform area of no width, as a covered one becomes; one sprite over the whole scene
        Arrays.fill((int[]) phone.get("LiftyShiftyGame", "platW"), 0);
        // A sprite of type 99 at -10000 with a size of 100000 covers any spot a hazard could take,
        // so every placement overlaps it.
        Object all = phone.type("Sprite").getConstructor(int.class).newInstance(99);
        phone.type("Sprite").getField("x").set(all, -10000);
        phone.type("Sprite").getField("y").set(all, -10000);
        phone.type("Sprite").getField("width").set(all, 100000);
        phone.type("Sprite").getField("height").set(all, 100000);
        Vector<Object> sprites = (Vector<Object>) phone.get("LiftyShiftyGame", "sprites");
        sprites.removeAllElements();
        sprites.addElement(all);
        phone.set("LiftyShiftyGame", "unlockedTier", 7);
        // The height a stove (type 10) is expected to have: the height of item image 10 plus flame
        // image 2, less 2.
        int stove = ((Image[]) phone.get("LiftyShiftyGame", "itemImages"))[10].getHeight()
                + ((Image[]) phone.get("LiftyShiftyGame", "flameImages"))[2].getHeight() - 2;
        // a method handle, as reflection would build an accessor that the emulator's class loader refuses
        Method method = phone.type("LiftyShiftyGame").getDeclaredMethod("placeHazards", int.class);
        // Calling setAccessible before unreflect lets the handle call the method even though this
        // class has no access to it.
        method.setAccessible(true);
        MethodHandle placeHazards = MethodHandles.lookup().unreflect(method);
        int stoves = 0;
        // Forty runs make it likely that a stove is chosen at least once, so the height check is
        // reached.
        for (int i = 0; i < 40; i++) {
            // Every area has no width and the one sprite overlaps everything, so there is no room
            // for any hazard.
            placeHazards.invoke(2);
            // The vector must still hold only the covering sprite.
            assertEquals("nothing placed", 1, sprites.size());
            for (Object prop : (Object[]) phone.get("LiftyShiftyGame", "props")) {
                if ((Integer) phone.get(prop, "type") == 10) {
                    assertEquals("stove after five attempts", stove, phone.get(prop, "height"));
                    stoves++;
                }
            }
        }
        // At least one stove must have appeared, which shows the height check actually ran.
        assertTrue(stoves > 0);
    }

    @Test
    public void fireLowersTheHeightLevelOnTheHardestDifficulty() throws Exception {
        phone = Phone.start().toMenu();
        startLevel("Expert");
        phone.waitUntil("a bouncer is thrown", 10000, () -> phone.play() == 1);
        // Expert starts at height level 2.
        assertEquals(2, phone.num("LiftyShiftyGame", "level"));
        // Fire is held through a bounce (animStep above 0), and the level drops to 1.
        phone.keyDown(Phone.FIRE);
        steer(30000, false, () -> phone.num("LiftyShiftyGame", "animStep") > 0);
        phone.keyUp(Phone.FIRE);
        assertEquals(1, phone.num("LiftyShiftyGame", "level"));
    }

    @Test
    public void aRoundIsThreeBouncersThenTheResult() throws Exception {
        phone = Phone.start().toMenu();
        startLevel("Easy");
        // Keeps the lineup from the start of the round; its second entry names the next bouncer.
        Object[] lineup = {phone.get("LiftyShiftyGame", "lineup")};
        // Steers away until play sub-state 3, where fire brings the next bouncer; round then reads
        // 1.
        steer(30000, true, () -> phone.play() == 3);
        assertEquals(1, phone.num("LiftyShiftyGame", "round"));
        // Fire brings in the next bouncer.
        phone.press(Phone.FIRE);
        phone.waitUntil("the next one comes in", 3000, () -> phone.play() <= 2);
        // The character now in play is lineup[1].
        assertEquals(((int[]) lineup[0])[1], phone.num("LiftyShiftyGame", "character"));
        steer(30000, true, () -> phone.num("LiftyShiftyGame", "round") == 2);
        // After the second bouncer, the third comes in without any key press.
        phone.waitUntil("the third bouncer comes in by itself", 30000, () -> phone.play() == 1);
        // Sub-state 7 is the round's result, and the end tune must play there.
        steer(60000, true, () -> phone.play() == 7);
        Object music = phone.get("GameCanvas", "music");
        phone.waitUntil("the end tune", 3000,
                () -> phone.get(music, "currentIndex").equals(phone.get("LiftyShiftyGame", "endMusicId")));
        // A score of 5 ranks nowhere in the seeded table, whose lowest entry is 20000, so the
        // result leads straight to the score list (25).
        phone.set("LiftyShiftyGame", "score", 5);
        phone.waitState(25, 10000);
    }

    @Test
    public void rightSoftKeyPausesAndResumeContinuesTheSameLevel() throws Exception {
        phone = Phone.start().toMenu();
        startLevel("Easy");
        // Kept so identity can show that resuming does not rebuild the level.
        Object scene = phone.get("LiftyShiftyGame", "sceneImage");
        phone.press(Phone.SOFT_RIGHT);
        phone.waitState(1, 5000);
        // Once a game has started, the menu shows Resume first.
        phone.waitUntil("the resume entry", 3000, () -> "Resume".equals(phone.caption()));
        phone.press(Phone.FIRE);
        phone.waitState(2, 5000);
        assertTrue("same level", scene == phone.get("LiftyShiftyGame", "sceneImage"));
        // the screen hidden in play goes to the menu too
        Display display = Display.getDisplay(phone.midlet);
        display.setCurrent(new Form("call"));
        phone.waitState(1, 5000);
        // the host pausing and resuming the MIDlet, which shows the game again
        MIDletBridge.getMIDletAccess(phone.midlet).pauseApp();
        Object screen = phone.get("Init", "gameScreen");
        // pauseApp marks the game screen paused; startApp clears that flag, makes the screen
        // active and shows it again.
        assertTrue((Boolean) phone.get(screen, "paused"));
        MIDletBridge.getMIDletAccess(phone.midlet).startApp();
        assertFalse((Boolean) phone.get(screen, "paused"));
        assertTrue((Boolean) phone.get(screen, "active"));
        phone.waitUntil("the game screen shown again", 3000, () -> screen == display.getCurrent());
        // Resuming from the menu once more keeps the same scene.
        phone.open("Resume");
        phone.waitState(2, 5000);
        assertTrue("same level", scene == phone.get("LiftyShiftyGame", "sceneImage"));
    }

    @Test
    public void digitCodeUnlocksTheNextHazardTierAcrossRestarts() throws Exception {
        phone = Phone.start().toMenu();
        startLevel("Easy");
        // The game's record of recent keys; the newest sits at index 5, so each press is awaited
        // there before the next one is sent.
        byte[] keys = (byte[]) phone.get("LiftyShiftyGame", "keyHistory");
        for (int key : new int[] {'4', '3', '0', '6', '2', '6'}) {
            phone.press(key);
            // The byte at index 5 is compared with the char code, which fits in a byte for digits.
            phone.waitUntil("the game took " + (char) key, 3000, () -> keys[5] == key);
        }
        // Plays the round out without setting a score.
        finishRound();
        phone.waitUntil("the unlock screen", 5000, () -> phone.play() == 0);
        // Cfg after the leading byte holds the language int, the sound and vibration bytes, a UTF
        // string, then the unlocked tier; polling on the unlock screen shows the tier is written
        // before any key is pressed.
        phone.waitUntil("stored at once", 5000, () -> {
            DataInputStream cfg = cfg();
            cfg.readInt();
            cfg.skipBytes(2);
            cfg.readUTF();
            return cfg.readInt() == 1;
        });
        assertEquals(1, phone.num("LiftyShiftyGame", "unlockedTier"));
        phone.press(Phone.FIRE);
        phone.waitState(1, 5000);
        // After a restart the tier is still 1.
        phone = phone.restart();
        phone.waitState(1, 20000);
        assertEquals(1, phone.num("LiftyShiftyGame", "unlockedTier"));
        phone.open("Hazards");
        phone.waitState(52, 5000);
        Object[] items = (Object[]) phone.get("LiftyShiftyGame", "menuItems");
        // With tier 1 the eighth entry shows type 7, while the ninth keeps type 18, the locked
        // form.
        assertEquals(7, phone.get(items[7], "type"));
        assertEquals(18, phone.get(items[8], "type"));
    }

    @Test
    public void roundScoreOfTheThresholdUnlocksThenARankingScoreGoesToNameEntry() throws Exception {
        phone = Phone.start().toMenu();
        startLevel("Easy");
        // Sets 100000 before the last bouncer; this reaches the unlock threshold, while 50000 in
        // the next test does not.
        finishRound(100000);
        phone.waitUntil("the unlock screen and the next tier", 5000,
                () -> phone.play() == 0 && phone.num("LiftyShiftyGame", "unlockedTier") == 1);
        phone.press(Phone.FIRE);
        // Past the unlock screen the score ranks, so name entry (26) opens.
        phone.waitState(26, 5000);
        // five letters from "LUMPY": up, right, down, left, then fire submits
        char[] name = (char[]) phone.get("GameCanvas", "nameChars");
        phone.press(Phone.UP);
        // Up moves the letter in slot 0 from L to M.
        phone.waitUntil("the next letter", 3000, () -> name[0] == 'M');
        phone.press(Phone.RIGHT);
        phone.waitUntil("the second slot", 3000, () -> phone.num("GameCanvas", "namePos") == 1);
        phone.press(Phone.DOWN);
        // Down in slot 1 moves U back to T.
        phone.waitUntil("the letter before", 3000, () -> name[1] == 'T');
        // Left returns to slot 0, and fire then submits the whole name.
        phone.press(Phone.LEFT);
        phone.waitUntil("the first slot", 3000, () -> phone.num("GameCanvas", "namePos") == 0);
        phone.press(Phone.FIRE);
        phone.waitState(25, 5000);
        assertEquals("MTMPY", phone.get("GameCanvas", "playerName"));
        // The table holds ten entries: the seeded ones from 200000 down in steps of 20000, with
        // the new 100000 placed below the seeded 100000 of equal score.
        DataInputStream his = new DataInputStream(new ByteArrayInputStream(Phone.record("HiS")));
        assertEquals(10, his.readByte());
        assertEquals(200000, his.readInt());
        assertEquals("Lifty", his.readUTF());
        assertEquals(180000, his.readInt());
        his.readUTF();
        assertEquals(160000, his.readInt());
        his.readUTF();
        assertEquals(140000, his.readInt());
        his.readUTF();
        assertEquals(120000, his.readInt());
        his.readUTF();
        assertEquals(100000, his.readInt());
        his.readUTF();
        assertEquals(100000, his.readInt());
        assertEquals("MTMPY", his.readUTF());
        // 6 is the zero-based position of the new entry, the seventh in the list.
        assertEquals(6, phone.num("GameCanvas", "selectedScore"));
        phone.press(Phone.FIRE);
        phone.waitState(1, 5000);
    }

    @Test
    public void leftSoftKeyCancelsNameEntryAndAScoreThatDoesNotRankGoesStraightToTheList() throws Exception {
        phone = Phone.start().toMenu();
        startLevel("Easy");
        // 50000 ranks but is below the unlock threshold, so name entry opens with no unlock.
        finishRound(50000);
        phone.waitState(26, 10000);
        assertEquals("below the threshold", 0, phone.num("LiftyShiftyGame", "unlockedTier"));
        // The left soft key leaves name entry without adding the score, so the last entry is still
        // the seeded 20000.
        phone.press(Phone.SOFT_LEFT);
        phone.waitState(1, 5000);
        assertEquals("nothing added", 20000, lastScore());
        startLevel("Easy");
        // 19999 is below the last entry of 20000, so no name is asked for and the list opens
        // directly.
        finishRound(19999);
        phone.waitState(25, 10000);
        assertEquals(20000, lastScore());
    }

    @Test
    public void highScoresAreSeededOnFirstRunAndScroll() throws Exception {
        phone = Phone.start().toMenu();
        phone.open("High scores");
        phone.waitState(25, 5000);
        StringBuffer[] lines = (StringBuffer[]) phone.get("GameCanvas", "scoreLines");
        assertEquals(10, lines.length);
        // Each line is the name followed by the score padded to six characters, as Lumpy 20000
        // shows.
        assertEquals("Lifty200000", lines[0].toString());
        assertEquals("Lumpy 20000", lines[9].toString());
        int top = phone.num("GameCanvas", "scrollY");
        // The list scrolls by itself; scrollY must fall by more than 5 within 3 s.
        phone.waitUntil("the list scrolls", 3000, () -> phone.num("GameCanvas", "scrollY") < top - 5);
        phone.press(Phone.FIRE);
        phone.waitState(1, 5000);
    }

    @Test
    public void helpLaysOutItsMarkupAndScrollsByLineAndPage() throws Exception {
        phone = Phone.start().toMenu();
        phone.open("Help");
        phone.waitState(3, 5000);
        Object panel = phone.get("GameCanvas", "textPanel");
        // Layout can finish after the state changes, so the test waits for the line count.
        phone.waitUntil("laid out", 3000, () -> (Integer) phone.get(panel, "lineCount") > 0);
        int visible = (Integer) phone.get(panel, "visibleLines");
        int last = (Integer) phone.get(panel, "lineCount") - visible;
        // More than one line must lie beyond the visible ones, so that line and page scrolling
        // both move.
        assertTrue("longer than the screen", last > 1);
        for (Object line : (java.util.Vector<?>) phone.get(panel, "lines")) {
            // No line may still contain the % markup.
            assertFalse("markup removed", ((String) phone.get(line, "text")).contains("%"));
        }
        scrollLinesAndPages(panel);
        phone.press(Phone.FIRE);
        phone.waitState(1, 5000);
    }

    @Test
    public void hazardsCatalogueShowsLockedHazardsAsAQuestionMarkAndScrolls() throws Exception {
        phone = Phone.start().toMenu();
        phone.open("Hazards");
        phone.waitState(52, 5000);
        Object[] items = (Object[]) phone.get("LiftyShiftyGame", "menuItems");
        for (int i = 0; i < 14; i++) {
            // At tier 0 the first seven entries show types 0 to 6, and the seven after them show
            // type 18, the question mark.
            assertEquals(i < 7 ? i : 18, phone.get(items[i], "type"));
        }
        int rows = phone.num("LiftyShiftyGame", "menuRows");
        assertTrue("scrolls", rows < 14);
        phone.press(Phone.DOWN);
        // Down moves the cursor one row.
        phone.waitUntil("a row down", 3000, () -> phone.num("LiftyShiftyGame", "menuCursor") == 1);
        phone.press(Phone.RIGHT);
        // Right pages down by the row count, capped at 14 - rows; with 5 rows the cursor goes to
        // min(6, 9) = 6.
        phone.waitUntil("a page down", 3000,
                () -> phone.num("LiftyShiftyGame", "menuCursor") == Math.min(1 + rows, 14 - rows));
        phone.press(Phone.LEFT);
        // Left pages back up and stops at 0.
        phone.waitUntil("a page up", 3000, () -> phone.num("LiftyShiftyGame", "menuCursor") == 0);
        phone.press(Phone.FIRE);
        phone.waitState(1, 5000);
        // Leaving the catalogue frees its item array.
        assertNull(phone.get("LiftyShiftyGame", "menuItems"));
    }

    @Test
    public void creditsShowTheirTextAndScroll() throws Exception {
        phone = Phone.start().toMenu();
        phone.open("Credits");
        phone.waitState(51, 5000);
        Object panel = phone.get("GameCanvas", "textPanel");
        phone.waitUntil("laid out", 3000, () -> (Integer) phone.get(panel, "lineCount") > 0);
        // The first laid-out line is the heading Credits.
        assertEquals("Credits", phone.get(((java.util.Vector<?>) phone.get(panel, "lines")).get(0), "text"));
        scrollLinesAndPages(panel);
        // The right soft key also leaves the credits.
        phone.press(Phone.SOFT_RIGHT);
        phone.waitState(1, 5000);
    }

    @Test
    public void soundToggleMutesAndPlaysTheThemeAndIsSaved() throws Exception {
        phone = Phone.start().toMenu();
        Object music = phone.get("GameCanvas", "music");
        // Index of the theme tune, which is compared with the player's currentIndex.
        int theme = phone.num("GameCanvas", "mTheme");
        phone.waitUntil("the theme plays", 3000, () -> (Integer) phone.get(music, "currentIndex") == theme);
        phone.open("Sound on");
        phone.waitUntil("the toggled caption", 3000, () -> "Sound off".equals(phone.caption()));
        // With sound off nothing plays, which the index -1 shows.
        assertEquals(-1, phone.get(music, "currentIndex"));
        DataInputStream cfg = cfg();
        cfg.readInt();
        // The byte after the language int is the sound-off flag.
        assertEquals(1, cfg.readByte());
        // Fire on the same entry turns sound back on.
        phone.press(Phone.FIRE);
        phone.waitUntil("the toggled caption", 3000, () -> "Sound on".equals(phone.caption()));
        phone.waitUntil("the theme plays again", 3000, () -> (Integer) phone.get(music, "currentIndex") == theme);
        startLevel("Easy");
        // Starting a level switches to that level's own tune.
        phone.waitUntil("the play tune", 3000,
                () -> phone.get(music, "currentIndex").equals(phone.get("LiftyShiftyGame", "bgMusicId")));
    }

    @Test
    public void vibrationToggleIsSaved() throws Exception {
        phone = Phone.start().toMenu();
        phone.open("Vibration on");
        phone.waitUntil("the toggled caption", 3000, () -> "Vibration off".equals(phone.caption()));
        // The menu toggle sets the Haptics flag.
        assertTrue((Boolean) phone.get("Haptics", "disableVibrations"));
        DataInputStream cfg = cfg();
        cfg.readInt();
        cfg.readByte();
        // The vibration-off flag is the second byte after the language int.
        assertEquals(1, cfg.readByte());
        phone.press(Phone.FIRE);
        phone.waitUntil("vibration on again", 3000, () -> !(Boolean) phone.get("Haptics", "disableVibrations"));
    }

    @Test
    public void quitSavesTheSettingsAndEndsTheMidlet() throws Exception {
        phone = Phone.start().toMenu();
        // Up from Start wraps to Quit.
        phone.press(Phone.UP);
        phone.open("Quit");
        phone.waitUntil("the game ends", 5000, () -> !phone.alive());
        // The emulator no longer reports this MIDlet as the current one.
        assertTrue(MIDletBridge.getCurrentMIDlet() != phone.midlet);
        // Quitting writes Cfg, which starts with the leading byte 1.
        assertEquals(1, Phone.record("Cfg")[0]);
    }

    @Test
    public void settingsSurviveARestart() throws Exception {
        phone = Phone.start();
        phone.waitState(12, 20000);
        // Picks the German texts.
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.waitState(1, 5000);
        // Turns off the sound and vibration entries, which now carry German captions.
        phone.open("Ton an");
        phone.waitUntil("sound off", 3000, () -> "Ton aus".equals(phone.caption()));
        phone.open("Vibration an");
        phone.waitUntil("vibration off", 3000, () -> "Vibration aus".equals(phone.caption()));
        // Copies the scores before the restart, to show that a restart neither reseeds nor
        // rewrites them.
        byte[] scores = Phone.record("HiS");
        phone = phone.restart();
        phone.waitState(1, 20000);
        // After the restart, language, sound and vibration settings come back from Cfg.
        assertEquals(1, phone.num("GameCanvas", "languageIndex"));
        assertEquals("Hilfe", phone.text("mhe"));
        assertEquals(1, phone.num("GameCanvas", "soundOff"));
        assertEquals(1, phone.num("GameCanvas", "vibrationOff"));
        assertTrue(Arrays.equals(scores, Phone.record("HiS")));
    }

    /**
     * Opens Start, then the named level, allowing 10 s for it to load.
     */
    private void startLevel(String level) throws Exception {
        phone.open("Start");
        phone.waitState(20, 3000);
        phone.open(level);
        phone.waitState(2, 10000);
    }

    /** Holds left or right so the cloth stays under the bouncer, or away from it, until done. */
    private void steer(long millis, boolean away, Phone.Check done) throws Exception {
        // The direction key currently held, or 0 for none; at most one key is down at a time.
        int held = 0;
        long end = System.currentTimeMillis() + millis;
        try {
            while (!done.ok()) {
                assertTrue("timed out steering", System.currentTimeMillis() < end);
                // The bouncer's centre is heroX plus half of heroWidth.
                int hero = phone.num("LiftyShiftyGame", "heroX") + phone.num("LiftyShiftyGame", "heroWidth") / 2;
                // The cloth's centre comes from menuX and offsetX plus half of 46 plus bodyWidth.
                int cloth = phone.num("LiftyShiftyGame", "menuX") + phone.num("LiftyShiftyGame", "offsetX")
                        + (46 + phone.num("LiftyShiftyGame", "bodyWidth")) / 2;
                // Leaves a dead zone of 6 pixels on each side: with the cloth at 110, a hero at
                // 100 gives 100 < 104, so LEFT, and a hero at 106 gives no key.
                int want = hero < cloth - 6 ? Phone.LEFT : hero > cloth + 6 ? Phone.RIGHT : 0;
                if (away) {
                    // Moving away never rests: some key is always held, pushing the cloth from the
                    // hero's side.
                    want = hero < cloth ? Phone.RIGHT : Phone.LEFT;
                }
                // Keys change only when the wanted direction changes, and the old key is released
                // first.
                if (want != held) {
                    if (held != 0) {
                        phone.keyUp(held);
                    }
                    if (want != 0) {
                        phone.keyDown(want);
                    }
                    held = want;
                }
                Thread.sleep(5);
            }
        } finally {
            // Releases any held key, even on timeout, so no key stays down for later steps.
            if (held != 0) {
                phone.keyUp(held);
            }
        }
    }

    /** On a text screen: a line down, a page down, a page up, a line up, each waited for. */
    private void scrollLinesAndPages(Object panel) throws Exception {
        int visible = (Integer) phone.get(panel, "visibleLines");
        // One line down and then a page of visible lines, capped at the last offset: with 8 of 30
        // lines visible, page is min(9, 22) = 9.
        int page = Math.min(1 + visible, (Integer) phone.get(panel, "lineCount") - visible);
        scroll(panel, Phone.DOWN, 1);
        scroll(panel, Phone.RIGHT, page);
        // Page up goes back by the visible count but not below 0: 9 - 8 = 1 for 30 lines, while 8
        // visible of 12 lines gives page 4 and then 0.
        scroll(panel, Phone.LEFT, Math.max(0, page - visible));
        scroll(panel, Phone.UP, 0);
    }

    /** Presses a key on a text screen and waits until it shows the given first line. */
    private void scroll(Object panel, int key, int offset) throws Exception {
        phone.press(key);
        // scrollOffset is the index of the first line shown.
        phone.waitUntil("scrolled to line " + offset, 3000, () -> (Integer) phone.get(panel, "scrollOffset") == offset);
    }

    private void finishRound() throws Exception {
        // -1 means no score is set.
        finishRound(-1);
    }

    /** Lets the bouncers land, fire bringing the next; the score, when given, is set before the last. */
    private void finishRound(int score) throws Exception {
        steer(90000, true, () -> {
            int state = phone.play();
            // While the game is in play at sub-state 3 or above, except the result screen 7, fire
            // brings the next bouncer.
            if (state >= 3 && state != 7 && phone.state() == 2) {
                // The score is set only during the third round, so it is the value that stands
                // when the round ends.
                if (score >= 0 && phone.num("LiftyShiftyGame", "round") == 3) {
                    phone.set("LiftyShiftyGame", "score", score);
                }
                phone.press(Phone.FIRE);
            }
            // Stops once the game leaves play or the play sub-state returns to 0.
            return phone.state() != 2 || phone.play() == 0;
        });
    }

    private int lastScore() throws Exception {
        DataInputStream his = new DataInputStream(new ByteArrayInputStream(Phone.record("HiS")));
        // Reads the count byte, then a score int and a UTF name per entry; returns the last score,
        // or -1 when the table is empty.
        int count = his.readByte();
        int score = -1;
        for (int i = 0; i < count; i++) {
            score = his.readInt();
            his.readUTF();
        }
        return score;
    }

    private DataInputStream cfg() throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(Phone.record("Cfg")));
        // Every Cfg record starts with the byte 1; the stream is returned positioned just past it.
        assertEquals(1, in.readByte());
        return in;
    }
}
