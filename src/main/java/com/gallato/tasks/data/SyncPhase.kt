/*
 * Defines the five phases a sync can be in, as plain enum constants.
 */
package com.gallato.tasks.data

enum class SyncPhase { IDLE, TESTING, SYNCING, OK, ERROR }
