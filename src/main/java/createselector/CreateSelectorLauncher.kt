package createselector

import selectorerrors.SelectorCallback

// Launches the credential selector for a create request; failures go to the callback.
class CreateSelectorLauncher(private val callback: SelectorCallback) {
    fun callback() = callback
}
