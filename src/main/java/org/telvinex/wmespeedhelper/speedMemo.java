package org.telvinex.wmespeedhelper;

import android.content.Context;
import android.location.Location;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Record of what the user collects: the speed shown and the last confirmed one, the latest GPS
 * fix (latitude -1 until the first fix) and the saved entries. The entries are shared by every
 * speedMemo of the process, so that saveData writes the same entries the screens saved.
 */
public class speedMemo {
    private static final List<JSONObject> savedSpeeds = new ArrayList<JSONObject>();
    private int shownSpeed;
    private int lastSpeed;
    private double lastLat = -1;
    private double lastLng = -1;
    private float lastBearing;
    private long lastTimeStamp;
    private Location lastLocation;

    public speedMemo(Context context) {
    }

    public void setShownSpeed(int speed) {
        shownSpeed = speed;
    }

    public int getShownSpeed() {
        return shownSpeed;
    }

    public void setLastSpeed(int speed) {
        lastSpeed = speed;
    }

    public int getLastSpeed() {
        return lastSpeed;
    }

    public void setLastLat(double lat) {
        lastLat = lat;
    }

    public double getLastLat() {
        return lastLat;
    }

    public void setLastLng(double lng) {
        lastLng = lng;
    }

    public double getLastLng() {
        return lastLng;
    }

    public void setLastBearing(float bearing) {
        lastBearing = bearing;
    }

    public void setLastTimeStamp(long timeStamp) {
        lastTimeStamp = timeStamp;
    }

    public void setLastLocation(Location location) {
        lastLocation = location;
    }

    // Adds one entry: the speed and position given, with the bearing and time of the latest fix.
    public void saveLoc(int speed, double lat, double lng) {
        JSONObject entry = new JSONObject();
        try {
            entry.put("speed", speed);
            entry.put("lat", lat);
            entry.put("lng", lng);
            entry.put("bearing", lastBearing);
            entry.put("timestamp", lastTimeStamp);
        } catch (JSONException e) {
            // Only thrown for NaN or infinite numbers, which a location never holds.
            throw new IllegalArgumentException(e);
        }
        savedSpeeds.add(entry);
    }

    public int getSpeedJsonSize() {
        return savedSpeeds.size();
    }

    public String getSpeedJSON(int j) {
        return savedSpeeds.get(j).toString();
    }

    public void resetAll() {
        savedSpeeds.clear();
        shownSpeed = 0;
        lastSpeed = 0;
        lastLat = -1;
        lastLng = -1;
        lastBearing = 0;
        lastTimeStamp = 0;
        lastLocation = null;
    }
}
