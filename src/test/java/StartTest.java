import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest extends MidletTest {

    @Test
    public void startsThroughLoadingAndSplashToTheMainMenu() throws Exception {
        start();
        waitState(2);
        assertEquals(3, PlayerData.jobNames.length);
        assertNotNull(game.gameScreen);
        waitState(0);
    }
}
