/*
 * Plays whole games through Phone: each test presses keys and plays frames until the canvas's
 * scene, mode, gameState or another field shows a step is done, then checks what the game kept.
 * newGame and the static helpers are shared steps that the tests chain, from name entry through
 * picking the own case, opening cases round by round and answering the banker, to the
 * last-two-cases question and the result screen. Canvas fields and methods are reached by name
 * through Phone, so the numbers compared are the game's own scene, mode and state codes.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class GameTest {
    interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * Gives the game up to 3000 frames to meet the condition, then fails naming the scene, mode
     * and gameState it stopped in.
     */
    static void playUntil(Phone phone, Condition condition) throws Exception {
        for (int i = 0; i < 3000 && !condition.holds(); i++) {
            phone.frame();
        }
        assertTrue("scene " + phone.scene() + " mode " + phone.mode() + " state " + phone.get("gameState"),
                condition.holds());
    }

    static int state(Phone phone) throws Exception {
        // gameState is held as a byte, so reflection returns it boxed as a Byte.
        return ((Byte) phone.get("gameState")).intValue();
    }

    // From the menu through name entry and the host's opening lines to the case board.
    static Phone newGame() throws Exception {
        final Phone phone = new Phone().toMenu();
        // 207 is the string index of the PLAY item.
        phone.choose(207);
        // Multi-tap: each new key commits the letter before it; these keys spell DAD, the name the
        // pause-menu test later finds stored.
        for (int key : new int[] {Canvas.KEY_NUM3, Canvas.KEY_NUM2, Canvas.KEY_NUM3}) {
            phone.press(key);
        }
        // Zeroing lastTick makes the next frame count as a pause, which commits the last pending
        // letter.
        phone.set("lastTick", 0L);
        phone.frame();
        // LEFT_SOFT accepts the name; three letters pass where two are refused.
        phone.press(Phone.LEFT_SOFT);
        playUntil(phone, () -> phone.scene() == 10);
        assertEquals(0, phone.mode());
        // Scene 10 is reached at mode 0; after RIGHT_SOFT the test waits for mode 2, the case
        // board.
        phone.press(Phone.RIGHT_SOFT);
        playUntil(phone, () -> phone.mode() == 2);
        return phone;
    }

    // Opens closed cases one after the other, each shown in the reveal dialog and then on the
    // prize list, until the banker calls.
    static void openCasesUntilTheBanker(final Phone phone) throws Exception {
        while (true) {
            // Mode 4 is where the round stops for the banker; drawStage 2 is when the board takes
            // the next pick.
            playUntil(phone, () -> (Integer) phone.get("drawStage") == 2 || phone.mode() == 4);
            if (phone.mode() == 4) {
                return;
            }
            // RIGHT then SELECT picks a closed case, and the reveal dialog must be open within the
            // frame that press plays.
            phone.press(Phone.RIGHT);
            phone.press(Phone.SELECT);
            assertTrue((Boolean) phone.get("dialogOpen"));
            // the prize list slides in, or for the lowest and highest prizes a popup
            playUntil(phone, () -> phone.mode() == 3 || phone.mode() == 7);
            // Waits for the prize list or popup to come and go before the next pick.
            playUntil(phone, () -> phone.mode() != 3 && phone.mode() != 7);
        }
    }

    @Test
    public void pickYourCaseOpenCasesAndDeal() throws Exception {
        final Phone phone = newGame();
        phone.press(Phone.SELECT);
        playUntil(phone, () -> phone.mode() == 2 && state(phone) == 2);
        // 26 cases in all: picking the own case leaves 25 on the board.
        assertEquals("the own case leaves the board", 25, phone.call("countClosed"));
        openCasesUntilTheBanker(phone);
        // Six cases are opened in round 1, leaving 19.
        assertEquals("round 1 opens 6 cases", 19, phone.call("countClosed"));
        int offer = phone.num("currentOffer");
        assertTrue(offer > 0);
        // State 8 takes the answer to the offer; LEFT_SOFT deals and the result screen is mode 9.
        playUntil(phone, () -> state(phone) == 8);
        phone.press(Phone.LEFT_SOFT);
        playUntil(phone, () -> phone.mode() == 9);
        assertEquals(offer, phone.num("bestOffer"));
        resultEndsTheDemo(phone);
    }

    @Test
    public void noDealGoesOnToTheNextRound() throws Exception {
        final Phone phone = newGame();
        phone.press(Phone.SELECT);
        playUntil(phone, () -> phone.mode() == 2 && state(phone) == 2);
        openCasesUntilTheBanker(phone);
        int first = phone.num("currentOffer");
        playUntil(phone, () -> state(phone) == 8);
        // RIGHT_SOFT refuses the offer and play returns to the board.
        phone.press(Phone.RIGHT_SOFT);
        playUntil(phone, () -> phone.mode() == 2);
        assertEquals(first, phone.num("bestOffer"));
        openCasesUntilTheBanker(phone);
        assertEquals("round 2 opens 5 cases", 14, phone.call("countClosed"));
        assertTrue(phone.num("currentOffer") > 0);
        // bestOffer holds the higher of the two offers made so far.
        assertEquals(Math.max(first, phone.num("currentOffer")), phone.num("bestOffer"));
    }

    // Picks the own case and refuses every offer until the host asks whether to swap it for the
    // last closed case. Returns the case number of the own case.
    static int noDealToTheLastTwoCases(final Phone phone) throws Exception {
        // The own case's number is read at the cursor before SELECT picks it; numbers start at 1,
        // hence own - 1 into caseValues.
        int[][] grid = (int[][]) phone.get("caseGrid");
        int own = grid[phone.num("curRow")][phone.num("colIndex")];
        phone.press(Phone.SELECT);
        // Nine refused offers: after each of the first eight play returns to the board, after the
        // ninth gameState becomes 10, the swap question.
        for (int call = 1; call <= 9; call++) {
            playUntil(phone, () -> phone.mode() == 2 && state(phone) == 2);
            openCasesUntilTheBanker(phone);
            playUntil(phone, () -> state(phone) == 8);
            phone.press(Phone.RIGHT_SOFT);
            playUntil(phone, () -> phone.mode() == 2 || state(phone) == 10);
            assertEquals("call " + call, call == 9, state(phone) == 10);
        }
        // One closed case is left on the board besides the own case.
        assertEquals(1, phone.call("countClosed"));
        return own;
    }

    // The result screen follows the answer; once it is drawn, any key ends the demo.
    static void resultEndsTheDemo(final Phone phone) throws Exception {
        assertEquals(9, phone.mode());
        // Waits for scorePending to clear, which marks the result as drawn; only then must a key
        // end the demo.
        playUntil(phone, () -> !(Boolean) phone.get("scorePending"));
        assertFalse(phone.ended());
        // pressToEnd tolerates the NullPointerException of a frame that paints while the fonts are
        // being let go.
        assertTrue(phone.pressToEnd(Phone.SELECT));
    }

    @Test
    public void lastTwoCasesKeepTheOwnCase() throws Exception {
        Phone phone = newGame();
        int own = noDealToTheLastTwoCases(phone);
        int[] prizes = (int[]) phone.get("caseValues");
        assertEquals(prizes[own - 1], phone.num("ownCase"));
        // RIGHT_SOFT keeps the own case, so ownCase still holds its prize.
        phone.press(Phone.RIGHT_SOFT);
        assertEquals("the own case's prize", prizes[own - 1], phone.num("ownCase"));
        resultEndsTheDemo(phone);
    }

    @Test
    public void lastTwoCasesSwapForTheLastOne() throws Exception {
        Phone phone = newGame();
        int own = noDealToTheLastTwoCases(phone);
        boolean[] opened = (boolean[]) phone.get("caseOpened");
        int last = -1;
        // Keeps the highest index whose case is still closed; the assertion below requires it to
        // differ from the own case's index.
        for (int i = 0; i < opened.length; i++) {
            if (!opened[i]) {
                last = i;
            }
        }
        assertTrue(last >= 0 && last != own - 1);
        // LEFT_SOFT swaps, so ownCase takes the last case's prize.
        phone.press(Phone.LEFT_SOFT);
        assertEquals("the last case's prize", ((int[]) phone.get("caseValues"))[last], phone.num("ownCase"));
        resultEndsTheDemo(phone);
    }

    @Test
    public void pauseMenuQuitsToTheMenuAndTheNextGameOffersTheStoredName() throws Exception {
        final Phone phone = newGame();
        phone.press(Phone.LEFT_SOFT);
        assertEquals(5, phone.mode());
        // The pause menu's cursor starts at 14, and UP wraps it to 19, so its items run from 14 to
        // 19.
        assertEquals(14, phone.num("menuIndex"));
        phone.press(Phone.UP);
        assertEquals("the cursor wraps", 19, phone.num("menuIndex"));
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.SELECT);
        assertEquals("continue", 2, phone.mode());
        phone.press(Phone.LEFT_SOFT);
        // Item 18 opens the quit question, mode 6.
        while (phone.num("menuIndex") != 18) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.SELECT);
        assertEquals(6, phone.mode());
        phone.press(Phone.RIGHT_SOFT);
        assertEquals("no keeps the pause menu", 5, phone.mode());
        // The cursor is still on 18, so SELECT asks again and LEFT_SOFT answers yes, leaving
        // through scene 21 for the main menu, scene 8.
        phone.press(Phone.SELECT);
        phone.press(Phone.LEFT_SOFT);
        assertEquals(21, phone.scene());
        playUntil(phone, () -> phone.scene() == 8);
        phone.choose(207);
        assertEquals(19, phone.scene());
        // With a stored name, scene 19 first asks whether to keep it.
        assertTrue("welcome back, keep this name?", (Boolean) phone.get("askKeepName"));
        phone.press(Phone.DOWN);
        phone.press(Phone.SELECT);
        assertFalse("no opens the entry field", (Boolean) phone.get("askKeepName"));
        assertEquals("", phone.get("enteredText"));
        // From the empty field RIGHT_SOFT goes back to the question, and from the question back to
        // the main menu.
        phone.press(Phone.RIGHT_SOFT);
        assertTrue("back asks again", (Boolean) phone.get("askKeepName"));
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(8, phone.scene());
        phone.choose(207);
        // SELECT with the cursor where it starts answers yes and keeps DAD.
        phone.press(Phone.SELECT);
        assertEquals("yes goes on to the game", 18, phone.scene());
        assertEquals("DAD", phone.get("playerName"));
    }

    @Test
    public void nameEntryByMultiTap() throws Exception {
        Phone phone = new Phone().toMenu();
        phone.choose(207);
        assertEquals(19, phone.scene());
        phone.press(Canvas.KEY_NUM3);
        phone.press(Canvas.KEY_NUM3);
        phone.press(Canvas.KEY_NUM2);
        // 3 twice gives E; pressing 2 commits it and starts a pending letter of its own.
        assertEquals("a second key commits the first: 3 3 is E", "E", phone.get("enteredText"));
        phone.press(Canvas.KEY_POUND);
        // # drops the pending letter from 2, not the committed E.
        assertEquals("# drops the pending letter", "E", phone.get("enteredText"));
        for (int i = 0; i < 4; i++) {
            phone.press(Canvas.KEY_NUM7);
        }
        phone.set("lastTick", 0L);
        phone.frame();
        assertEquals("after #, 7 7 7 7 is S; a pause commits it", "ES", phone.get("enteredText"));
        phone.press(Phone.LEFT_SOFT);
        assertEquals("two letters are refused", 19, phone.scene());
        // Ten alternating presses each commit the letter before; the pause commits the last, but
        // the text stops at nine letters.
        for (int i = 0; i < 10; i++) {
            phone.press(i % 2 == 0 ? Canvas.KEY_NUM4 : Canvas.KEY_NUM5);
        }
        phone.set("lastTick", 0L);
        phone.frame();
        assertEquals("nine letters at most", "ESGJGJGJG", phone.get("enteredText"));
        // With no letter pending, each # removes the last committed letter.
        phone.press(Canvas.KEY_POUND);
        phone.press(Canvas.KEY_POUND);
        assertEquals("ESGJGJG", phone.get("enteredText"));
        phone.press(Phone.LEFT_SOFT);
        assertEquals(18, phone.scene());
        assertEquals("the greeting's name", "ESGJGJG", phone.get("playerName"));
    }

    @Test
    public void ninetySecondsOfCountedPlayEndTheDemo() throws Exception {
        Phone phone = newGame();
        // JukeboxState is loaded through the MIDlet's class loader, so its static state is the one
        // the game uses.
        Class<?> jukebox = phone.canvasClass.getClassLoader().loadClass("jukebox.JukeboxState");
        int plays = (Integer) jukebox.getMethod("getState").invoke(null);
        // Phone sets musicOff at start; clearing it lets counted play begin, and the sleep gives
        // it time to use a play.
        phone.set("musicOff", false);
        Thread.sleep(300);
        assertFalse("counted play goes on", (Boolean) phone.get("busy2"));
        assertEquals("one play is used", plays - 1, jukebox.getMethod("getState").invoke(null));
        // Setting balance to 89990 is enough for the MIDlet to end, which ended waits up to two
        // seconds to see.
        phone.set("balance", 89990L);
        assertTrue(phone.ended());
    }

    @Test
    public void withNoPlaysLeftPlayQuits() throws Exception {
        Phone phone = new Phone().toMenu();
        // With selectedIndex 0 the cursor is still on PLAY, and selecting it ends the MIDlet
        // instead of starting a game.
        phone.set("selectedIndex", 0);
        assertEquals(207, ((int[]) phone.get("menuTextIds"))[phone.num("menuIndex")]);
        assertTrue(phone.pressToEnd(Phone.SELECT));
    }
}
