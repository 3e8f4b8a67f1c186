/*
 * Deferred setter: settings.showDone keeps its old value until this object is invoked, then takes
 * the captured flag.
 */
package com.gallato.tasks.ui.screens

import com.gallato.tasks.data.AppSettings

internal class SetShowDone(
    private val settings: AppSettings,
    private val value: Boolean,
) : Function0<Unit> {

    override operator fun invoke() {
        setShowDone()
    }

    private fun setShowDone() {
        settings.showDone = value
    }
}
