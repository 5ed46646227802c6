// Stand-in for the maker's core library (cat.rokubun.core), which can't be had: only the members
// this library calls.
package cat.rokubun.core.data.location;

public class Location {

    private final double latitude;
    private final double longitude;
    private final double height;
    private final long time;

    public Location(double latitude, double longitude, double height, long time) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.height = height;
        this.time = time;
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
