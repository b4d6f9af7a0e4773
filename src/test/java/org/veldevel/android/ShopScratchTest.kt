package org.veldevel.android

import androidx.lifecycle.ViewModelProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShopScratchTest {
    @Test
    fun debug() {
        val ui = UiDriver.launch()
        println("A " + ui.texts())
        val model = ViewModelProvider(ui.activity)[AppModel::class.java]
        println("M " + model + " " + model.state.value.account)
        ui.click(ui.string(R.string.account), exact = true)
        repeat(20) { ui.idle(); Thread.sleep(50) }
        println("B " + ui.texts())
        model.signUp("shopper", "correct-horse-9", "")
        repeat(40) { ui.idle(); Thread.sleep(50) }
        println("C " + ui.texts() + " " + model.state.value.account?.user + " err=" + model.state.value.error)
    }
}
