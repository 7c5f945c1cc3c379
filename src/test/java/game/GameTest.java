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

    static void playUntil(Phone phone, Condition condition) throws Exception {
        for (int i = 0; i < 3000 && !condition.holds(); i++) {
            phone.frame();
        }
        assertTrue("scene " + phone.scene() + " mode " + phone.mode() + " state " + phone.get("gameState"),
                condition.holds());
    }

    static int state(Phone phone) throws Exception {
        return ((Byte) phone.get("gameState")).intValue();
    }

    // From the menu through name entry and the host's opening lines to the case board.
    static Phone newGame() throws Exception {
        final Phone phone = new Phone().toMenu();
        phone.choose(207);
        for (int key : new int[] {Canvas.KEY_NUM3, Canvas.KEY_NUM2, Canvas.KEY_NUM3}) {
            phone.press(key);
        }
        phone.set("lastTick", 0L);
        phone.frame();
        phone.press(Phone.LEFT_SOFT);
        playUntil(phone, () -> phone.scene() == 10);
        assertEquals(0, phone.mode());
        phone.press(Phone.RIGHT_SOFT);
        playUntil(phone, () -> phone.mode() == 2);
        return phone;
    }

    // Opens closed cases one after the other, each shown in the reveal dialog and then on the
    // prize list, until the banker calls.
    static void openCasesUntilTheBanker(final Phone phone) throws Exception {
        while (true) {
            playUntil(phone, () -> (Integer) phone.get("drawStage") == 2 || phone.mode() == 4);
            if (phone.mode() == 4) {
                return;
            }
            phone.press(Phone.RIGHT);
            phone.press(Phone.SELECT);
            assertTrue((Boolean) phone.get("dialogOpen"));
            // the prize list slides in, or for the lowest and highest prizes a popup
            playUntil(phone, () -> phone.mode() == 3 || phone.mode() == 7);
            playUntil(phone, () -> phone.mode() != 3 && phone.mode() != 7);
        }
    }

    @Test
    public void pickYourCaseOpenCasesAndDeal() throws Exception {
        final Phone phone = newGame();
        phone.press(Phone.SELECT);
        playUntil(phone, () -> phone.mode() == 2 && state(phone) == 2);
        assertEquals("the own case leaves the board", 25, phone.call("countClosed"));
        openCasesUntilTheBanker(phone);
        assertEquals("round 1 opens 6 cases", 19, phone.call("countClosed"));
        int offer = phone.num("pendingBack");
        assertTrue(offer > 0);
        playUntil(phone, () -> state(phone) == 8);
        phone.press(Phone.LEFT_SOFT);
        playUntil(phone, () -> phone.mode() == 9);
        assertEquals(offer, phone.num("bestAmount"));
        // once the result is drawn, any key ends the demo
        playUntil(phone, () -> !(Boolean) phone.get("drawing"));
        assertFalse(phone.ended());
        phone.press(Phone.SELECT);
        assertTrue(phone.ended());
    }
}
