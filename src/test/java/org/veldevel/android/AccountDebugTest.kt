package org.veldevel.android

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountDebugTest {
    @Test
    fun debug() {
        val ui = UiDriver.launch()
        println("BEFORE " + ui.texts())
        ui.click(ui.string(Tab.ACCOUNT.title), exact = true)
        repeat(20) { ui.idle() }
        println("AFTER " + ui.texts())
        ui.click(ui.string(Tab.SERVERS.title), exact = true)
        repeat(20) { ui.idle() }
        println("SERVERS " + ui.texts())
    }
}
