package flipboard.toolbox

object StringFormatter {
    @JvmStatic
    fun format(format: String, vararg args: Any?): String = String.format(format, *args)
}
