/*
 * Lookup table for 15 speed-limit signs, from 10 to 150 in steps of 10. Two maps turn a speed
 * string into a normal or a green sign drawable id, stored as text and parsed back when read. Two
 * parallel arrays give the sign and the speed for a list position. speedList guards every map
 * lookup, so an unknown speed yields -1 or an empty string rather than a null.
 */
package org.telvinex.wmespeedhelper;

import android.content.Context;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class speedSignal {
    private Map<String, String> speedSignMap = new HashMap<String, String>();
    private Map<String, String> speedSignMapGreen = new HashMap<String, String>();
    /**
     * Membership list used by contains and the getSign methods; matching is exact, so "50" is
     * found but "50 " or "fifty" is not.
     */
    private List speedList = Arrays.asList("10", "20", "30", "40", "50", "60", "70", "80", "90", "100", "110", "120", "130", "140", "150");
    /**
     * imgId and speedId are parallel: index i holds the sign and the speed (i+1)*10, so index 4 is
     * k50 and "50"; the list screen relies on this order.
     */
    private Integer[] imgId = {
            R.drawable.k10, R.drawable.k20, R.drawable.k30, R.drawable.k40, R.drawable.k50,
            R.drawable.k60, R.drawable.k70, R.drawable.k80, R.drawable.k90, R.drawable.k100,
            R.drawable.k110, R.drawable.k120, R.drawable.k130, R.drawable.k140, R.drawable.k150
    };
    private String[] speedId = {
            "10", "20", "30", "40", "50",
            "60", "70", "80", "90", "100",
            "110", "120", "130", "140", "150"
    };

    public speedSignal(Context context) {
        // Each value is stored as the decimal text of the resource id and turned back into an int
        // by getSign and getSignGreen.
        speedSignMap.put("10", String.valueOf(R.drawable.k10));
        speedSignMap.put("20", String.valueOf(R.drawable.k20));
        speedSignMap.put("30", String.valueOf(R.drawable.k30));
        speedSignMap.put("40", String.valueOf(R.drawable.k40));
        speedSignMap.put("50", String.valueOf(R.drawable.k50));
        speedSignMap.put("60", String.valueOf(R.drawable.k60));
        speedSignMap.put("70", String.valueOf(R.drawable.k70));
        speedSignMap.put("80", String.valueOf(R.drawable.k80));
        speedSignMap.put("90", String.valueOf(R.drawable.k90));
        speedSignMap.put("100", String.valueOf(R.drawable.k100));
        speedSignMap.put("110", String.valueOf(R.drawable.k110));
        speedSignMap.put("120", String.valueOf(R.drawable.k120));
        speedSignMap.put("130", String.valueOf(R.drawable.k130));
        speedSignMap.put("140", String.valueOf(R.drawable.k140));
        speedSignMap.put("150", String.valueOf(R.drawable.k150));
        speedSignMapGreen.put("10", String.valueOf(R.drawable.kg10));
        speedSignMapGreen.put("20", String.valueOf(R.drawable.kg20));
        speedSignMapGreen.put("30", String.valueOf(R.drawable.kg30));
        speedSignMapGreen.put("40", String.valueOf(R.drawable.kg40));
        speedSignMapGreen.put("50", String.valueOf(R.drawable.kg50));
        speedSignMapGreen.put("60", String.valueOf(R.drawable.kg60));
        speedSignMapGreen.put("70", String.valueOf(R.drawable.kg70));
        speedSignMapGreen.put("80", String.valueOf(R.drawable.kg80));
        speedSignMapGreen.put("90", String.valueOf(R.drawable.kg90));
        speedSignMapGreen.put("100", String.valueOf(R.drawable.kg100));
        speedSignMapGreen.put("110", String.valueOf(R.drawable.kg110));
        speedSignMapGreen.put("120", String.valueOf(R.drawable.kg120));
        speedSignMapGreen.put("130", String.valueOf(R.drawable.kg130));
        speedSignMapGreen.put("140", String.valueOf(R.drawable.kg140));
        speedSignMapGreen.put("150", String.valueOf(R.drawable.kg150));
    }

    /**
     * Returns the id text without parsing it, or an empty string for a speed not in the list.
     */
    public String getSign(String speed, int flag) {
        return (speedList.contains(speed)) ? speedSignMap.get(speed) : "";
    }

    public int getSign(String speed) {
        // Example: getSign("50") gives R.drawable.k50 and getSign("55") gives -1, so callers test
        // for -1 before using the id.
        return (speedList.contains(speed)) ? Integer.parseInt(speedSignMap.get(speed)) : -1;
    }

    public int getSignGreen(String speed) {
        return (speedList.contains(speed)) ? Integer.parseInt(speedSignMapGreen.get(speed)) : -1;
    }

    public boolean contains(String speed) {
        return (speedList.contains(speed));
    }

    /**
     * Returns the array itself rather than a copy, so a caller's changes to it also show up in
     * getSpeedImg.
     */
    public Integer[] getId() {
        return imgId;
    }

    /**
     * position must be 0 to 14; any other value throws ArrayIndexOutOfBoundsException, as getSpeed
     * does too.
     */
    public int getSpeedImg(int position) {
        return imgId[position];
    }

    public String getSpeed(int position) {
        return speedId[position];
    }
}
