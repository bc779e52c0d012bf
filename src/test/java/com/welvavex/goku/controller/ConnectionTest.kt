package com.welvavex.goku.controller

import android.widget.TextView
import com.welvavex.goku.AppHost
import com.welvavex.goku.R
import com.welvavex.goku.banner
import com.welvavex.goku.startToOperation
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConnectionTest {

    @Test
    fun lostConnectionShowsTheBannerAndTopicsAreObservedAgainOnReconnect() {
        val model = AppHost.startModel()
        model.set("Operation.Context", "1,0,2500.0,3,0.0,0.0,0.0,0,2500.0")
        val host = AppHost()
        host.startToOperation()
        val bucketCount = host.activity!!.findViewById<TextView>(R.id.tv_bucketCount)
        assertTrue(host.waitFor { bucketCount.text.toString() == "3" })

        model.close()
        val lost = host.app.getString(R.string._ConnectionLost)
        assertTrue(host.waitFor { banner() == lost })

        // The LRApp that RunAfterBoot started takes the port; observed topics bring its seeded values.
        assertTrue(host.waitFor(30000) { bucketCount.text.toString() == "0" })
    }
}
