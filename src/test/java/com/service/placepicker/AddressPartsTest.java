/*
 * Checks how AddressParts splits one address line into a street and a city. Without a comma, the
 * cut falls just before the postal code. With a postal-code pattern given, the cut falls at the
 * comma after the house number.
 */
package com.service.placepicker;

import static org.junit.Assert.assertEquals;

import com.service.placepicker.EditTextPlace.AddressParts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AddressPartsTest {

    @Test
    public void splitsAtThePostalCodeWhenThereIsNoComma() {
        // Traced: the string holds no comma, so the street keeps "Main St" and the city starts at
        // "12345".
        AddressParts parts = new AddressParts("Main St 12345 Springfield");
        assertEquals("Main St", parts.street);
        assertEquals("12345 Springfield", parts.city);
    }

    @Test
    public void addressEndingWithThePostalCodeKeepsTheHouseNumberInTheStreet() {
        // The postal code is a pattern (split); here it matches "20100 " at the end, so the street
        // runs to the first comma after the house number, not to the comma before it.
        AddressParts parts = new AddressParts("Via Roma, 5, Milano 20100 I", "20100 ?");
        assertEquals("Via Roma, 5", parts.street);
        assertEquals("Milano 20100 I", parts.city);
    }
}
