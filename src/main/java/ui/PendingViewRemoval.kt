package ui

import android.view.View

// A view to take out of its parent.
class PendingViewRemoval(val view: View)
