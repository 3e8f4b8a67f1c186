/*
 * Sets up the day's high-priority writing task: due and scheduled on date at 11:00, estimated at
 * 60 minutes, and flagged as mit.
 */
package com.gallato.tasks.data

private class SeedWritingTask(private val project: Project, private val date: String) : Function1<Task, Unit> {
  override operator fun invoke(p0: Task) {
    p0.projectId = project.id
    p0.priority = "high"
    p0.due = date
    p0.time = "11:00"
    p0.scheduled = date
    p0.estimate = 60
    p0.mit = true
    p0.tags = mutableListOf("writing")
  }
}
