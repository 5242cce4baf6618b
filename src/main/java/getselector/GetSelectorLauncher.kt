package getselector

import selectorerrors.SelectorCallback

// Launches the credential selector for a get request; failures go to the callback.
class GetSelectorLauncher(private val callback: SelectorCallback) {
    fun callback() = callback
}
