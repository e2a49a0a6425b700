/*
 * Checks that ProfileInfo survives its own text form, and that fromString turns away text of
 * another class and null.
 */
package com.alrevik.common.serverapi.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ProfileInfoTest {

    @Test
    public void roundTripThroughText() {
        ProfileInfo profile = new ProfileInfo();
        profile.setEmail("ann@example.com");
        profile.setFirstName("Ann");
        profile.setWeight(61000);
        profile.setTimezone(5.5f);
        ProfileInfo back = ProfileInfo.fromString(ProfileInfo.toString(profile));
        assertEquals("ann@example.com", back.getEmail());
        assertEquals("Ann", back.getFirstName());
        assertEquals(61000, back.getWeight());
        // Height was never set, so -1 is the value a fresh profile carries through the round trip.
        assertEquals(-1, back.getHeight());
        assertEquals(5.5f, back.getTimezone(), 0f);
    }

    @Test
    public void otherClassesAndNullAreRefused() {
        // toString accepts any object, but fromString returns null for anything that is not a
        // ProfileInfo.
        assertNull(ProfileInfo.fromString(ProfileInfo.toString(new ArrayList<String>())));
        assertNull(ProfileInfo.fromString(null));
    }
}
