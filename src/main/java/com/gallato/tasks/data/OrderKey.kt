/*
 * Key selector that returns a task's order, for ordering tasks.
 */
package com.gallato.tasks.data

private object OrderKey : Function1<Task, Comparable<*>?> {
  override operator fun invoke(p0: Task): Comparable<*>? = p0.order
}
