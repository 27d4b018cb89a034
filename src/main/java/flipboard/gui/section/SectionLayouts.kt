package flipboard.gui.section

import flipboard.model.SectionPageTemplate

/** The section page templates. */
object SectionLayouts {

    private val templates = listOf(
            SectionPageTemplate("single", 0, 0),
            SectionPageTemplate("double", 320, 480),
            SectionPageTemplate("grid", 600, 800))

    /** The templates that fit a screen of [widthDp] x [heightDp]. */
    @JvmStatic
    fun getTemplates(widthDp: Int, heightDp: Int): List<SectionPageTemplate> =
            templates.filter { it.minWidthDp <= widthDp && it.minHeightDp <= heightDp }
}
