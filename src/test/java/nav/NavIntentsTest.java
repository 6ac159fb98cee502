package nav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class NavIntentsTest {
    @Test public void frameEncodingKeyedByCar() {
        assertEquals("4142", NavIntents.encodeForCar("AB", "0000000000000000"));
        assertEquals("be42", NavIntents.encodeForCar("AB", "ff00000000000000"));
        assertEquals("be42", NavIntents.encodeForCar("AB", " FF00000000000000 "));
        assertEquals("c490", NavIntents.encodeForCar("Đ", "0000000000000000"));
        assertEquals("003132333435363708", NavIntents.encodeForCar("012345678", "3000000000000000"));
        assertEquals("1|0|1|X", NavIntents.encodeForCar("1|0|1|X", "00000000000000"));
        assertEquals("1|0|1|X", NavIntents.encodeForCar("1|0|1|X", "000000000000000g"));
        assertEquals("1|0|1|X", NavIntents.encodeForCar("1|0|1|X", null));
        assertNull(NavIntents.encodeForCar(null, "0000000000000000"));
    }
}
