/*
 * Checks the certificate screen. With InsightHQ disabled, it asks the user to enable it and never
 * writes the request. When enabled, opening the screen writes an empty Request and shows the
 * requesting status with a spinner, keeping OK disabled until RequestResult arrives. Any result
 * other than "OK" shows as "Error: " plus the text. "OK" shows the QR image from base64 text and
 * the registration URL.
 */
package com.welvavex.goku.communication

import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import com.welvavex.goku.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GetCommsCertificatesActivityTest {
    private val model = AppHost.startModel()
    private val host = AppHost()

    private fun visible(id: Int) = host.activity!!.findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun asksToEnableInsightHQThenRequestsAndShowsTheQRCodeOrTheError() {
        model.set("InsightHQ.GetEnabled", "0")
        host.startToOperation()
        host.openScreen(GetCommsCertificatesActivity::class.java)
        assertEquals(host.app.getString(R.string._PleaseEnableInsightHQ), host.text(R.id.getCertsStatus_label))
        // null means Request was never written, unlike the "" after a write later on.
        assertEquals(null, model.get("InsightHQ.Certificates.Request"))
        host.click(R.id.ok_bt)
        host.backToOperation()

        model.set("InsightHQ.GetEnabled", "1")
        // a 1x1 PNG
        model.set("InsightHQ.Certificates.RegistrationQRCode",
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==")
        model.set("InsightHQ.Certificates.RegistrationURL", "https://example.com/register/100001")
        host.openScreen(GetCommsCertificatesActivity::class.java)
        assertEquals("", model.get("InsightHQ.Certificates.Request"))
        assertEquals(host.app.getString(R.string._RequestingCertificates), host.text(R.id.getCertsStatus_label))
        assertTrue(visible(R.id.loading_spinner))
        // OK stays disabled while the request is pending.
        assertFalse(host.activity!!.findViewById<View>(R.id.ok_bt).isEnabled)

        model.set("InsightHQ.Certificates.RequestResult", "Server unreachable")
        assertTrue(host.waitFor { host.text(R.id.getCertsStatus_label) == "Error: Server unreachable" })
        assertFalse(visible(R.id.loading_spinner))
        // An error stops the spinner and lets the user leave with OK.
        assertTrue(host.activity!!.findViewById<View>(R.id.ok_bt).isEnabled)

        // A later OK after an error still moves the screen on to the registration view.
        model.set("InsightHQ.Certificates.RequestResult", "OK")
        assertTrue(host.waitFor { host.text(R.id.getCertsStatus_label) == host.app.getString(R.string._DeviceRegistration) })
        assertTrue(visible(R.id.iv_QR_Code) && visible(R.id.registrationURL_label) && visible(R.id.insightHQLogIn_label))
        // The decoded QR code must end up as a BitmapDrawable holding a bitmap.
        assertNotNull((host.activity!!.findViewById<ImageView>(R.id.iv_QR_Code).drawable as BitmapDrawable).bitmap)
        assertEquals("https://example.com/register/100001", host.text(R.id.registrationURL_label))
        host.click(R.id.ok_bt)
        host.backToOperation()
        model.close()
    }
}
