// Stand-in for the maker's core library (cat.rokubun.core), which can't be had: only the members
// this library calls.
package cat.rokubun.core.data.location;

import android.location.LocationListener;

/**
 * A source of position fixes that the app hands to Wals.
 */
public interface LocationProvider {

    void requestLocationUpdates(LocationListener listener);

    void removeLocationUpdates(LocationListener listener);
}
