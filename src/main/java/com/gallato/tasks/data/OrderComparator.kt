/*
 * Sorts ascending by Task order; any non-Task element makes the cast throw.
 */
package com.gallato.tasks.data

import kotlin.comparisons.compareValues

class OrderComparator<T> : Comparator<T> {
  override fun compare(a: T, b: T): Int { val order = (a as Task).order; val order2 = (b as Task).order; return compareValues(order, order2)
  }
}
