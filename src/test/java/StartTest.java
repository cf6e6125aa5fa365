/*
 * Starts the MIDlet and walks the start screen by key presses, checking the static settings on
 * GameCanvas and what the app reads back after a restart. toMainMenu waits for state 2 and then
 * state 0, the path every later test takes before it presses keys. The settings and key tests
 * overwrite the static fields before restarting, so their checks pass only if the values come back
 * from storage.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The start screen on its own: start, options and keys, help, credits, exit. */
public class StartTest extends MidletTest {

    void toMainMenu() throws Exception {
        start();
        waitState(2);
        waitState(0);
    }

    @Test
    public void startsThroughLoadingAndSplashToTheMainMenu() throws Exception {
        start();
        waitState(2);
        // The job names are already loaded by the time state 2 is reached.
        assertEquals(3, PlayerData.jobNames.length);
        assertNotNull(game.gameScreen);
        waitState(0);
    }

    @Test
    public void settingsAreSavedAndReadBackAfterARestart() throws Exception {
        toMainMenu();
        press(UP, DOWN, DOWN, FIRE);
        waitState(24);
        press(FIRE);
        waitState(5);
        press(RIGHT, DOWN, DOWN, LEFT, FIRE);
        waitState(0);
        assertEquals(1, GameCanvas.proxyMode);
        assertEquals(2, GameCanvas.connectionMode);
        // The fields are zeroed before the restart, so the checks after it prove the values were
        // read back and not left over.
        GameCanvas.proxyMode = 0;
        GameCanvas.connectionMode = 0;
        restart();
        waitState(0);
        assertEquals(1, GameCanvas.proxyMode);
        assertEquals(2, GameCanvas.connectionMode);
    }

    @Test
    public void remappedKeysAreSavedAndDriveTheMenusAfterARestart() throws Exception {
        toMainMenu();
        press(DOWN, FIRE);
        waitState(24);
        press(DOWN, FIRE);
        waitState(25);
        // The first key pressed becomes up, as the check after the restart shows; later presses
        // use 8 and 5 where the other tests use down and fire.
        press('2', '8', '4', '6', '5', '1', '3');
        waitState(0);
        // Given other values before the restart, so the check depends on the stored mapping.
        GameCanvas.keyUp = 1;
        GameCanvas.keyDown = 2;
        restart();
        waitState(0);
        assertEquals('2', GameCanvas.keyUp);
        // Under the first remap the menus answer 8 as down and 5 as fire.
        press('8', '2', '8', '5');
        waitState(24);
        press('8', '5');
        waitState(25);
        // a second remap with keys that the first one gave other meanings
        press('8', '2', '6', '4', '1', SOFT_LEFT, SOFT_RIGHT);
        waitState(0);
        assertEquals('8', GameCanvas.keyUp);
        // Up and fire under the second mapping lead to state 19.
        press('8', '1');
        waitState(19);
        // GameCanvas fields are static and outlive this test, so they are set to 1 through 7 in
        // the order of the remap.
        GameCanvas.keyUp = 1;
        GameCanvas.keyDown = 2;
        GameCanvas.keyLeft = 3;
        GameCanvas.keyRight = 4;
        GameCanvas.keyFire = 5;
        GameCanvas.keySoftLeft = 6;
        GameCanvas.keySoftRight = 7;
    }

    @Test
    public void helpShowsTheVersionCreditsPageAndExitOpensItsLink() throws Exception {
        toMainMenu();
        press(DOWN, DOWN, FIRE);
        waitState(6);
        press(DOWN, DOWN, DOWN, DOWN, UP);
        // The test helper field reads the private helpTexts by reflection; the version shows on
        // the last help page.
        waitFor("the version on the last help page", () -> java.util.Arrays.toString(
                (String[]) field(game.startScreen, "helpTexts")).contains("1.2.3"));
        press(SOFT_RIGHT, DOWN, FIRE);
        waitState(22);
        press(SOFT_RIGHT, DOWN, FIRE);
        waitState(28);
        // Fire on state 28 ends the MIDlet, and the last request it makes is the link it opens.
        press(FIRE);
        waitEnded();
        assertEquals("http://189hi.cn", requests.get(requests.size() - 1));
    }
}
