package flipboard.gui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.widget.ImageView
import com.squareup.picasso.Picasso
import flipboard.activities.FlipboardActivity

/**
 * The avatar of the details page: a tap on [imageView] picks an image through the system picker;
 * the image then shows and [avatarUrl] holds its URL. The picker's answer comes back to a headless
 * fragment, as the activity hands its own results elsewhere.
 */
class AvatarChooserComponent(private val activity: FlipboardActivity, private val imageView: ImageView, private val onChange: () -> Unit) {

    var avatarUrl: String? = null
        private set

    init {
        val manager = activity.supportFragmentManager
        val fragment = manager.findFragmentByTag(TAG) as PickerFragment? ?: PickerFragment().also {
            manager.beginTransaction().add(it, TAG).commitNow()
        }
        fragment.component = this
        imageView.setOnClickListener { fragment.pick() }
    }

    internal fun onPicked(uri: Uri) {
        avatarUrl = uri.toString()
        Picasso.with(activity).load(uri).fit().centerCrop().into(imageView)
        onChange()
    }

    class PickerFragment : Fragment() {
        internal var component: AvatarChooserComponent? = null

        fun pick() {
            startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE), REQUEST_PICK)
        }

        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            val uri = data?.data
            if (requestCode == REQUEST_PICK && resultCode == Activity.RESULT_OK && uri != null) component?.onPicked(uri)
        }
    }

    companion object {
        const val TAG = "avatar_chooser"
        const val REQUEST_PICK = 4711
    }
}
