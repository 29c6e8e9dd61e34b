package com.velnovel.android.da.common.sdk.entities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import org.junit.Test;

public class PhoneNumberTest {

    @Test
    public void geographicNumberGivesCountryAndAreaCode() {
        PhoneNumber number = new PhoneNumber("+1 650 253 0000", "US");
        assertEquals("US", number.getCountryIso());
        assertEquals("650", number.getAreaCode());
        assertFalse(number.isShortCode());
        assertFalse(number.isTollFree());
    }

    @Test
    public void shortCodesAndTollFreeNumbersAreTold() {
        assertTrue(new PhoneNumber("112", "DE").isShortCode());
        assertFalse(new PhoneNumber("+86 138 0013 8000", "CN").isShortCode());
        assertTrue(new PhoneNumber("+1 800 555 0199", "US").isTollFree());
    }

    @Test
    public void parsedNumberSurvivesJavaSerialization() throws Exception {
        PhoneNumber number = new PhoneNumber("+1 650 253 0000", "US");

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(number);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            assertEquals(number, in.readObject());
        }
    }
}
