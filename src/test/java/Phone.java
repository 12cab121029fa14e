/*
 * Boots the MIDlet in headless MicroEmulator once per JVM and restarts it between tests. It drives
 * the canvas with key events and polls GameCanvas's static state, actionPhase and the canvas's
 * loadTick until the game gets where it should, failing after 10 s. The helpers build on one
 * another. freshDay pays, starts a new game and plays to day 1. visit moves the player next to a
 * place's door and answers its prompt, and leave pages back out to the map.
 */
import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Plays the game in MicroEmulator's headless mode with the device profile of stubs/: starts the
 * MIDlet, presses keys as the keypad sends them and waits for the canvas to get somewhere.
 */
final class Phone {

    /**
     * These are the codes the emulated keypad sends for the arrows, select and the soft keys.
     * Digit keys use their character codes, such as 53 for '5'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    static final int SELECT = -20, LEFT_SOFT = -21, RIGHT_SOFT = -22;

    private Phone() {
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * The canvas of the current run, which stays null until the first start().
     */
    private static GameCanvas last;

    /**
     * Starts the MIDlet and waits for the title. A later start in this JVM ends the running
     * canvas, restores GameCanvas's static fields as a fresh load of the class on a phone would,
     * and starts a new MIDlet on the same emulator and record store.
     */
    static GameCanvas start() throws Exception {
        if (last == null) {
            Headless.main(new String[]{"--device", "device/device.xml", "--rms", "memory", "--appclassloader", "system", "ZWFRZMIDlet"});
        } else {
            // Clearing thread ends the frame loop, just as destroyApp does. Joining then waits for
            // the last frame to finish before the statics are reset.
            Thread thread = last.thread;
            last.thread = null;
            if (thread != null) {
                thread.join();
            }
            // resetGame is private, so it is reached through reflection.
            Method reset = GameCanvas.class.getDeclaredMethod("resetGame");
            reset.setAccessible(true);
            reset.invoke(last);
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        GameCanvas previous = last;
        // Requiring a canvas other than previous stops the wait from passing on the old canvas
        // while it is still shown.
        waitFor(() -> display().getCurrent() instanceof GameCanvas && canvas() != previous && GameCanvas.state == 0);
        last = canvas();
        return last;
    }

    static GameCanvas canvas() {
        return (GameCanvas) display().getCurrent();
    }

    /** Whether the emulator shows this canvas: after the MIDlet ends it shows its own launcher. */
    static boolean isShown(GameCanvas game) {
        return display() != null && display().getCurrent() == game;
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static void press(int keyCode) throws Exception {
        // Each press is a press and an immediate release, followed by 100 ms so the frame loop can
        // act on it before the next step.
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
        Thread.sleep(100);
    }

    /** Holds a key down until the condition holds. */
    static void hold(int keyCode, Condition condition) throws Exception {
        display().keyPressed(keyCode);
        try {
            waitFor(condition);
        } finally {
            // The key is released in finally, so a timeout never leaves it held for the next test.
            display().keyReleased(keyCode);
        }
        Thread.sleep(100);
    }

    /** Waits for the canvas to reach a state: entering one may start a tune, which takes a while. */
    static void expect(int state) throws Exception {
        waitFor(() -> GameCanvas.state == state);
    }

    static void waitFor(Condition condition) throws Exception {
        // Polls every 5 ms for up to 10 s, and the error names the state that was reached.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("waited 10 s in vain; state " + GameCanvas.state);
            }
            Thread.sleep(5);
        }
    }

    /** The purchase, paid by the operator stand-in at this test's own call: title to main menu. */
    static GameCanvas startPaid() throws Exception {
        org.microemu.cldc.sms.Connection.setPaid(true);
        GameCanvas game = start();
        press(SELECT);
        // State 18 means SELECT on the title led to the purchase screens. Two SELECTs page through
        // them, state 19 waits for '5' to confirm, and the main menu follows either way.
        if (GameCanvas.state == 18) {
            press(SELECT);
            press(SELECT);
            expect(19);
            press(53);
        }
        expect(1);
        return game;
    }

    /** Starts a new game from the main menu and plays the opening to day 1 on the map. */
    static void newGame(GameCanvas game) throws Exception {
        while (game.menuCursor != 0) {
            // UP wraps, so this loop always reaches item 0.
            press(UP);
        }
        press(SELECT);
        expect(15);
        playScene();
        onMap(game);
    }

    /** Restarts with the purchase paid and plays a new game's opening to day 1 on the map. */
    static GameCanvas freshDay() throws Exception {
        GameCanvas game = startPaid();
        newGame(game);
        return game;
    }

