/*
 * Worked example: space becomes "+", é (0xE9) becomes %E9, and U+0628 is cut to its low byte,
 * giving %28.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class UrlEncodeTest {

    @Test
    public void keepsSafeCharsAndEncodesTheLowByteOfOthers() {
        assertEquals("aZ09.-*_+%3A%2F%2C%0A%E9%28",
                ContactListScreen.urlEncode("aZ09.-*_ :/,\n\u00e9\u0628"));
    }
}
