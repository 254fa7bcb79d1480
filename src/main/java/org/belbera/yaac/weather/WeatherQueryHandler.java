package org.belbera.yaac.weather;

import org.belbera.aprs.Message;
import org.belbera.yaac.YAAC;
import org.belbera.yaac.core.QueryResponder;
import org.belbera.yaac.io.BeaconData;
import org.belbera.yaac.io.Transmitter;
import org.belbera.yaac.pluginapi.AbstractQueryHandler;

/**
 * Answers the "?WX" query: when the station's beacon reports the weather and there are current
 * readings, the weather beacon goes out on the port the query came from; otherwise nothing.
 */
public class WeatherQueryHandler extends AbstractQueryHandler
{
    @Override
    public void handleQuery(Message query)
    {
        BeaconData beacon = YAAC.getBeaconData();
        if (beacon.enabled && beacon.useWeather && !WeatherDistributor.getInstance().getCurrentWeather().isEmpty())
        {
            Transmitter.getInstance().queue(new QueryResponder.OnePortFrameWrapper(beacon, query.getAx25Frame().sourcePort));
        }
    }
}
