/*
 * Deferred setter: settings.confirmDelete keeps its old value until this object is invoked, then
 * takes the captured flag.
 */
package com.gallato.tasks.ui.screens

import com.gallato.tasks.data.AppSettings

internal class SetConfirmDelete(
    private val settings: AppSettings,
    private val value: Boolean,
) : Function0<Unit> {

    override operator fun invoke() {
        setConfirmDelete()
    }

    private fun setConfirmDelete() {
        settings.confirmDelete = value
    }
}
