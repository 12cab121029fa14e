/*
 * Plays each town place from a fresh day through Phone. It sets GameCanvas's statics directly to
 * reach a quest's days or stat thresholds, and its assertions pin down each place's prices,
 * rewards and quest steps.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Each place played from the map, with its rules as handleAction and the scene exit apply them. */
public class PlacesTest {

    private static void leave(GameCanvas game) throws Exception {
        Phone.leave();
        Phone.onMap(game);
    }

    @Test
    public void homeRestEndsTheDayAndItemsAreUsedFromTheList() throws Exception {
        GameCanvas game = Phone.freshDay();
        // Item 0 is held once and used from the home's item list. It restores 20 stamina, taking
        // 30 to 50, and a second use finds none left.
        GameCanvas.itemStats[0][1] = 1;
        GameCanvas.stamina = 30;
        Phone.visit(game, -1, 1);
        assertEquals(2, GameCanvas.actionPhase);
        Phone.press(Phone.SELECT);
        assertEquals(50, GameCanvas.stamina);
        assertEquals(0, GameCanvas.itemStats[0][1]);
        Phone.press(Phone.SELECT);
        assertEquals("无法使用", game.popupText);
        leave(game);
        // Only the item visit was counted. Resting (option 0) then gives full stamina and ends the
        // day.
        assertEquals(1, GameCanvas.turns);

        Phone.visit(game, -1, 0);
        assertEquals(100, GameCanvas.stamina);
        Phone.leave();
        Phone.expect(16);
        Phone.onMap(game);
        assertEquals(2, GameCanvas.day);
        assertEquals(0, GameCanvas.turns);
    }

    @Test
    public void diceLeavingSkipsTheGuessAndARightGuessPays400() throws Exception {
        GameCanvas game = Phone.freshDay();
        Phone.visit(game, -2, 1);
        leave(game);
        assertEquals(1000, GameCanvas.money);

        // Option 0 stakes 200 and rolls the dice. The guess takes option 0 for totals over 9
        // (big), and a right guess returns 400, so 800 becomes 1200.
        Phone.visit(game, -2, 0);
        assertEquals(800, GameCanvas.money);
        assertEquals(1, GameCanvas.diceStage);
        int total = GameCanvas.dice1 + GameCanvas.dice2 + GameCanvas.dice3;
        Phone.choose(total > 9 ? 0 : 1);
        assertEquals(1200, GameCanvas.money);
        String shown = GameData.getEventTexts(-2)[GameCanvas.menuIndex];
        assertTrue(shown, shown.startsWith("开出" + GameCanvas.dice1 + "、" + GameCanvas.dice2 + "、" + GameCanvas.dice3 + "点"));
        leave(game);
        assertEquals(0, GameCanvas.diceStage);
    }

    @Test
    public void shopsSellFromTheirListsAndTheMerchantOnce() throws Exception {
        GameCanvas game = Phone.freshDay();
        Phone.visit(game, -3, 0);
        // Two SELECTs buy item 4 twice at 100 each, and the list stays open (actionPhase 2)
        // between them.
        Phone.press(Phone.SELECT);
        Phone.press(Phone.SELECT);
        assertEquals(2, GameCanvas.itemStats[4][1]);
        assertEquals(800, GameCanvas.money);
        assertEquals(2, GameCanvas.actionPhase);
        leave(game);

        GameCanvas.money = 300;
        Phone.visit(game, -7, 0);
        Phone.press(Phone.SELECT);
        assertEquals("钱不够", game.popupText);
        assertEquals(0, GameCanvas.itemStats[0][1]);
        leave(game);

        int row = GameCanvas.merchantCell / 100;
        int col = GameCanvas.merchantCell % 100;
        // With turns at 0, this visit can't be the third counted one that ends the day.
        GameCanvas.turns = 0;
        Phone.visit(game, -11, 0);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        // The merchant's second entry is item 3, at 600. One sale closes his list, and his cell is
        // freed on leaving.
        assertEquals(1, GameCanvas.itemStats[3][1]);
        assertEquals(200, GameCanvas.money);
        assertEquals(0, GameCanvas.actionPhase);
        leave(game);
        assertEquals(0, game.collisionLayer[row][col]);
    }

