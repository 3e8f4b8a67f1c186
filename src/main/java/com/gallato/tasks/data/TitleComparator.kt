/*
 * Sorts tasks alphabetically by title, ignoring case through lowercase; a non-Task element makes
 * the cast throw.
 */
package com.gallato.tasks.data

import kotlin.comparisons.compareValues

class TitleComparator<T> : Comparator<T> {
  override fun compare(a: T, b: T): Int { val cmp = (a as Task).title.lowercase(); val cmp2 = (b as Task).title.lowercase(); return compareValues(cmp, cmp2)
  }
}