    /** Waits for the map to be back and drawn. */
    static void onMap(GameCanvas game) throws Exception {
        waitFor(() -> GameCanvas.state == 14 && game.loadTick >= 5);
    }

    /** Pages -20 through plain lines until the scene ends or a prompt or list opens. */
    static void playScene() throws Exception {
        Thread.sleep(150);
        // actionPhase 1 is a two-option prompt and 2 an open list. A SELECT there would answer or
        // buy, so paging stops.
        while (GameCanvas.state == 15 && GameCanvas.actionPhase != 1 && GameCanvas.actionPhase != 2) {
            press(SELECT);
        }
    }

    /** Pages to the scene's prompt and answers it with option 0 or 1. */
    static void choose(int option) throws Exception {
        playScene();
        // While a popup shows, the cursor keys are ignored.
        waitFor(() -> !canvas().showPopup);
        if (GameCanvas.actionPhase != 1) {
            throw new AssertionError("no prompt in scene " + GameCanvas.sceneId + " line " + GameCanvas.menuIndex);
        }
        // A prompt has two options, so one DOWN moves the cursor to the other.
        if (GameCanvas.choiceIndex != option) {
            press(DOWN);
        }
        press(SELECT);
    }

    /** Walks into a place and answers its prompt. */
    static void visit(GameCanvas game, int sceneId, int option) throws Exception {
        enter(game, sceneId);
        choose(option);
    }

    /** Closes an open list and pages to the end of the scene. */
    static void leave() throws Exception {
        if (GameCanvas.actionPhase == 2) {
            press(RIGHT_SOFT);
        }
        playScene();
        waitFor(() -> GameCanvas.state != 15);
    }

    /** Steps onto the place from a cell beside it that is not blocked, as a player would walk in. */
    static void enter(GameCanvas game, int sceneId) throws Exception {
        int[][] cells = game.collisionLayer;
        // Rows and columns 0 and 19 are border trees, so the scan and its neighbours stay inside
        // the array.
        for (int row = 1; row < 19; ++row) {
            for (int col = 1; col < 19; ++col) {
                if (cells[row][col] != sceneId) {
                    continue;
                }
                // Each entry holds the neighbour's row and column offset and the key that walks
                // from it onto the place; from the cell below, that key is UP.
                int[][] sides = {{1, 0, UP}, {-1, 0, DOWN}, {0, 1, LEFT}, {0, -1, RIGHT}};
                for (int[] side : sides) {
                    // The first neighbour that isn't blocked (1) is used. For the door at row 7,
                    // column 4, that is the road cell below it.
                    if (cells[row + side[0]][col + side[1]] != 1) {
                        placePlayer(game, (col + side[1]) * 16, (row + side[0]) * 16);
                        hold(side[2], () -> GameCanvas.state == 15);
                        waitFor(() -> game.loadTick >= 5);
                        return;
                    }
                }
            }
        }
        throw new AssertionError("no way into scene " + sceneId);
    }

    /** Puts the player at a map pixel, scrolling the view as updatePlayer() keeps it. */
    static void placePlayer(GameCanvas game, int mapX, int mapY) {
        // For 64, 128: scrollX = max(-192, min(0, 0)) = 0 and scrollY = max(-224, min(0, -80)) =
        // -80. The player is then drawn at 64, 64.
        game.scrollX = Math.max(-192, Math.min(0, 64 - mapX));
        game.scrollY = Math.max(-224, Math.min(0, 48 - mapY));
        game.playerX = mapX + game.scrollX;
        game.playerY = mapY + 16 + game.scrollY;
        GameCanvas.lastTile = 0;
    }

    /** How many cells of the map hold a scene marker, such as the day's -11 and -12. */
    static int count(GameCanvas game, int marker) {
        int found = 0;
        for (int[] row : game.collisionLayer) {
            for (int cell : row) {
                found += cell == marker ? 1 : 0;
            }
        }
        return found;
    }

    /** Opens the in-game menu from the map and chooses an item. */
    static void gameMenu(GameCanvas game, int item) throws Exception {
        press(LEFT_SOFT);
        expect(12);
        while (game.menuCursor != item) {
            press(DOWN);
        }
        press(SELECT);
    }

    /** Record 1 of a record store, or null when it holds none. */
    static byte[] record(String store) throws Exception {
        RecordStore records = RecordStore.openRecordStore(store, true);
        try {
            // The store is opened with create set to true, so a missing store is made empty and
            // gives null. It is closed in finally on every path.
            return records.getNumRecords() == 0 ? null : records.getRecord(1);
        } finally {
            records.closeRecordStore();
        }
    }
}
