/*
 * Function object passing its identifier argument unchanged to model.selectServer.
 */
package org.veldevel.android

internal class SelectServerReference(private val model: AppModel) : (String) -> Unit {
    override fun invoke(identifier: String) = model.selectServer(identifier)
}
