package org.veldevel.android

/**
 * Adapts deleteProfile to a no-argument function bound to one model.
 */
private class DeleteProfileReference(private val model: AppModel) : () -> Unit {
    override fun invoke() = model.deleteProfile()
}
