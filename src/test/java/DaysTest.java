/*
 * Drives whole days through Phone. Counted visits run until the third one ends the day, and each
 * ending (state 17) leads back to the main menu with a new game's money, day and phase.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The day cycle and the three endings. */
public class DaysTest {

    /**
     * Option 0 at the martial hall trains, which is a counted visit costing 10 stamina.
     */
    private static void train(GameCanvas game) throws Exception {
        Phone.visit(game, -5, 0);
        Phone.leave();
    }

    private static void endingReturnsToAFreshMenu() throws Exception {
        Phone.expect(17);
        Phone.press(Phone.LEFT_SOFT);
        Phone.expect(1);
        assertEquals(0, GameCanvas.day);
        assertEquals(1000, GameCanvas.money);
        assertEquals(0, GameCanvas.phase);
    }

    @Test
    public void theThirdCountedVisitEndsTheDay() throws Exception {
        GameCanvas game = Phone.freshDay();
        train(game);
        Phone.onMap(game);
        // Leaving the inn without eating is not counted, so after train, inn, train the count of
        // turns is 2.
        Phone.visit(game, -6, 1);
        Phone.leave();
        Phone.onMap(game);
        train(game);
        Phone.onMap(game);
        assertEquals(2, GameCanvas.turns);
        train(game);
        // State 16 is the day's end, shown between the third visit and the map of day 2.
        Phone.expect(16);
        Phone.onMap(game);
        assertEquals(2, GameCanvas.day);
        assertEquals(0, GameCanvas.turns);
    }

    @Test
    public void staminaAtZeroGivesTheExhaustedEnding() throws Exception {
        GameCanvas game = Phone.freshDay();
        // 10 is exactly one training's cost, so this visit brings stamina to 0.
        GameCanvas.stamina = 10;
        train(game);
        Phone.expect(17);
        assertEquals(1, GameCanvas.phase);
        assertEquals("你体力耗尽，", GameData.getEndingLines()[0]);
        endingReturnsToAFreshMenu();
    }

    @Test
    public void afterDayThirtyTheMonthIsOver() throws Exception {
        GameCanvas game = Phone.freshDay();
        // Resting at home on day 30 ends that day. Day 31 then opens home scene -1 in phase 3 with
        // the month-over lines, and the ending follows.
        GameCanvas.day = 30;
        Phone.visit(game, -1, 0);
        Phone.leave();
        Phone.expect(16);
        Phone.expect(15);
        assertEquals(3, GameCanvas.phase);
        assertEquals(-1, GameCanvas.sceneId);
        assertEquals(31, GameCanvas.day);
        Phone.leave();
        Phone.expect(17);
        assertEquals("一个月过去了，", GameData.getEndingLines()[0]);
        endingReturnsToAFreshMenu();
    }

    @Test
    public void buyingJinlianFreeWinsTheGame() throws Exception {
        GameCanvas game = Phone.freshDay();
        // These meet the ransom prompt's thresholds at Jinlian's place. Option 0 pays for her
        // freedom and gives the win, phase 2.
        GameCanvas.favor = 100;
        GameCanvas.money = 10000;
        Phone.visit(game, -4, 0);
        Phone.leave();
        Phone.expect(17);
        assertEquals(2, GameCanvas.phase);
        assertEquals("恭喜恭喜！", GameData.getEndingLines()[0]);
        endingReturnsToAFreshMenu();
    }
}
