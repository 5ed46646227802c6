/*
 * Holds the parameters of a download request, built through the nested WalsRequestBuilder. Each
 * builder setter stores one value and returns the builder, so calls can be chained in any order
 * before build(). build() copies the builder's current values into the request's final fields,
 * which the getters then return unchanged. Any setter that is never called leaves its field null.
 * The enum setters keep only the constant's name, so the request holds plain strings and numbers.
 */
package cat.rokubun.wals.downloader.model;

import java.util.List;

/**
 * Every field may be null, and the two lists are the same objects the caller passed in, so later
 * changes to those lists show through the getters.
 */
public class WalsRequest {

    private final String format;
    private final Integer nSamples;
    private final List<String> nodesIds;
    private final String provider;
    private final String bbox;
    private final Double latitude;
    private final Double longitude;
    private final Integer radius;
    private final String email;
    private final List<String> nodeType;

    /**
     * Private, so the builder is the only way to create a request; values are read from the
     * builder at the moment build() runs.
     */
    private WalsRequest(WalsRequestBuilder walsRequestBuilder) {
        this.format = walsRequestBuilder.format;
        this.nSamples = walsRequestBuilder.nSamples;
        this.nodesIds = walsRequestBuilder.nodesIds;
        this.provider = walsRequestBuilder.provider;
        this.bbox = walsRequestBuilder.bbox;
        this.latitude = walsRequestBuilder.latitude;
        this.longitude = walsRequestBuilder.longitude;
        this.radius = walsRequestBuilder.radius;
        this.email = walsRequestBuilder.email;
        this.nodeType = walsRequestBuilder.nodeType;
    }

    public String getFormat() {
        return format;
    }

    public Integer getNSamples() {
        return nSamples;
    }

    public List<String> getNodesIds() {
        return nodesIds;
    }

    public String getProvider() {
        return provider;
    }

    public String getBbox() {
        return bbox;
    }

    public Double getLatitude () {
        return latitude;
    }

    public Double getLongitude () {
        return longitude;
    }

    public Integer getRadius () {
        return radius;
    }

    public String getEmail() {
        return email;
    }

    public List<String> getNodeType() {
        return nodeType;
    }

    public static class WalsRequestBuilder {

        private String format;
        private Integer nSamples;
        private List<String> nodesIds;
        private String provider;
        private String bbox;
        private Double latitude;
        private Double longitude;
        private Integer radius;
        private String email;
        private List<String> nodeType;

        public WalsRequestBuilder email(String email) {
            this.email = email;
            return this;
        }

        /**
         * Stores format.name() rather than the constant, so passing null throws
         * NullPointerException here instead of at build time.
         */
        public WalsRequestBuilder format(Format format) {
            this.format = format.name();
            return this;
        }

        public WalsRequestBuilder nSamples(Integer nSamples) {
            this.nSamples = nSamples;
            return this;
        }

        /**
         * Keeps the given list reference as is; the request built later shares it.
         */
        public WalsRequestBuilder nodesId(List<String> nodesIds) {
            this.nodesIds = nodesIds;
            return this;
        }

        /**
         * Converts the constant to its name; for example WalsProviderType.SURVEY is stored as
         * "SURVEY".
         */
        public WalsRequestBuilder provider(WalsProviderType provider) {
            this.provider = provider.name();
            return this;
        }

        public WalsRequestBuilder bbox(String bbox) {
            this.bbox = bbox;
            return this;
        }

        public WalsRequestBuilder latitude(Double latitude) {
            this.latitude = latitude;
            return this;
        }

        public WalsRequestBuilder longitude(Double longitude) {
            this.longitude = longitude;
            return this;
        }

        public WalsRequestBuilder radius(Integer radius) {
            this.radius = radius;
            return this;
        }

        public WalsRequestBuilder nodeType(List<String> nodeType) {
            this.nodeType = nodeType;
            return this;
        }

        /**
         * Each call makes a new request from the builder's current values, so one builder can
         * produce several requests that share any list references.
         */
        public WalsRequest build() {
            WalsRequest walsRequest = new WalsRequest(this);
            validateUserObject(walsRequest);
            return walsRequest;
        }

        private void validateUserObject(WalsRequest request) {

        }
    }

}
