package flipboard.io

import flipboard.app.AppInfo
import flipboard.json.JsonFileSerializer
import flipboard.service.FlipboardManager
import flipboard.toolbox.persist.DiskPersister
import java.io.File

/** Where the user's favourites and their version are kept on disk, per user. */
object FavoritesStore {

    @JvmStatic
    fun store(): DiskPersister = DiskPersister(File(AppInfo.getInstance().filesDir, "favorites"), JsonFileSerializer())

    @JvmStatic
    fun key(): String = "favorites-" + FlipboardManager.instance.currentUser.uid

    @JvmStatic
    fun versionKey(): String = "favorites-version-" + FlipboardManager.instance.currentUser.uid
}
