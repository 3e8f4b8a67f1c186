package com.gallato.tasks.data

/**
 * For example, with low mapped to 2, an unmapped priority gets 3 and ranks after it.
 */
private class PriorityRank(private val prio: Map<String, Int>) : Function1<Task, Comparable<*>?> {
  // Unknown priorities rank after the mapped ones
  override operator fun invoke(p0: Task): Comparable<*>? = prio[p0.priority] ?: 3
}
