package functions

// An action that takes nothing and gives one value.
interface MainThreadAction : () -> Any?

// A callback that takes one value and gives one back.
interface PushCallback : (Any?) -> Any?
