package flipboard.toolbox

/** Text formatting the app uses everywhere. */
object StringFormatter {

    @JvmStatic
    fun orDefault(text: String?, defaultValue: String): String = if (text.isNullOrEmpty()) defaultValue else text

    /** [format] filled with [args]; with no args the text is taken as it is. */
    @JvmStatic
    fun format(format: String, vararg args: Any?): String = if (args.isEmpty()) format else String.format(format, *args)
}
