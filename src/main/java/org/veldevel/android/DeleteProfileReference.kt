/*
 * Function object whose each call forwards to model.deleteProfile on its held model.
 */
package org.veldevel.android

internal class DeleteProfileReference(private val model: AppModel) : () -> Unit {
    override fun invoke() = model.deleteProfile()
}
