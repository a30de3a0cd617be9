/*
 * Writes the postponement time and the postponed versionCode in one edit, so they are stored as a
 * pair; apply writes them without blocking the dialog's thread.
 */
package app.domains

import android.content.DialogInterface
import android.content.SharedPreferences

// The update prompt's Later: this version is postponed from now.
class UpdateLaterListener(private val prefs: SharedPreferences, private val entry: AppEntry) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        prefs.edit()
            .putLong("update_later_at", System.currentTimeMillis())
            .putInt("update_later_code", entry.versionCode)
            .apply()
    }
}
