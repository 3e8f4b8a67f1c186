package com.gallato.tasks.data

/**
 * "9999" sorts after any date string whose year is below 9999.
 */
private object DueKey : Function1<Task, Comparable<*>?> {
  // Tasks without a due date sort last
  override operator fun invoke(p0: Task): Comparable<*>? = p0.due ?: "9999"
}
