/*
 * Pads a view by the union of the status and navigation bars so its content ends clear of them. A
 * 24 bar at the top and a 48 bar at the bottom give top padding 24 and bottom padding 48.
 */
package app.events

import android.view.View
import android.view.WindowInsets
import androidx.core.view.WindowInsetsCompat

// Insets listener that pads the view by the system bars.
class SystemBarsPadding : View.OnApplyWindowInsetsListener {
    override fun onApplyWindowInsets(view: View, insets: WindowInsets): WindowInsets {
        val bars = WindowInsetsCompat.toWindowInsetsCompat(insets).getInsets(WindowInsetsCompat.Type.systemBars())
        view.setPadding(bars.left, bars.top, bars.right, bars.bottom)
        return insets
    }
}
