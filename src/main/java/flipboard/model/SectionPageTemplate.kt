package flipboard.model

/** A page layout of a section, chosen by name. */
class SectionPageTemplate(var name: String = "", var minWidthDp: Int = 0, var minHeightDp: Int = 0)
