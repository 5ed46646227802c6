package cat.rokubun.wals.downloader.model;

/**
 * Values of the format query. The request stores name().
 */
public enum Format {

    JSON
}
