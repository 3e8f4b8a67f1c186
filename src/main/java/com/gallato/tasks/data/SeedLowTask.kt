/*
 * Makes a low-priority 25-minute task due three days after date, leaving projectId untouched.
 */
package com.gallato.tasks.data

private class SeedLowTask(private val date: String) : Function1<Task, Unit> {
  override operator fun invoke(p0: Task) {
    p0.priority = "low"
    p0.due = Dates.addDays(date, 3L)
    p0.estimate = 25
  }
}
