/*
 * Static helpers that convert speeds, distances and pressure with fixed factors, format latitude
 * and longitude as degrees with minutes and seconds, map GPS accuracy to a level from 0 to 5, and
 * turn a heading in degrees into a compass label.
 */
package com.cyvevia.gpstoolkit.utilities;

import java.math.RoundingMode;
import java.text.NumberFormat;

public class UnitConverter {
    public static double METERPERSECOND_TO_KMH = 3.6;
    public static double KMH_TO_MPH = 0.62;
    public static double METERPERSECOND_TO_MPH = 2.23;

    public static double METER_TO_MILE = 0.0006214;
    public static double METER_TO_KM = 0.001;
    public static double METER_TO_FEET = 3.2808399;
    public static double FEET_TO_METER = 0.3048;

    public static double INCHES_OF_MERCURY_PER_MILLIBAR = 0.0295301;

    public static String
    convertLatitudeToDMS(double latitude) {
        String dmsCoordinate;
        if (latitude == 0.0)
            dmsCoordinate = "00°00'00''";
        else {
            double tempLatitude;
            tempLatitude = latitude;
            if (latitude < 0.0) {
                tempLatitude = -1.0 * latitude;
            }
            // Each part is truncated, not rounded. For example, 37.7749 gives 37 degrees,
            // 0.7749*60 = 46.494 gives 46 minutes, and 0.494*60 = 29.64 gives 29 seconds, so the
            // result is "37°46'29'' N". Fields are not zero-padded.
            int degree = (int) tempLatitude;
            int minute = (int) ((tempLatitude - degree) * 60);
            int second = (int) ((((tempLatitude - degree) * 60) - minute) * 60);
            if (latitude < 0.0)
                dmsCoordinate = String.format("%d°%d'%d'' S", degree, minute, second);
            else
                dmsCoordinate = String.format("%d°%d'%d'' N", degree, minute, second);
        }
        return dmsCoordinate;
    }

    public static String convertLongitudeToDMS(double longitude) {
        String dmsCoordinate;
        if (longitude == 0.0)
            dmsCoordinate = "00°00'00''";
        else {
            double tempLon = longitude;
            if (longitude < 0.0) {
                tempLon = -1.0 * longitude;
            }
            // Works on the absolute value; the sign only chooses W or E. For example, -122.4194
            // gives 122, then 25.164 gives 25, then 9.84 gives 9, so the result is "122°25'9'' W".
            int degree = (int) tempLon;
            int minute = (int) ((tempLon - degree) * 60);
            int second = (int) ((((tempLon - degree) * 60) - minute) * 60);
            if (longitude < 0.0)
                dmsCoordinate = String.format("%d°%d'%d'' W", degree, minute, second);
            else
                dmsCoordinate = String.format("%d°%d'%d'' E", degree, minute, second);
        }
        return dmsCoordinate;
    }

    public static String convertCoordinateToDMM(double coordinate) {
        String dmmCoordinate;
        // An exact zero returns a fixed string with no hemisphere letter and no trailing minute
        // mark.
        if (coordinate == 0.0)
            dmmCoordinate = "00°00.00";
        else {
            // The degree keeps the sign, because the cast truncates toward zero, while the minutes
            // use the absolute fraction. For example, -12.5 gives "-12°30'".
            int degree = (int) coordinate;
            double minute = Math.abs(coordinate - degree) * 60;
            // The formatter uses the default locale, so the decimal separator in the minutes
            // follows the device locale.
            NumberFormat formatter = NumberFormat.getNumberInstance();
            formatter.setMaximumFractionDigits(3);
            formatter.setRoundingMode(RoundingMode.UP);
            formatter.setGroupingUsed(false);
            dmmCoordinate = formatter.format(minute);
            // (int) -0.5 is 0, so the sign of a coordinate between -1 and 0 is written out.
            dmmCoordinate = String.format("%s%d°%s'", coordinate < 0 && degree == 0 ? "-" : "", degree, dmmCoordinate);
        }
        return dmmCoordinate;
    }

    public static double mpsToMph(double metersPerSecond) {
        return metersPerSecond * METERPERSECOND_TO_MPH;
    }

    public static double mpsToKmh(double metersPerSecond) {
        return metersPerSecond * METERPERSECOND_TO_KMH;
    }

    public static double mphToKmh(double mph) {
        return mph * 1.609344;
    }

    public static double meterToMiles(double meters) {
        return meters * METER_TO_MILE;
    }

    public static double meterToKm(double meters) {
        return meters * METER_TO_KM;
    }

    public static double feetToMeter(double feet) {
        return feet * FEET_TO_METER;
    }

    public static double meterToFeet(double meters) {
        return meters * METER_TO_FEET;
    }

    /**
     * Multiplies by INCHES_OF_MERCURY_PER_MILLIBAR. For example, 1013.25 gives about 29.92.
     */
    public static double millibarsToInchesOfMercury(double millibars) {
        return millibars * INCHES_OF_MERCURY_PER_MILLIBAR;
    }

    public static int accuracyLevel(double accuracyInMeters) {
        int level = 0;

        // Smaller accuracy radii give higher levels. For example, 22 m falls in the "<= 25" band
        // and gives 3, and anything above 50 m, or NaN, stays at 0.
        if (accuracyInMeters <= 10) {
            level = 5;
        } else if (accuracyInMeters <= 20) {
            level = 4;
        } else if (accuracyInMeters <= 25) {
            level = 3;
        } else if (accuracyInMeters <= 35) {
            level = 2;
        } else if (accuracyInMeters <= 50) {
            level = 1;
        }

        return level;
    }

    public static String headingSymbol(int deg) {
        // Every int reaches one of the labels below: a negative value satisfies "<= 22" and a
        // value above 359 satisfies ">= 339", so both map to " N". Each label starts with a space.
        if (deg >= 339 || deg <= 22) {
            return " N";
        }

        if (deg > 22 && deg <= 68) {
            return " NE";
        }

        if (deg > 68 && deg <= 113) {
            return " E";
        }

        if (deg > 113 && deg <= 158) {
            return " SE";
        }

        if (deg > 158 && deg <= 203) {
            return " S";
        }

        if (deg > 203 && deg <= 248) {
            return " SW";
        }

        if (deg > 248 && deg <= 293) {
            return " W";
        }

        if (deg > 293 && deg <= 338) {
            return " NW";
        }
        return "";
    }
}
