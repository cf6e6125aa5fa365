/*
 * Calls GameCanvas's static login, password and nick checks and its raw-to-logical key mapping
 * directly, with the MIDlet started only because the canvas needs the device.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The checks and the key mapping that the forms and screens rest on. */
public class RulesTest extends MidletTest {

    // GameCanvas reads its font from the device
    @Before
    public void device() throws Exception {
        // game is static, so the first test in the class starts the MIDlet and the rest reuse it.
        if (game == null) {
            start();
        }
    }

    @Test
    public void loginsAndPasswordsTakeLatinLettersAndDigitsWithinTheirLength() {
        // Spaces around the login do not fail the check.
        assertTrue(GameCanvas.isValidLogin(" User42 ", 4, 16));
        // Letters outside the Latin alphabet fail.
        assertFalse(GameCanvas.isValidLogin("\u0418\u0433\u0440\u043e\u043a", 4, 16));
        assertFalse(GameCanvas.isValidLogin("us_er", 4, 16));
        // Three and eleven characters both fall outside 4..10.
        assertFalse(GameCanvas.isValidPassword("abc", 4, 10));
        assertFalse(GameCanvas.isValidPassword("abcdefghijk", 4, 10));
    }

    @Test
    public void nicksAreThreeToSixCharacters() {
        assertTrue(GameCanvas.isValidNick("\u0413\u0435\u0440\u043e\u0439"));
        // Three characters with a trailing space still fail, so the space does not count.
        assertFalse(GameCanvas.isValidNick("ab "));
        assertFalse(GameCanvas.isValidNick("abcdefg"));
    }

    @Test
    public void rawCodesMapToTheLogicalKeysAndDigitsPassThrough() {
        // The raw codes of UP and SOFT_RIGHT map to 1 and 7, while 51, the code of the digit 3,
        // comes back unchanged.
        assertEquals(1, GameCanvas.logicalKey(-1));
        assertEquals(7, GameCanvas.logicalKey(-7));
        assertEquals(51, GameCanvas.logicalKey(51));
    }
}
