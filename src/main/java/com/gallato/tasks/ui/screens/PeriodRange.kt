/*
 * Holds from and to strings with a label and an integer days count.
 */
package com.gallato.tasks.ui.screens

internal data class PeriodRange(val from: String, val to: String, val label: String, val days: Int)
