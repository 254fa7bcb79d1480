package org.belbera.yaac.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LatLongDistanceTest
{
    // Land's End 50 03'59"N 005 42'53"W to John o' Groats 58 38'38"N 003 04'12"W:
    // 968.9 km, initial bearing 009 07'11"
    private static final double LAT1 = 50 + 3 / 60.0 + 59 / 3600.0;
    private static final double LON1 = -(5 + 42 / 60.0 + 53 / 3600.0);
    private static final double LAT2 = 58 + 38 / 60.0 + 38 / 3600.0;
    private static final double LON2 = -(3 + 4 / 60.0 + 12 / 3600.0);

    @Test
    public void distanceAndBearing()
    {
        assertEquals(968900.0, LatLongDistance.computeDistance(LAT1, LON1, LAT2, LON2), 100.0);
        assertEquals(9 + 7 / 60.0 + 11 / 3600.0, LatLongDistance.computeBearing(LAT1, LON1, LAT2, LON2), 0.001);
        // the way back heads south-south-west, a bearing in the upper range
        assertEquals(191.27, LatLongDistance.computeBearing(LAT2, LON2, LAT1, LON1), 0.01);
    }
}
