/*
 * Rx callbacks for the block-list download; the loader hands the downloaded file's bytes to
 * AdBlocker.
 */
package flipboard.io

import flipboard.service.FileLoader
import rx.functions.Action1

internal object AdBlockListLoader : Action1<Any> {
    /**
     * Null contents are skipped, so the current host set stays unchanged.
     */
    override fun call(fileLoader: Any) {
        (fileLoader as FileLoader).contents()?.let { bytes ->
            AdBlocker.loadHostsFromBytes(bytes)
        }
    }
}

internal object AdBlockListErrorHandler : Action1<Any?> {
    override fun call(value: Any?) {
    }
}
