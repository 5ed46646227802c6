// Stand-in for the maker's core library (cat.rokubun.core), which can't be had: only the members
// this library calls.
package cat.rokubun.core.logger.listeners;

/**
 * Receives the lines of a logger: its column names once, then one line per record.
 */
public interface LineListener {

    void onHeader(String line);

    void onNewLineReceived(String line);
}
