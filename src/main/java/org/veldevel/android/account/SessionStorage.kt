/*
 * Contract for reading, writing and invalidating the stored account session.
 */
package org.veldevel.android.account

interface SessionStorage {
    val managed: Boolean
    fun read(): AccountSession?
    fun write(session: AccountSession)
    fun invalidate()
}
