package flipboard.toolbox

/** Text formatting, as [StringFormatter.format]. */
object Format {
    @JvmStatic
    fun format(format: String, vararg args: Any?): String = StringFormatter.format(format, *args)
}