    @Test
    public void jinlianVisitsCostMoneyAndGiftsRaiseFavour() throws Exception {
        GameCanvas game = Phone.freshDay();
        Phone.visit(game, -4, 0);
        leave(game);
        assertEquals(500, GameCanvas.money);
        assertEquals(55, GameCanvas.favor);
        assertEquals(70, GameCanvas.stamina);

        // Day 7 is divisible by 7, so the weekly prompt shows and option 0 opens the gift list.
        // Giving item 4 then costs 50 stamina and raises favor from 55 to 63.
        GameCanvas.day = 7;
        GameCanvas.stamina = 100;
        GameCanvas.itemStats[4][1] = 1;
        Phone.visit(game, -4, 0);
        assertEquals(2, GameCanvas.actionPhase);
        Phone.press(Phone.SELECT);
        assertEquals("好感增加了", game.popupText);
        assertEquals(0, GameCanvas.itemStats[4][1]);
        assertEquals(50, GameCanvas.stamina);
        assertEquals(55 + 5 + 1 + 2, GameCanvas.favor);
        leave(game);
    }

    @Test
    public void martialHallTrainsAndItsContestPaysByMartial() throws Exception {
        GameCanvas game = Phone.freshDay();
        Phone.visit(game, -5, 0);
        leave(game);
        assertEquals(12, GameCanvas.martial);
        assertEquals(900, GameCanvas.money);
        assertEquals(90, GameCanvas.stamina);

        // Day 29 with martial 90 gets the contest's winning line. The scene has no prompt, so
        // entering alone plays it; it pays 2000 and sets quest6State to 1.
        GameCanvas.day = 29;
        GameCanvas.martial = 90;
        Phone.enter(game, -5);
        Phone.leave();
        Phone.onMap(game);
        assertEquals(2900, GameCanvas.money);
        assertEquals(1, GameCanvas.quest6State);
    }

    @Test
    public void innFightPaysOnceThenTheInnFeeds() throws Exception {
        GameCanvas game = Phone.freshDay();
        // Day 15 falls within the brawl's days, 14 to 21. With martial 61, stepping in (option 0)
        // pays 500 and sets quest3State to 2, which ends the brawl scene.
        GameCanvas.day = 15;
        GameCanvas.martial = 61;
        Phone.visit(game, -6, 0);
        leave(game);
        assertEquals(1500, GameCanvas.money);
        assertEquals(2, GameCanvas.quest3State);

        GameCanvas.stamina = 50;
        // On the same day the meal prompt now shows: eating costs 100 and gives 15 stamina.
        Phone.visit(game, -6, 0);
        leave(game);
        assertEquals(1400, GameCanvas.money);
        assertEquals(65, GameCanvas.stamina);
    }

    @Test
    public void pharmacyAndAcademyCarryQuestFourToItsReward() throws Exception {
        GameCanvas game = Phone.freshDay();
        // Day 14 gives the pharmacy's errand, which has no prompt and sets quest4State to 1. The
        // academy then pays 100 and sets it to 2.
        GameCanvas.day = 14;
        Phone.enter(game, -7);
        leave(game);
        assertEquals(1, GameCanvas.quest4State);
        Phone.enter(game, -8);
        leave(game);
        assertEquals(2, GameCanvas.quest4State);
        assertEquals(1100, GameCanvas.money);

        // Days 22 to 28 at state 2 send the player back to the pharmacy. The pharmacy's thanks and
        // the academy's state-4 reward together add 1100, reaching 2200. Turns are reset so none
        // of these visits ends the day.
        GameCanvas.day = 22;
        GameCanvas.turns = 0;
        Phone.enter(game, -8);
        leave(game);
        assertEquals(3, GameCanvas.quest4State);
        Phone.visit(game, -7, 1);
        leave(game);
        assertEquals(4, GameCanvas.quest4State);
        GameCanvas.turns = 0;
        Phone.enter(game, -8);
        leave(game);
        assertEquals(5, GameCanvas.quest4State);
        assertEquals(2200, GameCanvas.money);

        Phone.visit(game, -8, 0);
        leave(game);
        assertEquals(12, GameCanvas.literary);
        assertEquals(2100, GameCanvas.money);
    }

