/*
 * Drives the skill board of the MIDlet with key presses against the in-memory GameServer and
 * checks both the board's own fields and the server's Hero record. Each test first calls
 * openSkills, which seeds the server-side hero before entering the game, so the enter-game answer
 * carries those points and levels, and then opens the board in state 7. The refusal helper is used
 * only on cells the board rejects, because it waits for a message before it goes on.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The skill tree: browse, the upgrade rules, description, reset, hotkeys, save and leave. */
public class SkillTest extends MidletTest {

    SkillBoardState board;
    /**
     * The server's own record of the character, which shows what the client actually sent.
     */
    GameServer.Hero hero;

    // a warrior of level 1 with 3 points, "Стойкость (пассив)" at its maximum and "Атака" learned
    void openSkills(String name) throws Exception {
        // Job 0 takes BOARDS[0] on the server: row 0 holds skills 1, 2, 3 and row 1 holds 5, 4 and
        // an empty cell, and the cursor moves below walk these cells.
        hero = server.newHero(server.newAccount(name, "pass1"), 0, name, (byte) 0, (byte) 0);
        hero.skillPoints = 3;
        // Skill 4 at 5 equals MAX_LEVEL[4], and skill 5 at 1 equals MAX_LEVEL[5], so neither can
        // be raised further.
        hero.skillLevels[4] = 5;
        hero.skillLevels[5] = 1;
        // The seeding has to happen before entering, since the enter-game answer is where the
        // client reads points and levels.
        enterGame(name, "pass1");
        board = game.hud.skillBoard;
        // Fire from the game state opens the board, and state 7 is the board itself.
        press(FIRE);
        waitState(7);
    }

    // fire on the cell, then the message it gives, dismissed
    String refusal() throws Exception {
        // The caller must stand on a cell the board refuses: an accepted upgrade shows no message,
        // so the wait below would not be met.
        press(FIRE);
        waitFor("a message", () -> game.currentScreen.messageText != null);
        String text = game.currentScreen.messageText;
        // Fire again dismisses the message and returns to state 7, so the next press acts on the
        // board.
        press(FIRE);
        waitState(7);
        return text;
    }

    @Test
    public void browsingAndTheUpgradeRules() throws Exception {
        openSkills("skills1");
        // The cursor opens on column 2 of row 0, which holds skill 3.
        assertEquals(2, board.column);
        assertEquals("\u041d\u0435\u0434\u043e\u0441\u0442\u0430\u0442\u043e\u0447\u043d\u043e \u043e\u0447\u043a\u043e\u0432", refusal());
        press(LEFT);
        assertEquals(1, board.column);
        assertEquals("\u041d\u0435 \u0441\u043e\u043e\u0442\u0432\u0435\u0442\u0441\u0442\u0432\u0443\u0435\u0442 \u0432\u0435\u0442\u043e\u0447\u043d\u043e\u0439 \u0441\u0438\u0441\u0442\u0435\u043c\u0435 \u0441\u043a\u0438\u043b\u043e\u0432", refusal());
        // Row 1, column 1 holds skill 4, seeded at its maximum.
        press(DOWN);
        assertEquals(1, board.row);
        assertEquals("\u0423\u0440\u043e\u0432\u0435\u043d\u044c \u043c\u0430\u043a\u0441\u0438\u043c\u0430\u043b\u044c\u043d\u044b\u0439", refusal());
        // Row 1, column 0 holds skill 5, seeded at level 1, its maximum, yet it is refused with a
        // different text than skill 4.
        press(LEFT);
        assertEquals("\u041d\u0435 \u043c\u043e\u0433\u0443\u0442 \u0441\u043a\u0438\u043b\u044b \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u044f\u0442\u044c\u0441\u044f", refusal());
        // Up to skill 1, which is raised twice, then skill 2, raised once: all three seeded points
        // are spent and stay in addedLevels until a save.
        press(UP, FIRE, FIRE, RIGHT, FIRE);
        assertEquals(2, board.addedLevels[0][0]);
        assertEquals(1, board.addedLevels[0][1]);
        assertEquals(0, board.points);
        press(LEFT);
        assertEquals("\u041e\u0442\u0441\u0443\u0441\u0442\u0432\u0438\u0435 \u043e\u0447\u043a\u043e\u0432", refusal());

        // The soft left menu is state 11, and its first item opens the description (state 80) of
        // the cell under the cursor.
        press(SOFT_LEFT);
        waitState(11);
        press(FIRE);
        waitState(80);
        assertTrue(String.join(" ", board.descriptionLines).contains("\u041d\u0430\u0432\u044b\u043a \u0423\u0434\u0430\u0440"));
        press(SOFT_RIGHT);
        waitState(11);
        // The third menu item drops the unsaved levels, so addedLevels goes back to 0 and points
        // back to 3.
        press(DOWN, DOWN, FIRE);
        waitState(7);
        assertEquals(0, board.addedLevels[0][0]);
        assertEquals(3, board.points);
    }

