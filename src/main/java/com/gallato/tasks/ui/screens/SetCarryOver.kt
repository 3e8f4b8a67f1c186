/*
 * Deferred setter: settings.carryOver keeps its old value until this object is invoked, then takes
 * the captured flag.
 */
package com.gallato.tasks.ui.screens

import com.gallato.tasks.data.AppSettings

internal class SetCarryOver(
    private val settings: AppSettings,
    private val value: Boolean,
) : Function0<Unit> {

    override operator fun invoke() {
        setCarryOver()
    }

    private fun setCarryOver() {
        settings.carryOver = value
    }
}