    @Test
    public void treasureGroundWantsTheMapToDig() throws Exception {
        GameCanvas game = Phone.freshDay();
        // Digging without item 10 shows a popup and leaves the prompt open (actionPhase 1).
        // Looking around then moves exactly one of two things: stamina by a step of 20, or money
        // by a step of 100.
        Phone.visit(game, -9, 1);
        assertTrue(game.popupText.startsWith("听说是有宝物"));
        assertEquals(1, GameCanvas.actionPhase);
        Phone.choose(0);
        leave(game);
        assertEquals(1, Math.abs(GameCanvas.stamina - 100) / 20 + Math.abs(GameCanvas.money - 1000) / 100);

        GameCanvas.itemStats[10][1] = 1;
        Phone.visit(game, -9, 1);
        assertEquals(0, GameCanvas.itemStats[10][1]);
        leave(game);
    }

    @Test
    public void paidWorkPaysWithAOneTimeBonusAfterDayFour() throws Exception {
        GameCanvas game = Phone.freshDay();
        // Day 5 is past day four, so the first work pays 200 or 300 and sets quest5State to 2.
        // Option 1 leaves without pay.
        GameCanvas.day = 5;
        Phone.visit(game, -10, 0);
        leave(game);
        assertTrue(GameCanvas.money == 1200 || GameCanvas.money == 1300);
        assertEquals(90, GameCanvas.stamina);
        assertEquals(2, GameCanvas.quest5State);
        int money = GameCanvas.money;
        Phone.visit(game, -10, 1);
        leave(game);
        assertEquals(money, GameCanvas.money);
    }

    @Test
    public void thugsJoinedThenBeatenThenPay() throws Exception {
        GameCanvas game = Phone.freshDay();
        // Option 0 at the first meeting joins the thugs.
        Phone.visit(game, -12, 0);
        leave(game);
        assertEquals(1, GameCanvas.quest1State);

        // The next day's thugs, as placeMerchantAndThugs() marks them.
        GameCanvas.thugsCell = 1305;
        // The cell must also hold -12, since Phone.enter finds places by their marker.
        game.collisionLayer[13][5] = -12;
        // With martial 71 the fight (option 1) is won, paying 1000 and freeing the thugs' cell.
        // Afterwards, option 0 at state 2 takes their 500.
        GameCanvas.martial = 71;
        Phone.visit(game, -12, 1);
        leave(game);
        assertEquals(2000, GameCanvas.money);
        assertEquals(2, GameCanvas.quest1State);
        assertEquals(0, game.collisionLayer[13][5]);

        GameCanvas.turns = 0;
        game.collisionLayer[13][5] = -12;
        Phone.visit(game, -12, 0);
        leave(game);
        assertEquals(2500, GameCanvas.money);
    }

    @Test
    public void shopBuyerQuestTakesTheNightPearlFor3000() throws Exception {
        GameCanvas game = Phone.freshDay();
        // Day 21 with quest2State at 1 or less brings the buyer's notice, and leaving it (option
        // 1) sets quest2State to 2.
        GameCanvas.day = 21;
        Phone.visit(game, -3, 1);
        leave(game);
        assertEquals(2, GameCanvas.quest2State);

        // Holding item 8 now brings the sale prompt. Selling pays 3000 and sets quest2State to 4.
        GameCanvas.itemStats[8][1] = 1;
        Phone.visit(game, -3, 0);
        leave(game);
        assertEquals(4, GameCanvas.quest2State);
        assertEquals(0, GameCanvas.itemStats[8][1]);
        assertEquals(4000, GameCanvas.money);
    }
}
