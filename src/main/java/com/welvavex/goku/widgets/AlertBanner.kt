/*
 * Shows an alert strip with a message and can make its background blink. Its layout is inflated
 * into the view itself. UpdateAlert sets the text and the visibility. start and stop run and
 * dispose an RxJava interval that flips the background between two colors on the main thread, and
 * the blink phase is kept in _highlighted across restarts.
 */
package com.welvavex.goku.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.welvavex.goku.R
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

class AlertBanner : LinearLayout {

    private var _highlightTimer : Disposable? = null
    private var _highlighted : Boolean = false

    constructor(context: Context) : super(context) { initialize(context) }
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) { initialize(context) }
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) { initialize(context) }

    fun UpdateAlert(alertMessage : String?) {
        // Null and empty both hide the banner, and the old text stays in the TextView.
        if (alertMessage == null || alertMessage.isEmpty()) {
            clearBanner()
        } else {
            showBanner(alertMessage)
        }
    }

    fun start() {
        // interval waits one period before its first tick, so the highlight first appears 750 ms
        // after start, and one blink cycle takes 1.5 s.
        _highlightTimer = Observable.interval(750, TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                _highlighted = !_highlighted
                setHighlight(_highlighted)
            }
    }

    fun stop() {
        _highlightTimer?.dispose()
    }

    private fun setHighlight(highlighted: Boolean) {
        if (highlighted) {
            setBackgroundColor(context.getColor(R.color.alertBannerBgHighlight))
        } else {
            setBackgroundColor(context.getColor(R.color.alertBannerBg))
        }
    }

    private fun showBanner(message : String) {
        val bannerText = findViewById<TextView>(R.id.banner_text)
        bannerText.text = message
        visibility = View.VISIBLE
    }

    private fun clearBanner() {
        // INVISIBLE keeps the banner's space in the layout.
        visibility = View.INVISIBLE
    }

    private fun initialize(context: Context) {
        inflate(context, R.layout.alert_banner, this)
    }
}
