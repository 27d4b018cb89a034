package flipboard.activities

import android.os.Bundle
import flipboard.flip.FlipView
import flipboard.gui.section.SectionScreen
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ActivityRouter

/** One section on its own, as a row that opens a section (ActivityRouter.openSection) shows it. */
class SectionActivity : FlipboardActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val remoteid = intent.getStringExtra(ActivityRouter.EXTRA_SECTION_ID) ?: return finish()
        val user = FlipboardManager.instance.currentUser
        val section = user.findSection(remoteid) ?: Section(remoteid, null).also { user.sections.add(it) }
        val flipView = FlipView(this)
        SectionScreen(this, section, flipView)
        setContentView(flipView)
        section.fetch()
    }
}
