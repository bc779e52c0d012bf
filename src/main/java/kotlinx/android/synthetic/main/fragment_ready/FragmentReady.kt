// Stands in for the retired Kotlin Android Extensions synthetic accessors of layout fragment_ready.
package kotlinx.android.synthetic.main.fragment_ready

import android.support.design.widget.FloatingActionButton
import android.support.v4.app.Fragment
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.welvavex.goku.R
import com.welvavex.goku.widgets.AlertBanner
import com.welvavex.goku.widgets.SoftKeyBar

/**
 * Each accessor looks its view up again on every read, in the fragment's current view. view!!
 * throws NullPointerException when read before onCreateView or after onDestroyView.
 */
val Fragment.alert_banner: AlertBanner get() = view!!.findViewById(R.id.alert_banner)
val Fragment.fab_set_trigger: FloatingActionButton get() = view!!.findViewById(R.id.fab_set_trigger)
val Fragment.fab_toggle_auto_add: FloatingActionButton get() = view!!.findViewById(R.id.fab_toggle_auto_add)
val Fragment.tv_bucketCount: TextView get() = view!!.findViewById(R.id.tv_bucketCount)
val Fragment.tv_shortTotal: TextView get() = view!!.findViewById(R.id.tv_shortTotal)
val Fragment.tv_product: TextView get() = view!!.findViewById(R.id.tv_product)
val Fragment.iv_bucket: ImageView get() = view!!.findViewById(R.id.iv_bucket)
val Fragment.boomPosition: ProgressBar get() = view!!.findViewById(R.id.boomPosition)
/**
 * The declared type is not checked by findViewById. A view of another class under the same id
 * fails with ClassCastException where the property is read.
 */
val Fragment.softKeyBar: SoftKeyBar get() = view!!.findViewById(R.id.softKeyBar)
