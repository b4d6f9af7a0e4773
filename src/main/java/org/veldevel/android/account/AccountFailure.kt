package org.veldevel.android.account

/** Account error carrying a display string resource. */
class AccountFailure(val resource: Int, val unauthorized: Boolean = false) : Exception()
