package flipboard.service

import flipboard.model.FirstRunSection
import flipboard.model.TocSection

/** A section with its metadata. */
class Section(val meta: TocSection) {

    constructor(firstRunSection: FirstRunSection, title: String?) : this(TocSection().apply {
        remoteid = firstRunSection.remoteid
        this.title = title
        feedType = firstRunSection.feedType
        imageURL = firstRunSection.imageURL
    })
}
