/*
 * Overwrites a task's status with the given value without checking it.
 */
package com.gallato.tasks.data

private class SetStatusTask(private val status: String) : Function1<Task, Unit> {
  override operator fun invoke(p0: Task) {
    p0.status = status
  }
}
