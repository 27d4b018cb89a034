package flipboard.app

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import flipboard.model.SectionPageTemplate
import flipboard.service.FlipboardManager

/**
 * Placeholder in the settings branch only: just the members the settings screen calls, as the
 * first commit's AppInfo has them (the io area joins the real object).
 */
object AppInfo {
    @JvmStatic
    fun getInstance(): FlipboardApplication = FlipboardApplication.instance

    @JvmStatic
    fun getVersionName(): String = "4.0.13"

    @JvmStatic
    fun getVersionNameShort(): String = "4.0.13"

    @JvmStatic
    fun getBuildNumber(): Int = 4208

    @JvmStatic
    fun getAvailableTemplates(): List<SectionPageTemplate> = emptyList()

    @JvmStatic
    fun restartApp(activity: Activity, restartIntent: Intent) {
        restartIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        val intent = PendingIntent.getActivity(activity, 0, restartIntent, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        (activity.getSystemService(Context.ALARM_SERVICE) as AlarmManager).set(AlarmManager.RTC, System.currentTimeMillis() + 100, intent)
        activity.moveTaskToBack(true)
        System.exit(0)
    }

    @JvmStatic
    fun applyFontScale() {
        val prefs = FlipboardManager.instance.prefs
        if (prefs.contains("pref_font_size")) {
            val scale = prefs.getString("pref_font_size", "100")!!.toInt() / 100.0f
            val metrics = getInstance().resources.displayMetrics
            metrics.scaledDensity = Math.round(scale * metrics.density * 8).toFloat() / 8
        }
    }
}
