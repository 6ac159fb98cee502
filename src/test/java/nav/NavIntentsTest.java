package nav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class NavIntentsTest {
    @Test public void frameEncodingKeyedByCar() {
        assertEquals("4142", NavIntents.I("AB", "0000000000000000"));
        assertEquals("be42", NavIntents.I("AB", "ff00000000000000"));
        assertEquals("be42", NavIntents.I("AB", " FF00000000000000 "));
        assertEquals("c490", NavIntents.I("Đ", "0000000000000000"));
        assertEquals("003132333435363708", NavIntents.I("012345678", "3000000000000000"));
        assertEquals("1|0|1|X", NavIntents.I("1|0|1|X", "00000000000000"));
        assertEquals("1|0|1|X", NavIntents.I("1|0|1|X", "000000000000000g"));
        assertEquals("1|0|1|X", NavIntents.I("1|0|1|X", null));
        assertNull(NavIntents.I(null, "0000000000000000"));
    }
}
