/*
 * Hosts the machine operation screen, where a Ready fragment and a LiveWeight fragment take turns
 * in one container, and hosts a left and a right drawer of menu actions. While the activity is
 * resumed, it registers with OperationPresenter, and each DisplayData it receives is routed by its
 * type to one fragment, the alert banner or the unit label. It watches two TCP properties through
 * the delegated Observer, and it keeps printer and reprint flags that together decide which
 * printer menu items are visible. Drawer buttons first close the drawers, and their action runs
 * after a short delay.
 */
package com.welvavex.goku.operation

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.support.v4.content.ContextCompat
import android.support.v4.content.LocalBroadcastManager
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.TextView

import com.welvavex.goku.R
import com.welvavex.goku.base.AccessCodeEntry
import com.welvavex.goku.base.LoadriteApplication
import com.welvavex.goku.controller.Observer
import com.welvavex.goku.controller.TcpObserver
import com.welvavex.goku.controller.TcpViewClient
import com.welvavex.goku.controller.TcpViewClient.QueryException
import com.welvavex.goku.operation.OperationPresenter.AlertPresenter
import com.welvavex.goku.operation.OperationPresenter.AutoAddPresenter
import com.welvavex.goku.operation.OperationPresenter.BoomPositionPresenter
import com.welvavex.goku.operation.OperationPresenter.BucketStatePresenter
import com.welvavex.goku.operation.OperationPresenter.DigStatePresenter
import com.welvavex.goku.operation.OperationPresenter.LiveWeightPresenter
import com.welvavex.goku.operation.OperationPresenter.OperationPresenter
import com.welvavex.goku.operation.OperationPresenter.PopupPresenter
import com.welvavex.goku.operation.OperationPresenter.PresenterListener
import com.welvavex.goku.operation.OperationPresenter.ReadyPresenter
import com.welvavex.goku.operation.OperationPresenter.WeightUnitPresenter
import com.welvavex.goku.printer.BluetoothPrinter
import com.welvavex.goku.service.OverlayService
import com.welvavex.goku.util.Network
import com.welvavex.goku.util.TranslationHelper
import com.welvavex.goku.util.WeightUnit
import com.welvavex.goku.util.toBoolean
import com.welvavex.goku.widgets.AboutDialogFragment
import com.welvavex.goku.widgets.AlertBanner
import com.welvavex.goku.widgets.AttachmentSelectionActivity
import com.welvavex.goku.widgets.DrawerMenuView
import com.welvavex.goku.widgets.LM520VersionChecker
import com.welvavex.goku.widgets.OperatorSelectAttachmentActivity
import com.welvavex.goku.widgets.OverlayDialogs.DataListDialog
import com.welvavex.goku.widgets.OverlayDialogs.MetricsDialog
import com.welvavex.goku.widgets.PopupBanner
import com.welvavex.goku.widgets.WorkToolsSync

import io.reactivex.disposables.Disposable

import java.util.concurrent.TimeoutException

/**
 * The Observer interface is delegated to a TcpObserver instance, so observe and unObserveAll here
 * act on that object's subscriptions and not on the activity itself.
 */
class OperationActivity : AppCompatActivity(), PresenterListener, Observer by TcpObserver() {
    private val _TAG = javaClass.simpleName

    private lateinit var _drawerLayout: DrawerLayout

    private var _leftDrawerView: View? = null

    private var _rightDrawerView: View? = null

    /**
     * This is the subscription returned by TcpViewClient.monitorNetwork in onResume. onPause
     * disposes it, so a new one is created on each resume.
     */
    private var _networkStatusObserver: Disposable? = null

    /**
     * This starts as false, so a first report of "disconnected" shows no banner. Only a drop after
     * a "connected" report has been seen shows one.
     */
    private var _lastConnectionStatus = false

    /**
     * This is set from BluetoothPrinter on resume and from the printer state broadcast. Together
     * with _reprintAvailable and the global suspend flag, it drives updatePrinterOptions.
     */
    private var _printerAvailable = false
    private var _reprintAvailable = false

    /**
     * The version checker is told about onResume and onPause, in step with this activity's
     * lifecycle.
     */
    private var _versionChecker = LM520VersionChecker(this)

