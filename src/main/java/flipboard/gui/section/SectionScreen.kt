package flipboard.gui.section

/** A screen that shows one section. */
open class SectionScreen
