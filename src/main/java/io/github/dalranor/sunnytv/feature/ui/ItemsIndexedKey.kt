package io.github.dalranor.sunnytv.feature.ui

/**
 * Item key of an indexed grid item.
 */
class ItemsIndexedKey(
  private val key: Function2<Int, Any?, Any>,
  private val items: List<*>
) : Function1<Int, Any> {
  /**
   * The key receives the index and its element. An index outside items throws before key runs.
   */
  override fun invoke(index: Int): Any = key(index, items[index])
}
