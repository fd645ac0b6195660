package io.github.dalranor.sunnytv.feature.ui

/**
 * Content type of an indexed grid item.
 */
class ItemsIndexedTypeAlt(
  private val items: List<*>
) : Function1<Int, Any?> {
  override fun invoke(index: Int): Any? {
    // No content type; the lookup still fails on an index out of range.
    items[index]
    // Every valid index yields null, so all items share one content type.
    return null
  }
}