    @Test
    public void hotkeysTakeLearnedActiveSkillsAndStay() throws Exception {
        openSkills("skills2");
        // Column 0 of row 0 is skill 1, which is not learned, so key 1 only gives a message.
        press(LEFT, LEFT);
        press('1');
        assertEquals("\u041e\u0434\u0438\u043d \u0438\u043b\u0438 \u0431\u043e\u043b\u044c\u0448\u0435 \u043d\u0430\u0432\u044b\u043a\u043e\u0432", game.currentScreen.messageText);
        // Fire dismisses it; row 1, column 1 is the passive skill 4, which key 3 refuses as well.
        press(FIRE, DOWN, RIGHT, '3');
        assertTrue(game.currentScreen.messageText.startsWith("\u041f\u0430\u0430\u0441\u044b\u0432\u043d\u044b\u0435"));
        // Skill 5 is learned and active: key 9 puts it in hotkeys[3], and pressing 9 again clears
        // that slot to -1.
        press(FIRE, LEFT, '9');
        assertEquals(5, game.player.hotkeys[3][0]);
        press('9');
        assertEquals(-1, game.player.hotkeys[3][0]);
        // The fourth menu item leads to state 15, where down and fire put skill 5 into slot 1.
        press(SOFT_LEFT, DOWN, DOWN, DOWN, FIRE);
        waitState(15);
        press(DOWN, FIRE);
        waitState(7);
        assertEquals(5, game.player.hotkeys[1][0]);
        // The client sends its slots in packet 4210, and the server copies them into hero.hotkeys.
        waitFor("the slot on the stand-in", () -> hero.hotkeys[1] == 5);
        // Entering again reads the slots back from the server's enter-game answer, which writes
        // out hero.hotkeys.
        enterGame("skills2", "pass1");
        assertEquals(5, game.player.hotkeys[1][0]);
    }

    @Test
    public void saveSendsTheRaisedLevelsAndLeavingDropsThem() throws Exception {
        openSkills("skills3");
        // Adds one level to skill 1, then goes to the fifth menu item, which saves.
        press(LEFT, LEFT, FIRE, SOFT_LEFT, DOWN, DOWN, DOWN, DOWN);
        waitState(11);
        press(FIRE);
        // The server checks packet 4207 against MAX_LEVEL and the points, then answers with the
        // board, and that answer moves the added level into levels.
        waitFor("the saved board", () -> board.levels[0][0] == 1 && board.addedLevels[0][0] == 0);
        // One of the three points is spent, so the server keeps 2 and the board reads the same
        // value from the answer.
        assertEquals(1, hero.skillLevels[1]);
        assertEquals(2, hero.skillPoints);
        assertEquals(2, board.points);
        press(SOFT_LEFT, DOWN, DOWN, DOWN, DOWN, FIRE);
        waitState(0);
        press(FIRE);
        waitState(7);
        // An unsaved level followed by soft right leaves the board: the added level is dropped and
        // the server still holds level 1.
        press(LEFT, LEFT, FIRE, SOFT_RIGHT);
        waitState(0);
        assertEquals(0, board.addedLevels[0][0]);
        assertEquals(1, hero.skillLevels[1]);
    }
}
