/*
 * No-op initializer; the task keeps whatever values it already has.
 */
package com.gallato.tasks.data

private object SeedEmptyTask : Function1<Task, Unit> {
  override operator fun invoke(it: Task) {
  }
}
