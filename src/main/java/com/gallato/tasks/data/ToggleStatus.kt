package com.gallato.tasks.data

private object ToggleStatus : Function1<Task, Unit> {
  override operator fun invoke(p0: Task) {
    p0.status = if (p0.status == "done") "todo" else "done"
  }
}
