package flipboard.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.TextView
import flipboard.app.R
import flipboard.io.RequestLogStore
import flipboard.service.FlipboardManager

/** A titled screen of one kind: the user's accounts or the request log. */
class GenericFragmentActivity : FlipboardActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = intent.getStringExtra(EXTRA_TITLE)
        when (intent.getIntExtra(EXTRA_TYPE, 0)) {
            TYPE_ACCOUNTS -> showList(this, FlipboardManager.instance.currentUser.accounts.values.map { it.service + ": " + it.profile.screenname.orEmpty() }, R.string.settings_accounts_none)
            TYPE_REQUEST_LOG -> showList(this, RequestLogStore.entries().map { "${it.httpMethod} ${it.statusCode} ${it.url}" }, R.string.settings_request_log_none)
        }
    }

    companion object {
        const val EXTRA_TITLE = "title"
        const val EXTRA_TYPE = "fragment_type"
        const val TYPE_ACCOUNTS = 2
        const val TYPE_REQUEST_LOG = 3

        @JvmStatic
        fun createIntent(context: Context, title: String, fragmentType: Int, navFrom: String): Intent =
            Intent(context, GenericFragmentActivity::class.java)
                .putExtra(EXTRA_TITLE, title).putExtra(EXTRA_TYPE, fragmentType).putExtra("nav_from", navFrom)

        /** Shows [rows] as a list, or [emptyText] when there are none; gives the list. */
        @JvmStatic
        fun showList(activity: Activity, rows: List<CharSequence>, emptyText: Int): ListView {
            val frame = FrameLayout(activity)
            val list = ListView(activity)
            val empty = TextView(activity)
            empty.setText(emptyText)
            empty.setPadding(32, 32, 32, 32)
            list.adapter = ArrayAdapter(activity, android.R.layout.simple_list_item_1, rows)
            list.emptyView = empty
            frame.addView(list)
            frame.addView(empty)
            activity.setContentView(frame)
            return list
        }
    }
}
