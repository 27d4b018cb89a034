/*
 * Holds Moat client-level key strings and a client id; isMoatEnabled reports false for every ad
 * without reading it.
 */
package flipboard.util

import flipboard.model.Ad

object MoatHelper {
    private val clientId = "YOUR_MOAT_CLIENT_ID"
    private val MOAT_CLIENT_LEVEL_1 = "moatClientLevel1"
    private val MOAT_CLIENT_LEVEL_2 = "moatClientLevel2"
    private val MOAT_CLIENT_LEVEL_3 = "moatClientLevel3"
    
    @JvmStatic
    fun isMoatEnabled(ad: Ad): Boolean {
        return false
    }
}
