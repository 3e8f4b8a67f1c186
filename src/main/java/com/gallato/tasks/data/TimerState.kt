/*
 * Keeps mutable timer fields and copies them to and from TimerData.
 */
package com.gallato.tasks.data

class TimerState {
  var mode: String = "focus"
  var running: Boolean = false
  var totalSec: Int = 25 * 60
  var remainingSec: Int = 25 * 60
  var endsAt: Long? = null
  var taskId: String? = null
  var round: Int = 1
  var updatedAt: Long = 0L

  /**
   * Arguments are positional, so their order must match TimerData's constructor parameters.
   */
  fun toData(): TimerData = TimerData(
    mode, running, totalSec, remainingSec, endsAt, taskId, round, updatedAt,
  )

  /**
   * Overwrites all eight fields from data in place.
   */
  fun apply(data: TimerData) {
    mode = data.mode; running = data.running; totalSec = data.totalSec;
    remainingSec = data.remainingSec; endsAt = data.endsAt; taskId = data.taskId;
    round = data.round; updatedAt = data.updatedAt;
  }
}
