/*
 * Function object whose each call forwards to model.refreshAccount on its held model.
 */
package org.veldevel.android

internal class RefreshAccountReference(private val model: AppModel) : () -> Unit {
    override fun invoke() = model.refreshAccount()
}
