/*
 * Pins UnitConverter's formatting and bucketing at their edges: DMS and DMM coordinate text, the
 * compass sectors and the accuracy levels.
 */
package com.cyvevia.gpstoolkit.utilities;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UnitConverterTest {

    @Test
    public void dmsAndDmmTruncateMarkHemispheresAndFixZero() {
        // 0.8788*60 = 52.728 and 0.2093*60 = 12.558: minutes and seconds are cut, not rounded.
        assertEquals("33°52'43'' S", UnitConverter.convertLatitudeToDMS(-33.8788));
        assertEquals("151°12'33'' E", UnitConverter.convertLongitudeToDMS(151.2093));
        // At zero the hemisphere letter is dropped and a padded form is expected. For DMM that
        // form has no minute mark.
        assertEquals("00°00'00''", UnitConverter.convertLatitudeToDMS(0));
        assertEquals("00°00'00''", UnitConverter.convertLongitudeToDMS(0));
        assertEquals("00°00.00", UnitConverter.convertCoordinateToDMM(0));
        // 0.0004 minutes rounds up to the third decimal.
        assertEquals("10°0.001'", UnitConverter.convertCoordinateToDMM(10 + 0.0004 / 60));
        // Just west of the prime meridian the degree is 0 and the sign is kept.
        assertEquals("-0°30'", UnitConverter.convertCoordinateToDMM(-0.5));
    }

    @Test
    public void headingSectorsAndAccuracyBandsMeetAtTheirEdges() {
        int[] edges = {22, 68, 113, 158, 203, 248, 293, 338};
        String[] points = {"N", "NE", "E", "SE", "S", "SW", "W", "NW", "N"};
        // Each edge is the last degree of its sector, so 22 gives N and 23 gives NE. Past 338 the
        // heading wraps to N, hence nine points for eight edges.
        for (int i = 0; i < edges.length; i++) {
            assertEquals(" " + points[i], UnitConverter.headingSymbol(edges[i]));
            assertEquals(" " + points[i + 1], UnitConverter.headingSymbol(edges[i] + 1));
        }
        double[] limits = {10, 20, 25, 35, 50};
        for (int i = 0; i < limits.length; i++) {
            // Limits are inclusive upper bounds: 10 scores 5 and 10.1 scores 4, down to 50 at 1
            // and 50.1 at 0.
            assertEquals(5 - i, UnitConverter.accuracyLevel(limits[i]));
            assertEquals(4 - i, UnitConverter.accuracyLevel(limits[i] + 0.1));
        }
    }
}
