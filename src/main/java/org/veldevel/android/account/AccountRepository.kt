/*
 * Wraps an AccountGateway and a SessionStorage so each suspend call runs on the given dispatcher,
 * which is I/O by default. Login, signup, refresh and provision write the gateway's returned
 * session to storage before returning it. If the gateway throws, the write is skipped and storage
 * keeps the previous session.
 */
package org.veldevel.android.account

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Runs gateway and storage calls on the I/O dispatcher. */
class AccountRepository(
    private val gateway: AccountGateway,
    private val storage: SessionStorage,
    private val io: CoroutineDispatcher = Dispatchers.IO,
) {
    val managed get() = storage.managed

    suspend fun read(): AccountSession? = withContext(io) { storage.read() }

    suspend fun invalidate() = withContext(io) { storage.invalidate() }

    suspend fun save(session: AccountSession) = withContext(io) { storage.write(session) }

    suspend fun login(username: String, password: String) = withContext(io) {
        gateway.login(username, password).also(storage::write)
    }

    suspend fun signup(username: String, password: String, email: String) = withContext(io) {
        // Username and email are trimmed, but the password is passed on exactly as typed.
        gateway.signup(username.trim(), password, email.trim()).also(storage::write)
    }

    suspend fun refresh(session: AccountSession) = withContext(io) {
        gateway.refresh(session).also(storage::write)
    }

    /** Fetches a refreshed session without storing it. */
    suspend fun fetchRefresh(session: AccountSession) = withContext(io) {
        gateway.refresh(session)
    }

    suspend fun provision(session: AccountSession) = withContext(io) {
        gateway.provision(session).also(storage::write)
    }

    suspend fun logout(session: AccountSession?) {
        withContext(io) {
            // Cancellation is rethrown so the broad catch below does not swallow it. A null
            // session skips the remote call, but the finally block still clears storage.
            try { session?.let { gateway.logout(it) } } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // Remote logout failures are ignored; the local session is cleared regardless.
            } finally { storage.invalidate() }
        }
    }
}
