/*
 * Provider kinds; WalsRequestBuilder.provider stores the chosen constant's name() as a string.
 */
package cat.rokubun.wals.downloader.model;

public enum WalsProviderType {

    WAPE,
    SURVEY,
    GNSSPROC
}
