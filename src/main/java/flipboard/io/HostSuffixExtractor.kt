package flipboard.io

/**
 * Drops the leftmost label of a host name; returns null once no dot is left.
 */
internal object HostSuffixExtractor : (String) -> String? {
    override fun invoke(hostSuffix: String) = hostSuffix.let { host ->
        host.indexOf('.').let {
            // "a.b.c" gives "b.c"; "c" has no dot and comes back unchanged.
            if (it == -1) host else host.substring(it + 1, host.length)
        }.let {
            // An unchanged host maps to null, which ends generateSequence.
            if (it == host) null else it
        }
    }
}
