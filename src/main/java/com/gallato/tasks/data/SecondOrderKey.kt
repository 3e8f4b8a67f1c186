/*
 * Key selector that yields a task's order, the same result as OrderKey.
 */
package com.gallato.tasks.data

private object SecondOrderKey : Function1<Task, Comparable<*>?> {
  override operator fun invoke(p0: Task): Comparable<*>? = p0.order
}
