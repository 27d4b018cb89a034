package flipboard.model

/** A kind of section page: its name and how many items it holds (0: one group, however many it has). */
class SectionPageTemplate(val name: String, val itemCount: Int)
