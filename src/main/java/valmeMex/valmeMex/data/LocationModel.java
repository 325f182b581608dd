package valmeMex.valmeMex.data;

import android.location.Location;

import com.google.gson.JsonObject;

/**
 * A location as the web app receives it.
 */
public class LocationModel {

    private final Location location;

    public LocationModel(Location location) {
        this.location = location;
    }

    /**
     * @return a JSON object with lat, lng, accuracy (m), altitude (m), speed (m/s), heading
     * (degrees) and time (ms since the epoch). It holds only numbers, so no single quote.
     */
    public String toJSON() {
        JsonObject json = new JsonObject();
        // Fields the Location lacks still get numbers, because Location returns 0 for a missing
        // altitude, speed or bearing. The web app can't tell those from real zeros.
        json.addProperty("lat", location.getLatitude());
        json.addProperty("lng", location.getLongitude());
        json.addProperty("accuracy", location.getAccuracy());
        json.addProperty("altitude", location.getAltitude());
        json.addProperty("speed", location.getSpeed());
        json.addProperty("heading", location.getBearing());
        json.addProperty("time", location.getTime());
        return json.toString();
    }
}
