/*
 * Decides whether web requests to a host should be blocked, using a host list downloaded from a
 * config URL. updateFromConfig cancels any earlier download and, when a URL is given and blocking
 * is enabled, starts a file load. The bytes from that load go through AdBlockListLoader into
 * loadHostsFromBytes, which replaces AdBlockHosts.blockedHosts. isHostBlocked checks a host and
 * each of its dot suffixes against that set. blockedResponse gives an empty text/plain
 * WebResourceResponse for a blocked request.
 */
package flipboard.io

import android.webkit.WebResourceResponse
import flipboard.app.DevUtil
import flipboard.model.ConfigSetting
import flipboard.service.AppManager
import flipboard.service.AppSettings
import flipboard.toolbox.events.BlockListSubscriber
import rx.Subscription
import java.io.ByteArrayInputStream

object AdBlocker {
    private val contentType = "text/plain"
    private val charset = "utf-8"
    private val emptyBody = "".toByteArray(charset = Charsets.UTF_8)

    /**
     * Returns true if the BlockAdsInWebViews setting is on and the app-wide
     * flag allows blocking.
     */
    private fun isBlockingEnabled(): Boolean =
            AppSettings.getSettings().BlockAdsInWebViews && DevUtil.isEnabled

    /**
     * Kept so the next updateFromConfig can cancel a download that is still running.
     */
    private var blockListSubscription: Subscription? = null

    /**
     * Serialises updates so two concurrent calls cannot both replace the subscription field.
     */
    @Synchronized
    fun updateFromConfig(config: ConfigSetting) {
        // This cancel runs even when the new config has no URL or blocking is off; the host set
        // already loaded is kept.
        blockListSubscription?.unsubscribe()
        config.AdBlockListUrl?.let { url ->
            if (isBlockingEnabled()) {
                AppManager.loadFile(url).let { fileLoader ->
                    blockListSubscription = fileLoader
                            .observe()
                            .doOnNext(AdBlockListLoader)
                            .doOnError(AdBlockListErrorHandler)
                            .subscribe(BlockListSubscriber<Any?>())
                    // Loading starts only after the observer chain has been subscribed.
                    fileLoader.startLoading()
                }
            }
        }
    }

    fun blockedResponse(): WebResourceResponse =
            WebResourceResponse(contentType, charset, ByteArrayInputStream(emptyBody))

    fun loadHostsFromBytes(bytes: ByteArray) {
        // "\r\n" comes first so a CRLF counts as one break: "a.com\r\nb.com" gives {"a.com",
        // "b.com"}. Duplicate lines collapse in the set.
        String(bytes).split("\r\n", "\n", "\r").toHashSet().let { hosts ->
            if (AdBlockHosts.log.isEnabled) {
                AdBlockHosts.log.info("Done adding host names, got ${hosts.size} of them")
            }

            // The whole set is swapped in one assignment, so readers see either the old set or the
            // new one.
            AdBlockHosts.blockedHosts = hosts
        }
    }

    /**
     * Returns false when blocking is disabled or no list has loaded yet.
     */
    fun isHostBlocked(hostName: String): Boolean =
            if (isBlockingEnabled() && AdBlockHosts.blockedHosts.isNotEmpty()) {
                if (AdBlockHosts.log.isEnabled) AdBlockHosts.log.info("Processing $hostName")

                // For "ads.x.example.com" it tests "ads.x.example.com", "x.example.com",
                // "example.com", then "com", and stops at the first match or when the extractor
                // returns null.
                generateSequence({ hostName }, HostSuffixExtractor)
                        .firstOrNull { AdBlockHosts.blockedHosts.contains(it) }
                        ?.let { matchedComponent ->
                            if (AdBlockHosts.log.isEnabled) {
                                AdBlockHosts.log.info("Blocked $hostName based on its component $matchedComponent")
                            }
                            true
                        } ?: false
            } else {
                false
            }
}
