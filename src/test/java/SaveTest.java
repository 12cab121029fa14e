/*
 * Checks that progress saved in one run is restored when a later Phone.start loads it. It also
 * checks that a load from the in-game menu leaves exactly one of each counted kind on the map.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SaveTest {

    private static void load() throws Exception {
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
    }

    @Test
    public void aDayTransitionsSaveIsLoadedByANewStart() throws Exception {
        GameCanvas game = Phone.startPaid();
        load();
        Thread.sleep(300);
        assertEquals(1, GameCanvas.state);

        Phone.newGame(game);
        // These are set before the save, so the asserts after the reload can show that they came
        // back from it.
        GameCanvas.itemStats[11][1] = 2;
        GameCanvas.quest3State = 2;
        Phone.press(48);
        Phone.visit(game, -1, 0);
        Phone.leave();
        Phone.expect(16);
        Phone.onMap(game);
        Phone.press(48);
        assertEquals(3000, GameCanvas.money);

        game = Phone.start();
        Phone.press(Phone.SELECT);
        Phone.expect(1);
        load();
        Phone.expect(16);
        assertEquals(2, GameCanvas.day);
        // Money was 3000 before the restart, so 2000 here shows the load replaced it with the
        // saved value.
        assertEquals(2000, GameCanvas.money);
        assertEquals(20, GameCanvas.literary);
        assertEquals(2, GameCanvas.itemStats[11][1]);
        assertEquals(2, GameCanvas.quest3State);
        Phone.onMap(game);
        assertEquals(2, GameCanvas.day);
    }

    @Test
    public void loadingFromTheInGameMenuPlacesOneMerchantAndOneBandOfThugs() throws Exception {
        GameCanvas game = Phone.freshDay();
        Phone.gameMenu(game, 1);
        Phone.expect(16);
        Phone.onMap(game);
        assertEquals(1, Phone.count(game, -11));
        assertEquals(1, Phone.count(game, -12));
    }
}
