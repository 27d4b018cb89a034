package flipboard.toolbox

/** Formats strings with their arguments; a string without arguments is returned as is. */
object StringFormatter {
    @JvmStatic
    fun format(format: String, vararg args: Any?): String = if (args.isEmpty()) format else String.format(format, *args)
}
