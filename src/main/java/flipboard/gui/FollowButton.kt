/*
 * Shows whether the current user follows a section, and flips that on a click. A click sends a
 * follow or unfollow request on an IO thread, and the answer is handled on the main thread. On
 * success, the section's remote id is added to or removed from the user's followed sections, and
 * the user is stored again through FlipboardManager. The label, colour and selected state are then
 * redrawn from that set. A busy flag stops a second click from starting another request until the
 * first one answers.
 */
package flipboard.gui

import android.content.Context
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import flipboard.app.R
import flipboard.model.Ad
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.subscribeOnIo
import flipboard.util.Log2

/**
 * Follows or unfollows its section through the server; the user's followed sections keep the
 * answer. It shows "Follow" or "Following".
 */
class FollowButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FLTextView(context, attrs) {

    var section: Section? = null
        private set
    var ad: Ad? = null
        private set
    private var from: String? = null
    private var inverted = false
    /**
     * True from sending a request until its answer or error arrives; reset clears it too.
     */
    private var busy = false

    init {
        updateState()
    }

    /** A click follows or unfollows, also when the host sets its own click listener. */
    override fun performClick(): Boolean {
        // The toggle runs before the click listeners. A host listener that reads isFollowing still
        // sees the old state, because the set changes only once the server answers.
        toggleFollow()
        return super.performClick()
    }

    fun reset() {
        section = null
        ad = null
        busy = false
        updateState()
    }

    fun setInverted(inverted: Boolean) {
        this.inverted = inverted
        updateState()
    }

    fun setSection(section: Section?) {
        this.section = section
        updateState()
    }

    fun setAd(ad: Ad?) {
        this.ad = ad
    }

    fun setFrom(from: String?) {
        this.from = from
    }

    fun isFollowing(): Boolean = section?.let { FlipboardManager.instance.currentUser.isFollowing(it) } ?: false

    /** Asks the server to follow (or unfollow) the section and keeps the answer on the user. */
    fun toggleFollow() {
        val target = section ?: return
        // Ignores clicks while a request is pending, so two quick taps cannot send the same
        // request twice.
        if (busy) return
        busy = true
        // The direction comes from the user's set at click time. For example, a section not yet
        // followed gives follow = true and a follow request that carries from.
        val follow = !isFollowing()
        val client = FlapClient.client
        (if (follow) client.follow(target.remoteId, from) else client.unfollow(target.remoteId))
                .subscribeOnIo()
                .observeOnMain()
                .subscribe({ result ->
                    busy = false
                    // A failed result leaves the set unchanged, so updateState shows the old state
                    // again.
                    if (result.success) {
                        val user = FlipboardManager.instance.currentUser
                        if (follow) user.followedSections.add(target.remoteId) else user.followedSections.remove(target.remoteId)
                        FlipboardManager.instance.setUser(user)
                    }
                    updateState()
                }, { error ->
                    busy = false
                    log.warning("follow of ${target.remoteId} failed: $error")
                    updateState()
                })
    }

    private fun updateState() {
        val following = isFollowing()
        setText(if (following) R.string.following_button else R.string.follow_button)
        val colorRes = if (inverted) R.color.white else R.color.brand_red
        setTextColor(ContextCompat.getColor(context, colorRes))
        // Selected while following, so a state-dependent background can tell the two states apart.
        isSelected = following
    }

    companion object {
        private val log = Log2.getLogger("follow")
    }
}
