/*
 * Holds an app's name and package name, and equality compares both fields.
 */
package org.veldevel.android

data class InstalledApp(val name: String, val packageName: String)
