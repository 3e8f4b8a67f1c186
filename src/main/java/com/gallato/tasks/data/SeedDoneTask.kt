/*
 * Sets up a finished high-priority design task in project, due and scheduled on date at 09:30,
 * with both subtasks already done.
 */
package com.gallato.tasks.data

private class SeedDoneTask(private val project: Project, private val date: String) : Function1<Task, Unit> {
  override operator fun invoke(p0: Task) {
    p0.projectId = project.id
    p0.priority = "high"
    p0.due = date
    p0.time = "09:30"
    p0.scheduled = date
    p0.estimate = 45
    p0.status = "done"
    // Records completion three hours ago: 10,800,000 ms = 3 × 3,600,000 ms.
    p0.completedAt = System.currentTimeMillis() - 10_800_000L
    p0.tags = mutableListOf("design")
    p0.subtasks = mutableListOf(Subtask(title = "Collect screens", done = true), Subtask(title = "List issues", done = true))
  }
}
