/*
 * Holds one node of the access-point answer as Gson fills it, matching field names to JSON keys; a
 * key absent from the JSON leaves a double at 0 and an object at null.
 */
package cat.rokubun.wals.downloader.model;

import java.util.List;

/**
 * One node of the WALS service's answer, as Gson reads it:
 * {"geometry":{"coordinates":[lon,lat,alt]},"properties":{"bssid":..,"error":..,"hw_bias":..,"hw_bias_error":..}}
 */
public class AccessPointResults {

    private Geometry geometry;
    private Properties properties;

    public Geometry getGeometry() {
        return geometry;
    }

    public Properties getProperties() {
        return properties;
    }

    public static class Geometry {

        private List<Double> coordinates;

        public List<Double> getCoordinates() {
            return coordinates;
        }
    }

    public static class Properties {

        private String bssid;
        private double error;
        /**
         * The underscore names must equal the JSON keys hw_bias and hw_bias_error, or Gson leaves
         * these at 0.
         */
        private double hw_bias;
        private double hw_bias_error;

        public String getBssid() {
            return bssid;
        }

        public double getError() {
            return error;
        }

        public double getHw_bias() {
            return hw_bias;
        }

        public double getHw_bias_error() {
            return hw_bias_error;
        }
    }
}
