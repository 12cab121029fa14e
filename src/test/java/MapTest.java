/*
 * Drives the town map through the keypad: walking, a blocking border, scrolling, and a door
 * opening its scene. It then checks the map's digit keys, the in-game menu, and the merchant and
 * thugs that a new game places.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MapTest {

    /**
     * Converts screen to map pixels. playerX is offset by scrollX, and playerY is offset by
     * scrollY plus the 16 that Phone.placePlayer adds.
     */
    private static int mapX(GameCanvas game) {
        return game.playerX - game.scrollX;
    }

    private static int mapY(GameCanvas game) {
        return game.playerY - game.scrollY - 16;
    }

    @Test
    public void arrowsWalkWallsStopTheViewScrollsAndADoorOpensItsPlace() throws Exception {
        GameCanvas game = Phone.freshDay();
        // The day's merchant and thugs stand on random cells: none on this walk.
        game.collisionLayer[GameCanvas.merchantCell / 100][GameCanvas.merchantCell % 100] = 0;
        // merchantCell and thugsCell pack row * 100 + col, so 1305 means row 13, column 5. Setting
        // these cells to 0 and 2 makes them plain free cells.
        game.collisionLayer[GameCanvas.thugsCell / 100][GameCanvas.thugsCell % 100] = 2;
        assertEquals(1, GameCanvas.day);
        // 272, 224 is column 17, row 14 times 16, the cell where each day starts.
        assertEquals(272, mapX(game));
        assertEquals(224, mapY(game));
        // Column 19 is the town's border.
        Phone.hold(Phone.RIGHT, () -> mapX(game) == 296);
        // The extra wait checks that the player stays at 296, 8 pixels short of column 19 at 304.
        Thread.sleep(200);
        assertEquals(296, mapX(game));
        // Direction 1 is right, the second row of MapData.spriteData.
        assertEquals(1, game.playerDir);
        // Walking up scrolls the view once the player is at the screen's middle.
        Phone.hold(Phone.UP, () -> game.scrollY > -144);
        assertTrue(mapY(game) < 224);
        assertEquals(14, GameCanvas.state);
        // The martial hall's door is at row 7, column 4, above the road of row 8.
        Phone.placePlayer(game, 64, 128);
        Phone.hold(Phone.UP, () -> GameCanvas.state == 15);
        assertEquals(-5, GameCanvas.sceneId);
    }

    @Test
    public void digitKeysOnTheMapGiveMoneyStatsStaminaAndFavour() throws Exception {
        Phone.freshDay();
        GameCanvas.stamina = 40;
        // Key codes 48, 55 and 57 are MIDP's codes for the '0', '7' and '9' keys.
        Phone.press(48);
        assertEquals(2000, GameCanvas.money);
        assertEquals(20, GameCanvas.literary);
        assertEquals(20, GameCanvas.martial);
        Phone.press(55);
        assertEquals(100, GameCanvas.stamina);
        Phone.press(57);
        assertEquals(55, GameCanvas.favor);
    }

    @Test
    public void leftSoftKeyOpensTheInGameMenuWithTheStatus() throws Exception {
        GameCanvas game = Phone.freshDay();
        Phone.press(Phone.LEFT_SOFT);
        Phone.expect(12);
        assertEquals("重新游戏", game.gameMenuItems[0]);
        assertEquals("退出游戏", game.gameMenuItems[5]);
        // Item 4 opens the status screen, state 13. Right soft then backs out one level at a time,
        // to 12 and then to the map, 14.
        while (game.menuCursor != 4) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.SELECT);
        Phone.expect(13);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.expect(12);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.expect(14);
    }

    @Test
    public void aNewGameFromTheInGameMenuPlacesOneMerchantAndOneBandOfThugs() throws Exception {
        GameCanvas game = Phone.freshDay();
        Phone.gameMenu(game, 0);
        Phone.expect(15);
        Phone.playScene();
        Phone.onMap(game);
        // Markers -11 and -12 are the merchant's cell and the thugs' cell.
        assertEquals(1, Phone.count(game, -11));
        assertEquals(1, Phone.count(game, -12));
    }
}
