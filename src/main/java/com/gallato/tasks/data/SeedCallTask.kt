/*
 * Sets up a task as a medium-priority, 30-minute call in project, due and scheduled on date at
 * 14:00.
 */
package com.gallato.tasks.data

private class SeedCallTask(private val project: Project, private val date: String) : Function1<Task, Unit> {
  override operator fun invoke(p0: Task) {
    p0.projectId = project.id
    p0.priority = "med"
    p0.due = date
    p0.time = "14:00"
    p0.scheduled = date
    p0.estimate = 30
    // Replaces any existing tags rather than adding to them.
    p0.tags = mutableListOf("call")
  }
}
