package valmeMex.valmeMex.data;

/**
 * How the web app asks for location updates. The priority takes the values of Play services'
 * location priorities (100 high accuracy, 102 balanced power, 104 low power, 105 no power).
 */
public class LocationConfigurationParams {

    // Android's own LocationManager takes only a minimum time between updates, so the desired
    // interval is kept as given but does not steer the updates.
    private final long desiredInterval;
    /**
     * This is used in milliseconds as Android's minimum time between updates. LocationManager
     * turns a negative value into 0.
     */
    private final long minimumInterval;
    /**
     * Only 100 picks GPS in LocationManager; every other value, unknown ones included, uses the
     * network provider.
     */
    private final int priority;

    public LocationConfigurationParams(long desiredInterval, long minimumInterval, int priority) {
        this.desiredInterval = desiredInterval;
        this.minimumInterval = minimumInterval;
        this.priority = priority;
    }

    public long getMinimumInterval() {
        return minimumInterval;
    }

    public int getPriority() {
        return priority;
    }
}
