/*
 * Maps an index to the key of items[index]; an out-of-range index throws.
 */
package dev.rallavia.ui.screens

class ItemKeyAt(
    private val key: Function1<Any?, Any?>,
    private val items: List<*>,
) : Function1<Int, Any?> {
    public override operator fun invoke(index: Int): Any? {
        return key(items.get(index))
    }
}
