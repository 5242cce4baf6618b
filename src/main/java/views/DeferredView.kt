package views

// A view whose work is done later.
class DeferredView
