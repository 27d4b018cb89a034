/*
 * Holds the shared set of blocked host names and the ad-block logger.
 */
package flipboard.io

import flipboard.util.Log2

object AdBlockHosts {
    internal val log = Log2.getLogger(Log2.defaultMode, "adbBock")

    internal var blockedHosts : Set<String> = emptySet()
}
