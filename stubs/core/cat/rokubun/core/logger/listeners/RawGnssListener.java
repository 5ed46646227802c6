// Stand-in for the maker's core library (cat.rokubun.core), which can't be had: only the members
// this library calls, on Android's GNSS measurement callbacks.
package cat.rokubun.core.logger.listeners;

import android.location.GnssClock;
import android.location.GnssMeasurement;
import android.location.GnssMeasurementsEvent;

import java.util.Locale;

/**
 * One "Raw" line per GNSS measurement, with the receiver clock of its event.
 */
public class RawGnssListener extends GnssMeasurementsEvent.Callback {

    private static final String HEADER = "Raw,TimeNanos,FullBiasNanos,BiasNanos,Svid,ConstellationType,"
            + "TimeOffsetNanos,State,ReceivedSvTimeNanos,ReceivedSvTimeUncertaintyNanos,Cn0DbHz,"
            + "PseudorangeRateMetersPerSecond,AccumulatedDeltaRangeMeters,CarrierFrequencyHz";

    private final LineListener lineListener;

    public RawGnssListener(LineListener lineListener) {
        this.lineListener = lineListener;
        lineListener.onHeader(HEADER);
    }

    @Override
    public void onGnssMeasurementsReceived(GnssMeasurementsEvent event) {
        GnssClock clock = event.getClock();
        for (GnssMeasurement m : event.getMeasurements()) {
            lineListener.onNewLineReceived(String.format(Locale.ENGLISH,
                    "Raw,%d,%d,%f,%d,%d,%f,%d,%d,%d,%f,%f,%f,%f",
                    clock.getTimeNanos(), clock.getFullBiasNanos(), clock.getBiasNanos(),
                    m.getSvid(), m.getConstellationType(), m.getTimeOffsetNanos(), m.getState(),
                    m.getReceivedSvTimeNanos(), m.getReceivedSvTimeUncertaintyNanos(), m.getCn0DbHz(),
                    m.getPseudorangeRateMetersPerSecond(), m.getAccumulatedDeltaRangeMeters(),
                    m.hasCarrierFrequencyHz() ? m.getCarrierFrequencyHz() : 0f));
        }
    }
}
