package app.insets

import android.view.View

// The decor view whose system bars the insets controllers show and hide.
class DecorInsets(@JvmField val view: View)
