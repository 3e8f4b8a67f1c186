/*
 * Makes a task in progress for project, with medium priority, a 45-minute estimate, and due one
 * day after date.
 */
package com.gallato.tasks.data

private class SeedDoingTask(private val project: Project, private val date: String) : Function1<Task, Unit> {
  override operator fun invoke(p0: Task) {
    p0.projectId = project.id
    p0.priority = "med"
    p0.status = "doing"
    p0.due = Dates.addDays(date, 1L)
    p0.estimate = 45
  }
}