    /**
     * The handler is created with the activity, so its no-argument constructor binds it to the
     * main looper. Callbacks posted to it from observer threads can therefore touch views.
     */
    internal val _handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_operation)

        // commitNow makes ReadyFragment present at once. UpdateReady and the other Update methods
        // cast the container's fragment to ReadyFragment, so they depend on it being there.
        supportFragmentManager.beginTransaction().apply {
            replace(R.id.operation_content, ReadyFragment())
            commitNow()
        }

        _drawerLayout = findViewById(R.id.drawer_layout)
        _leftDrawerView = findViewById(R.id.left_drawer_layout)
        _rightDrawerView = findViewById(R.id.right_drawer_layout)

        // The receiver is registered here and unregistered in onDestroy, not in onResume and
        // onPause. Printer state changes therefore still update the flags while the activity is
        // paused.
        LocalBroadcastManager.getInstance(LoadriteApplication.GetContext())
                .registerReceiver(_printerStateReceiver, IntentFilter(BluetoothPrinter.stateBroadcastFilter))
    }

    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(LoadriteApplication.GetContext()).unregisterReceiver(_printerStateReceiver)
    }

    private fun updateWeightUnitText() {
        findViewById<TextView>(R.id.toolbar_unit_display)?.text = WeightUnit.currentWeightAbbreviation()
    }

    /**
     * This uses the cached flags, not fresh queries, so it can be called from the broadcast
     * receiver, from observers and from delayed posts alike.
     */
    internal fun updatePrinterOptions() {
        val printerAvailable = _printerAvailable
        // Reprint needs all three conditions: a printer, a reprintable job and printing not
        // suspended. For example, if the printer is available but suspended, the reprint item is
        // hidden while the suspend item stays visible.
        val reprintAvailable = _printerAvailable && _reprintAvailable && !LoadriteApplication._printerSuspended
        findViewById<View>(R.id.reprintTicketMenuItem).visibility = if (reprintAvailable) View.VISIBLE else View.GONE
        findViewById<View>(R.id.suspendPrinterMenuItem).visibility = if (printerAvailable) View.VISIBLE else View.GONE

        // After the visibility changes, the drawer is asked to measure and draw again, so the menu
        // list closes or opens the gaps.
        val drawerLayout = findViewById<DrawerLayout>(R.id.drawer_layout)
        drawerLayout.requestLayout()
        drawerLayout.invalidate()

    }

    override fun onResume() {
        super.onResume()
        _versionChecker.onResume()
        // The callback is kept as the disposable. onPause disposes it, so connection banners only
        // appear while this activity is in front.
        _networkStatusObserver = TcpViewClient.monitorNetwork(this::onConnectionStatusChanged)

        // The listener is registered before the blocking queries below, so presenter updates can
        // arrive while resume is still running.
        OperationPresenter.addListener(this)

        updateWeightUnitText()
        updateSuspendPrinterMenuItem()
        _printerAvailable = BluetoothPrinter.printAvailable()
        // This is a blocking TCP query on the UI thread. It returns text that is parsed as an Int
        // and then converted with toBoolean. The observer added in initObservables keeps the value
        // current afterwards.
        _reprintAvailable = TcpViewClient.blockingQuery("Jobs.ReprintAvailable").toInt().toBoolean()
        updatePrinterOptions()
        // The subscriptions are created on each resume and removed by resetObservables in onPause,
        // so they never outlive the foreground period.
        initObservables()
    }

    /**
     * The label shows the action that a tap would take: "Enable" while suspended and "Suspend"
     * otherwise. It returns quietly if the menu item is not in the layout.
     */
    internal fun updateSuspendPrinterMenuItem()
    {
        val menuItem = findViewById<DrawerMenuView>(R.id.suspendPrinterMenuItem) ?: return
        if (LoadriteApplication._printerSuspended) {
            menuItem.setText(R.string._EnablePrinting)
        } else {
            menuItem.setText(R.string._SuspendPrinting)
        }
    }

    override fun onPause() {
        super.onPause()
        // Teardown runs in roughly the reverse of the resume order: observers first, then the
        // presenter listener, the version checker and the network monitor.
        resetObservables()
        OperationPresenter.removeListener(this)
        _versionChecker.onPause()
        _networkStatusObserver?.dispose()
    }

    /**
     * The broadcast only changes printer availability. The reprint flag and the suspend flag are
     * left as they are, and the visibility is then recomputed.
     */
    val _printerStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            _printerAvailable = intent.getBooleanExtra("print_available", false)
            updatePrinterOptions()
        }
    }

    /**
     * The reprint flag is updated straight from the callback. The attachment change is posted to
     * _handler, because setupAttachmentsButton touches views and runs blocking queries.
     */
    private fun initObservables() {
        observe("Jobs.ReprintAvailable") {this.onReprintAvailable(it)}
        observe("Scale.ActiveAttachmentName") {_handler.post{setupAttachmentsButton()}}
    }

    private fun resetObservables() {
        unObserveAll()
    }

    private fun onReprintAvailable(reprintAvailable: String) {
        _reprintAvailable = reprintAvailable.toInt().toBoolean()
        updatePrinterOptions()
    }

    /**
     * A Ready update always wins over live weight. If LiveWeightFragment is showing, the back
     * stack is popped at once, so the cast below finds the ReadyFragment that sits under it.
     */
    private fun UpdateReady(data: ReadyPresenter.DisplayData) {
        if (supportFragmentManager.findFragmentById(R.id.operation_content) is LiveWeightFragment) {
            supportFragmentManager.popBackStackImmediate() // Return to Ready fragment before processing data
        }
        val readyFragment = supportFragmentManager.findFragmentById(R.id.operation_content) as ReadyFragment
        readyFragment.Update(data)
        findViewById<AlertBanner>(R.id.alert_banner)?.UpdateAlert(data.alertMessage)
    }

    /**
     * The first live weight update replaces Ready with a new LiveWeightFragment on the back stack,
     * and later updates reuse that fragment. Back navigation, or a Ready update, returns to Ready.
     */
    private fun UpdateLiveWeight(data: LiveWeightPresenter.DisplayData) {
        val mainFragment = supportFragmentManager.findFragmentById(R.id.operation_content)
        if (mainFragment is LiveWeightFragment) {
            mainFragment.Update(data)
        } else {
            val transaction = supportFragmentManager.beginTransaction()
            val liveWeightFragment = LiveWeightFragment()
            transaction.replace(R.id.operation_content, liveWeightFragment)
                    .addToBackStack("LiveWeight")
            transaction.commit()
            liveWeightFragment.Update(data)
        }
    }

    /**
     * Auto-add, boom, bucket and dig updates are all dropped while live weight is showing.
     * Otherwise they go to the ReadyFragment in the container.
     */
    private fun UpdateAutoAdd(data: AutoAddPresenter.DisplayData) {
        val mainFragment = supportFragmentManager.findFragmentById(R.id.operation_content)
        if (mainFragment is LiveWeightFragment) return
        val readyFragment = mainFragment as ReadyFragment
        readyFragment.Update(data)
    }

    private fun UpdatePopup(data: PopupPresenter.DisplayData) {
        PopupBanner.makeText(this, data.message)
    }

    private fun UpdateBoomPosition(data: BoomPositionPresenter.DisplayData) {
        val mainFragment = supportFragmentManager.findFragmentById(R.id.operation_content)
        if (mainFragment is LiveWeightFragment) return
        val readyFragment = mainFragment as ReadyFragment
        readyFragment.Update(data)
    }

    private fun UpdateBucketState(data: BucketStatePresenter.DisplayData) {
        val mainFragment = supportFragmentManager.findFragmentById(R.id.operation_content)
        if (mainFragment is LiveWeightFragment) return
        val readyFragment = mainFragment as ReadyFragment
        readyFragment.Update(data)
    }

    private fun UpdateDigState(data: DigStatePresenter.DisplayData) {
        val mainFragment = supportFragmentManager.findFragmentById(R.id.operation_content)
        if (mainFragment is LiveWeightFragment) return
        val readyFragment = mainFragment as ReadyFragment
        readyFragment.Update(data)
    }

    /**
     * Data types not listed here are ignored. A WeightUnit update carries nothing that is used:
     * the label is read again from WeightUnit.
     */
    override fun onDataUpdate(data: Any?) {
        when (data) {
            is ReadyPresenter.DisplayData -> UpdateReady(data)
            is LiveWeightPresenter.DisplayData -> UpdateLiveWeight(data)
            is WeightUnitPresenter.DisplayData -> updateWeightUnitText()
            is AutoAddPresenter.DisplayData -> UpdateAutoAdd(data)
            is PopupPresenter.DisplayData -> UpdatePopup(data)
            is BoomPositionPresenter.DisplayData -> UpdateBoomPosition(data)
            is BucketStatePresenter.DisplayData -> UpdateBucketState(data)
            is DigStatePresenter.DisplayData -> UpdateDigState(data)
        }
    }

    /**
     * Leaving live weight with Back first sends a Discard action. super.onBackPressed then pops
     * the "LiveWeight" back stack entry and shows Ready again.
     */
    override fun onBackPressed() {
        if (supportFragmentManager.findFragmentById(R.id.operation_content) is LiveWeightFragment) {
            actionDiscard()
        }
        super.onBackPressed()
    }

    /**
     * Tapping a drawer area that has no action still goes through onDrawerButtonClick, so the
     * drawers close with an empty action.
     */
    fun onUncapturedDrawerClick(@Suppress("UNUSED_PARAMETER")view: View) {
        onDrawerButtonClick { }
    }

    fun onProductClick(@Suppress("UNUSED_PARAMETER")view: View) {
        DataListDialog.launch(supportFragmentManager)
    }

    /**
     * The names are passed as the "attachments" extra, which OperatorSelectAttachmentActivity
     * reads.
     */
    internal fun onAttachmentsClick(attachmentNames: Array<String>) {
        val intent = Intent(this, OperatorSelectAttachmentActivity::class.java).apply {
            putExtra("attachments", attachmentNames)
        }
        ContextCompat.startActivity(this, intent, null)
    }

    private fun showOperatorMetrics(){
        OverlayService.ShowDialog(MetricsDialog(), supportFragmentManager)
    }

    private fun reprintTicket(){
        TcpViewClient.command("Jobs.ReprintLast")
    }

    /**
     * Every value is fetched here with blocking queries. If any query throws QueryException, a
     * failure banner is shown and the activity is finished, so the dialog is never partly filled.
     */
    private fun showAboutDialog() {
        try {
            val aboutDialog = AboutDialogFragment()
            val bundle = Bundle()
            bundle.putInt("title", R.string._About)

            // keys and values are parallel lists. The dialog pairs them by index, so each add to
            // keys must be followed by its matching add to values.
            val keys = ArrayList<String>()
            val values = ArrayList<String>()
            keys.add(resources.getString(R.string._Model))
            values.add(TcpViewClient.blockingQuery("Version.Trademark"))
            keys.add(resources.getString(R.string._Product))
            values.add(TcpViewClient.blockingQuery("Version.ProductName"))
            keys.add(resources.getString(R.string._SerialNumber))
            values.add(TcpViewClient.blockingQuery("Version.SerialNumber"))
            keys.add(resources.getString(R.string._SWVer))
            values.add(softwareVersionString())
            keys.add(resources.getString(R.string._CommitHash))
            values.add(TcpViewClient.blockingQuery("Version.CommitHash"))
            keys.add(resources.getString(R.string._IPAddress))
            values.add(Network.getIPAddress(true))
            keys.add(resources.getString(R.string._MacAddressEth))
            values.add(Network.getMACAddress("eth0"))
            val sensor = LM520()
            keys.add(resources.getString(R.string._HydraDeviceTypeLM520))
            values.add(sensor.softwareVersion)
            keys.add(resources.getString(R.string._LM520SerialNumber))
            values.add(sensor.serialNumber)

            bundle.putStringArrayList("keys", keys)
            bundle.putStringArrayList("values", values)
            aboutDialog.arguments = bundle

            aboutDialog.show(supportFragmentManager, "")
        } catch (ex: QueryException) {
            val message = getString(R.string._FailureCheckConnections)
            PopupBanner.makeText(this, message)
            finish()
        }
    }

    private fun softwareVersionString(): String {
        return  TcpViewClient.blockingQuery("Version.AssemblyNumber") + " V" +
                TcpViewClient.blockingQuery("Version.MajorVersion") + "." +
                TcpViewClient.blockingQuery("Version.MinorVersion") + "." +
                TcpViewClient.blockingQuery("Version.HotfixVersion") + "." +
                TcpViewClient.blockingQuery("Version.BuildNumber")
    }

    /**
     * The drawers start closing first, and the action runs 260 ms later on the drawer's handler.
     * If the drawer view has no handler, the safe call skips posting, so the action does not run.
     */
    internal fun onDrawerButtonClick(codeToExecute: () -> Unit) {
        _drawerLayout.closeDrawers()
        _drawerLayout.handler?.postDelayed({codeToExecute()}, 260)
    }

    fun actionAdd() {
        TcpViewClient.command("Operation.PerformAction", "Add")
    }

    fun actionSubtract() {
        TcpViewClient.command("Operation.PerformAction", "Subtract")
    }

    fun actionDiscard() {
        TcpViewClient.command("Operation.PerformAction", "Discard")
    }

    fun openDeviceSettingsDrawer() {
        _drawerLayout.openDrawer(_leftDrawerView)
    }

    /**
     * This is called when the job drawer opens and when the active attachment changes. It rebuilds
     * the button's background, subtext and click action each time, so the last call decides what a
     * tap does.
     */
    internal fun setupAttachmentsButton() {
        val button = findViewById<DrawerMenuView>(R.id.attachmentsOperatorMenu)
        // This takes the active alerts as a bit mask. If it shares any set bit with
        // WorkToolsSyncRequired, the button switches to prompting a work tools sync instead of
        // attachment selection.
        val activeAlerts = TcpViewClient.blockingQuery("Operation.ActiveAlerts").toInt()
        // Alert bit suggesting a work tools sync
        if (activeAlerts and AlertPresenter.WorkToolsSyncRequired != 0)
        {
            button?.apply {
                setBackground(R.drawable.menu_item_requires_attention_background)
                setSubText(getString(R.string._WorkToolsSyncSuggestion))
                setOnClickListener {
                    onDrawerButtonClick {
                        WorkToolsSync(this@OperationActivity)
                    }
                }
            }
            return
        }
        // This is the normal state: the background is reset, and the active attachment name is
        // shown, or a fallback text when it is empty.
        button?.apply {
            setBackground(R.drawable.menu_item_background)
            val activeAttachment = TcpViewClient.blockingQuery("Scale.ActiveAttachmentName")
            setSubText(TranslationHelper.SetAlternateIfEmpty(this@OperationActivity, activeAttachment, R.string._UnknownAttachment))
            val attachmentNames = AttachmentSelectionActivity.queryAttachments("LM520Cal.SelectableAttachmentNames")
            // A tap opens the selector only if it offers a real choice. For example, the list
            // ["A"] with "A" active gives false, the same list with "B" active gives true, two or
            // more names give true, and an empty list gives false.
            val multipleAttachmentsToSelect = attachmentNames.size > 1 || (attachmentNames.size == 1 && activeAttachment != attachmentNames[0])
            setOnClickListener {
                onDrawerButtonClick {
                    if (multipleAttachmentsToSelect) {
                        onAttachmentsClick(attachmentNames)
                    }
                }
            }
        }
    }

    /**
     * The attachment button is refreshed before the right drawer opens, so it reflects the current
     * alerts and attachment.
     */
    fun openJobSettingsDrawer() {
        setupAttachmentsButton()
        _drawerLayout.openDrawer(_rightDrawerView)
    }

    /**
     * The global suspend flag is toggled and the label is updated at once. The visibility of the
     * reprint item is recomputed 300 ms later through _handler.
     */
    fun onSuspendPrinterDrawerClick(@Suppress("UNUSED_PARAMETER")view: View) {
        onDrawerButtonClick {
            LoadriteApplication._printerSuspended = !LoadriteApplication._printerSuspended
            updateSuspendPrinterMenuItem()
            _handler.postDelayed({updatePrinterOptions()}, 300)
        }
    }

    fun onAboutDrawerClick(@Suppress("UNUSED_PARAMETER")view: View) {
        onDrawerButtonClick {
            showAboutDialog()
        }
    }

    fun onSetupDrawerClick(@Suppress("UNUSED_PARAMETER")view: View) {
        onDrawerButtonClick {
            AccessCodeEntry.doAccessCodeEntry(this)
        }
    }

    fun onOperatorMetricsDrawerClick(@Suppress("UNUSED_PARAMETER") view: View){
        onDrawerButtonClick {
            showOperatorMetrics()
        }
    }

    fun onReprintTicketDrawerClick(@Suppress("UNUSED_PARAMETER") view: View){
        onDrawerButtonClick {
            reprintTicket()
        }
    }

    /**
     * This is called by the network monitor with each status. Repeated equal statuses return
     * early, so a lost connection produces one banner per drop.
     */
    private fun onConnectionStatusChanged(connectionStatus: Boolean)
    {
        // Only react to changes in status
        if(_lastConnectionStatus == connectionStatus) return

        if(!connectionStatus){
            val message = resources.getString(R.string._ConnectionLost)
            PopupBanner.makeText(this, message)
        }

        // The status is recorded after the banner decision, so the next call compares against this
        // one.
        _lastConnectionStatus = connectionStatus
    }

  /**
   * A TimeoutException shows the connection failure banner and finishes the activity. Any other
   * Throwable is thrown again to the caller.
   */
  private fun handleCommunicationError(ex: Throwable){
      when (ex){
          is TimeoutException -> {
              val message = getString(R.string._FailureCheckConnections)
              PopupBanner.makeText(this, message)
              finish()
          }
          else ->{
              throw ex
          }
      }
  }
}
