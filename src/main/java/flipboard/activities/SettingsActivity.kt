package flipboard.activities

import android.content.Intent
import android.os.Bundle
import flipboard.app.R

/**
 * Shows one section of the settings (SettingsFragment). Sections opened from here stack up in
 * this screen; going back delivers a section's pending result to the section below it, or makes
 * it this screen's result.
 */
class SettingsActivity : FlipboardActivity() {
    @JvmField
    var pendingRequestCode = 0
    @JvmField
    var pendingResultCode = 0
    @JvmField
    var hasPendingResult = false
    private var sections = ArrayList<Int>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sections = savedInstanceState?.getIntegerArrayList(EXTRA_SECTION) ?: arrayListOf(intent.getIntExtra(EXTRA_SECTION, 0))
        fragmentManager.addOnBackStackChangedListener {
            if (fragmentManager.backStackEntryCount < sections.size - 1) {
                sections.removeAt(sections.size - 1)
                showTitle()
                if (hasPendingResult) {
                    hasPendingResult = false
                    fragmentManager.findFragmentById(android.R.id.content)?.onActivityResult(pendingRequestCode, pendingResultCode, null)
                }
            }
        }
        showTitle()
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction()
                .replace(android.R.id.content, SettingsFragment.newInstance(sections[0], intent.getStringExtra(EXTRA_DIALOG)))
                .commit()
        }
    }

    /** Shows [section] over the current one; back returns to it. */
    fun showSection(section: Int, dialogKey: String?) {
        sections.add(section)
        showTitle()
        fragmentManager.beginTransaction()
            .replace(android.R.id.content, SettingsFragment.newInstance(section, dialogKey))
            .addToBackStack(null)
            .commit()
    }

    private fun showTitle() {
        title = resources.getStringArray(R.array.settings_section_titles).getOrNull(sections.last()) ?: ""
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putIntegerArrayList(EXTRA_SECTION, sections)
    }

    /** Results of screens started by this activity (sign in / sign up) go to the section shown. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        fragmentManager.findFragmentById(android.R.id.content)?.onActivityResult(requestCode, resultCode, data)
    }

    override fun finish() {
        if (hasPendingResult) {
            setResult(pendingResultCode)
        }
        super.finish()
    }

    companion object {
        const val EXTRA_SECTION = "pref_section_key"
        const val EXTRA_DIALOG = "pref_dialog"
    }
}
