package flipboard.service

/** A section of the user's (placeholder in the settings branch: the home area writes this class). */
open class Section
