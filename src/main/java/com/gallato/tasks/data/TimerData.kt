/*
 * Holds a serializable copy of timer fields, with totalSec and remainingSec defaulting to zero.
 */
package com.gallato.tasks.data

import kotlinx.serialization.Serializable

@Serializable
data class TimerData(
  var mode: String = "focus",
  var running: Boolean = false,
  var totalSec: Int = 0,
  var remainingSec: Int = 0,
  var endsAt: Long? = null,
  var taskId: String? = null,
  var round: Int = 1,
  var updatedAt: Long = 0L,
)
