package org.veldevel.android.account

interface AccountGateway {
    /**
     * Authenticate with credentials and return a session. AccountApi also refreshes it, filling in
     * servers and selection.
     */
    fun login(username: String, password: String): AccountSession

    /** Create an account and return its authenticated session. */
    fun signup(username: String, password: String, email: String): AccountSession

    /** Fetch a fresh account snapshot and, when necessary, a ready default server. */
    fun refresh(session: AccountSession): AccountSession

    /** Fetch a new profile in memory for the currently selected ready server. */
    fun provision(session: AccountSession): AccountSession

    /** Revoke this credential. */
    fun logout(session: AccountSession)
}
