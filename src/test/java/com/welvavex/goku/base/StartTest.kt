/*
 * Launches the app without starting a model of its own, so the splash can only move on once
 * RunAfterBoot has laid out LRApp and LRAppManager has run it. The test allows up to 60 s for
 * that, then checks that the laid-out file is executable. It finally waits for a product value
 * from the running LRApp to reach the operation screen.
 */
package com.welvavex.goku.base

import android.widget.TextView
import com.welvavex.goku.AppHost
import com.welvavex.goku.R
import com.welvavex.goku.operation.OperationActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun startsTheModelThroughRunAfterBootAndOpensTheOperationScreen() {
        val host = AppHost()
        assertTrue(host.launch() is SplashActivity)
        // RunAfterBoot lays LRApp from the assets and LRAppManager runs it; then Splash moves on.
        assertTrue(host.waitFor(60000) { host.activity is OperationActivity })
        assertTrue(File("data/data/com.welvavex.goku/LRApp").canExecute())
        val product = host.activity!!.findViewById<TextView>(R.id.tv_product)
        // This test starts no model, so the product name can only come from the LRApp that was
        // started at boot.
        assertTrue(host.waitFor { product.text.toString() == "Gravel" })
    }
}
