package replay

import android.view.View

// Whether the view has left the screen (root view) it was on when the check was made.
class ScreenChangeCheck(private val view: View) {
    private val root: View = view.rootView

    fun invoke(): Boolean = view.rootView !== root
}
