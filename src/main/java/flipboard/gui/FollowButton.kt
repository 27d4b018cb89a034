package flipboard.gui

import android.content.Context
import android.support.v7.widget.AppCompatButton
import android.util.AttributeSet
import flipboard.app.R
import flipboard.service.FlapClient
import flipboard.service.Section
import flipboard.toolbox.events.NoopSubscriber
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.subscribeOnIo

/**
 * Follows or unfollows its section on a tap. The follow runs in performClick, so it still happens
 * when the button's holder sets its own click listener.
 */
class FollowButton(context: Context, attrs: AttributeSet? = null) : AppCompatButton(context, attrs) {

    private var section: Section? = null
    private var from: String? = null
    var isFollowing = false
        private set

    init {
        updateLabel()
    }

    fun setFrom(from: String) {
        this.from = from
    }

    fun setSection(section: Section) {
        if (section !== this.section) isFollowing = false
        this.section = section
        updateLabel()
    }

    private fun updateLabel() {
        setText(if (isFollowing) R.string.following_button else R.string.follow_button)
        isSelected = isFollowing
    }

    override fun performClick(): Boolean {
        section?.let { toggle(it) }
        return super.performClick()
    }

    private fun toggle(section: Section) {
        val follow = !isFollowing
        isFollowing = follow
        updateLabel()
        val id = section.meta.remoteid
        (if (follow) FlapClient.client.follow(id, from) else FlapClient.client.unfollow(id))
            .subscribeOnIo().observeOnMain()
            .subscribe(object : NoopSubscriber<Any>() {
                override fun onError(e: Throwable) {
                    // Not changed on the server: show the state as it was.
                    if (this@FollowButton.section === section) {
                        isFollowing = !follow
                        updateLabel()
                    }
                }
            })
    }
}
