package flipboard.toolbox

object MapUtil {
    @JvmStatic
    fun isEmpty(s: String?): Boolean = s == null || s.isEmpty()
}
