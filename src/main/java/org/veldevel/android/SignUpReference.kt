/*
 * Function object passing account, email and password, in that order, to model.signUp.
 */
package org.veldevel.android

internal class SignUpReference(private val model: AppModel) : (String, String, String) -> Unit {
    override fun invoke(account: String, email: String, password: String) =
        model.signUp(account, email, password)
}
