/*
 * A single shared no-argument action whose invocation does nothing and returns Unit.
 */
package com.gallato.tasks.ui.screens

internal object EmptySettingsAction : () -> Unit {
    override fun invoke() = Unit
}
