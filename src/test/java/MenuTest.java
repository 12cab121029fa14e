/*
 * Covers the title screen and the main menu: the blinking prompt, quitting from either screen, the
 * cursor wrapping, the help text scrolling and the sound toggle.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {

    @Test
    public void titlePromptBlinksAndRightSoftKeyQuits() throws Exception {
        GameCanvas game = Phone.start();
        // Seeing textTick reach a multiple of 5 and then move past it shows that the frame loop is
        // stepping the blink.
        Phone.waitFor(() -> game.textTick % 5 == 0);
        Phone.waitFor(() -> game.textTick % 5 != 0);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(() -> game.thread == null);
        assertEquals(6, GameCanvas.state);
        assertFalse(Phone.isShown(game));
    }

    @Test
    public void mainMenuMovesWrapsAndChoosesHelp() throws Exception {
        GameCanvas game = Phone.startPaid();
        assertEquals(0, game.menuCursor);
        Phone.press(Phone.UP);
        // The menu has five items and wraps: UP from 0 gives 4, and DOWN from 4 gives 0.
        assertEquals(4, game.menuCursor);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        assertEquals(1, game.menuCursor);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        // 53 is the '5' key, which chooses like SELECT. Item 3 opens help, state 4.
        Phone.press(53);
        Phone.expect(4);
        // One step only: how far down the text goes depends on the fonts the machine has.
        Phone.press(Phone.DOWN);
        // Each DOWN scrolls the help text by 20 pixels, and UP stops at 0.
        assertEquals(-20, game.textScroll);
        Phone.press(Phone.UP);
        assertEquals(0, game.textScroll);
        Phone.press(Phone.UP);
        assertEquals(0, game.textScroll);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.expect(1);
        assertEquals(0, game.textScroll);
    }

    @Test
    public void soundTogglesItsLabelAndTheTune() throws Exception {
        GameCanvas game = Phone.startPaid();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> !game.soundOn);
        assertEquals("音效：关", game.mainMenuItems[2]);
        // With sound off, there is no tune player.
        assertNull(game.player);
        Phone.press(Phone.SELECT);
        Phone.waitFor(() -> game.soundOn);
        assertEquals("音效：开", game.mainMenuItems[2]);
        assertTrue(game.soundOn);
    }

    @Test
    public void quitEndsTheGame() throws Exception {
        GameCanvas game = Phone.startPaid();
        // UP from item 0 wraps to item 4, quit.
        Phone.press(Phone.UP);
        Phone.press(Phone.SELECT);
        Phone.waitFor(() -> game.thread == null);
        assertFalse(Phone.isShown(game));
    }
}
