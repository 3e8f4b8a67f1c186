package com.gallato.tasks.data

import kotlin.comparisons.compareValues

/**
 * Every item must be a Task or the cast throws.
 */
class CreatedAtDescComparator<T> : Comparator<T> {
  override fun compare(a: T, b: T): Int {
		// Operands swapped so newer tasks come first
		val r1 = (b as Task).createdAt; val r2 = (a as Task).createdAt; return compareValues(r1, r2)
	}
}
