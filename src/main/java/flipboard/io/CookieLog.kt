/*
 * Provides the "cookies" logger that TrustedHostCookieJar uses to report rejected cookies.
 */
package flipboard.io

import flipboard.util.Log2

object CookieLog {
    internal val log = Log2.getLogger(Log2.defaultMode, "cookies")
}
