/*
 * Shares one KingScript logger, fetched from Logs once at interface initialisation.
 */
package kd.sdk.kingscript.log;

import org.slf4j.Logger;

public interface Loggable {
    Logger logger = Logs.getLogger();
}
