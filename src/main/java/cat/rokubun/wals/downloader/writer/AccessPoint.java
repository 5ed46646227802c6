package cat.rokubun.wals.downloader.writer;

import cat.rokubun.core.data.location.Location;

/**
 * One Wi-Fi access point as the WALS service knows it: its position, the error of that position,
 * and the hardware bias of its ranging with the error of that bias.
 */
public class AccessPoint {

    private final Location coordinates;
    private final String bssid;
    private final double error;
    private final double hwBias;
    private final double hwBiasError;

    public AccessPoint(Location coordinates, String bssid, double error, double hwBias, double hwBiasError) {
        this.coordinates = coordinates;
        this.bssid = bssid;
        this.error = error;
        this.hwBias = hwBias;
        this.hwBiasError = hwBiasError;
    }

    public Location getCoordinates() {
        return coordinates;
    }

    public String getBssid() {
        return bssid;
    }

    public double getError() {
        return error;
    }

    public double getHwBias() {
        return hwBias;
    }

    public double getHwBiasError() {
        return hwBiasError;
    }
}
