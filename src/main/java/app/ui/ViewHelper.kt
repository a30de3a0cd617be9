@file:JvmName("ViewHelper")

package app.ui

import android.view.View
import app.events.EventContext

fun setInsetsListener(view: View, listener: EventContext) = view.setOnApplyWindowInsetsListener(listener)
