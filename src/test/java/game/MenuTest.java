/*
 * Checks the boot sequence and each main menu item through Phone. Each test boots a fresh
 * emulator, reaches the main menu, scene 8, picks items by string index with choose and checks the
 * scene it lands on, the fields that screen sets and, for sound, the jukebox's own static state.
 * RIGHT_SOFT is back throughout, returning to scene 8 or to the help list.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class MenuTest {
    @Test
    public void bootsThroughItsScreensIntoTheMainMenu() throws Exception {
        Phone phone = new Phone();
        List<Integer> scenes = new ArrayList<Integer>();
        scenes.add(phone.scene());
        // Records each new scene; zeroing lastTick after every frame lets the timed scenes move on
        // at once, with 2000 frames as the limit.
        for (int i = 0; i < 2000 && phone.scene() != 7; i++) {
            phone.frame();
            phone.set("lastTick", 0L);
            if (scenes.get(scenes.size() - 1) != phone.scene()) {
                scenes.add(phone.scene());
            }
        }
        assertEquals(Arrays.asList(0, 1, 3, 4, 2, 5, 7), scenes);
        phone.press(Phone.SELECT);
        // SELECT at scene 7 opens the main menu.
        assertEquals(8, phone.scene());
        while (phone.num("panelHalfHeight") != 104) {
            phone.frame();
        }
        // One more frame after the box has slid in paints the items.
        phone.frame();
        assertEquals("PLAY", ((String[]) phone.get("strings"))[207]);
        int[] box = new int[240 * 200];
        // Counts near-white pixels in rows 60 to 259; more than 500 means text was drawn.
        phone.screen.getRGB(box, 0, 240, 0, 60, 240, 200);
        int lit = 0;
        for (int pixel : box) {
            lit += (pixel & 0xffffff) > 0xc0c0c0 ? 1 : 0;
        }
        assertTrue("the menu items are drawn", lit > 500);
    }

    @Test
    public void mainMenuCursorWrapsAndLockedItemsDoNothing() throws Exception {
        Phone phone = new Phone().toMenu();
        assertEquals(1, phone.num("menuIndex"));
        phone.press(Phone.UP);
        phone.press(Phone.UP);
        // Starts at 1; two UPs reach 0 and then wrap to 7, so the cursor runs over eight items.
        assertEquals(7, phone.num("menuIndex"));
        phone.press(Phone.DOWN);
        assertEquals(0, phone.num("menuIndex"));
        // Items with string indexes 2 and 3 are locked: selecting them leaves the menu in place
        // over the following frames.
        phone.choose(2);
        phone.frames(3);
        assertEquals(8, phone.scene());
        phone.choose(3);
        phone.frames(3);
        assertEquals(8, phone.scene());
    }

    @Test
    public void soundOptionIsStoredByTheJukebox() throws Exception {
        Phone phone = new Phone().toMenu();
        phone.choose(4);
        assertEquals(27, phone.scene());
        Class<?> jukebox = phone.canvasClass.getClassLoader().loadClass("jukebox.JukeboxState");
        // Read through the game's class loader, so it is the setting the game itself stores.
        boolean before = jukebox.getField("enabled").getBoolean(null);
        phone.press(Phone.SELECT);
        // SELECT toggles both the jukebox's enabled flag and the canvas's musicEnabled.
        assertEquals(!before, jukebox.getField("enabled").getBoolean(null));
        assertEquals(!before, phone.get("musicEnabled"));
        phone.press(Phone.DOWN);
        phone.press(Phone.SELECT);
        assertEquals("the locked reset item does nothing", 27, phone.scene());
        assertEquals(!before, jukebox.getField("enabled").getBoolean(null));
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(8, phone.scene());
    }

    @Test
    public void helpPagesAndControls() throws Exception {
        Phone phone = new Phone().toMenu();
        phone.choose(5);
        assertEquals(24, phone.scene());
        phone.press(Phone.SELECT);
        assertEquals(25, phone.scene());
        // Five help pages in scene 25, RIGHT turning the page; each is wrapped into more than one
        // line.
        for (int page = 0; page < 5; page++) {
            assertEquals(page, phone.num("menuIndex"));
            String[] lines = (String[]) phone.get("textLines");
            assertTrue(lines.length > 1);
            phone.press(Phone.RIGHT);
        }
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(24, phone.scene());
        phone.press(Phone.DOWN);
        // The second item of the help list shows the controls, scene 26.
        phone.press(Phone.SELECT);
        assertEquals(26, phone.scene());
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(24, phone.scene());
    }

    @Test
    public void aboutShowsTheVersion() throws Exception {
        Phone phone = new Phone().toMenu();
        phone.choose(6);
        assertEquals(16, phone.scene());
        // The second about line is the VERSION heading; appVersion holds the number itself.
        assertEquals("VERSION", ((String[]) phone.get("aboutLines"))[1]);
        assertEquals("1.0.0", phone.get("appVersion"));
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(8, phone.scene());
    }

    @Test
    public void exitQuestion() throws Exception {
        Phone phone = new Phone().toMenu();
        phone.choose(7);
        assertEquals(17, phone.scene());
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(8, phone.scene());
        phone.choose(7);
        // LEFT_SOFT answers yes to the exit question and ends the MIDlet.
        assertTrue(phone.pressToEnd(Phone.LEFT_SOFT));
    }

    @Test
    public void buyItemAsksTheJukeboxAndBuysNothing() throws Exception {
        Phone phone = new Phone().toMenu();
        PrintStream out = System.out;
        ByteArrayOutputStream said = new ByteArrayOutputStream();
        // Captures System.out to see what the jukebox prints for the buy item; finally puts the
        // old stream back even if choose throws.
        System.setOut(new PrintStream(said, true));
        try {
            phone.choose(208);
            // Polls up to 100 times, 20 ms apart, for the message.
            for (int i = 0; i < 100 && !said.toString().contains("no store"); i++) {
                Thread.sleep(20);
            }
        } finally {
            System.setOut(out);
        }
        assertTrue(said.toString().contains("no store"));
        // Nothing is bought: the main menu stays and the MIDlet runs on.
        assertEquals(8, phone.scene());
        assertFalse(phone.ended());
    }
}
