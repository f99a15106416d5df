package dev.rallavia.ui.screens

// Default content type for lazy list items.
object NullItemContentType : Function1<Any?, Nothing?> {
    /**
     * Ignores the item and always returns null, so every item gets the same value.
     */
    public override operator fun invoke(it: Any?): Nothing? {
        return null
    }
}
