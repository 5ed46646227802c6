// Stand-in for the maker's core library (cat.rokubun.core), which can't be had: only the members
// this library calls.
package cat.rokubun.core.data.location;

public class Location {

    private final double latitude;
    private final double longitude;
    private final double height;

    // The library's callers pass a fix time but never read it back, so it is not kept.
    public Location(double latitude, double longitude, double height, long time) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.height = height;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getHeight() {
        return height;
    }
}
