package org.belbera.yaac.pluginapi;

import org.belbera.aprs.Message;

/**
 * Answers one kind of APRS query for the QueryResponder, which it is registered with under the
 * query's name including the leading "?" (such as "?IGATE").
 */
public abstract class AbstractQueryHandler
{
    /**
     * Answers a query, typically by queueing a reply on the Transmitter.
     *
     * @param query a general query (org.belbera.aprs.Query) or a query directed to this station
     *            (org.belbera.aprs.MessageMessage)
     */
    public abstract void handleQuery(Message query);
}
