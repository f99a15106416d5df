/*
 * Turns a per-item contentType function into an index lookup over items for lazy lists.
 */
package dev.rallavia.ui.screens

class ItemContentTypeAt(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<*>,
) : Function1<Int, Any?> {
    public override operator fun invoke(index: Int): Any? {
        return contentType(items.get(index))
    }
}
