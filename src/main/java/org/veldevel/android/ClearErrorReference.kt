/*
 * Function object whose each call forwards to model.clearError on its held model.
 */
package org.veldevel.android

internal class ClearErrorReference(private val model: AppModel) : () -> Unit {
    override fun invoke() = model.clearError()
}
