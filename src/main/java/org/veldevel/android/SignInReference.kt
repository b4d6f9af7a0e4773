/*
 * Function object passing identifier and password, in order, to model.signIn.
 */
package org.veldevel.android

internal class SignInReference(private val model: AppModel) : (String, String) -> Unit {
    override fun invoke(identifier: String, password: String) = model.signIn(identifier, password)
}
