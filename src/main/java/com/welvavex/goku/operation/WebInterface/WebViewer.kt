/*
 * Connects a web client to the operation screen. JSON instructions arriving over the socket are
 * routed by their "id" field to model commands, dialogs, zeroing, trigger level, product selection
 * or visibility changes. While visible, the viewer is registered as an OperationPresenter
 * listener, so presenter display data is serialized back over the same socket.
 */
package com.welvavex.goku.operation.WebInterface

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.welvavex.goku.controller.TcpViewClient
import com.welvavex.goku.operation.OperationPresenter.AutoAddPresenter
import com.welvavex.goku.operation.OperationPresenter.BoomPositionPresenter
import com.welvavex.goku.operation.OperationPresenter.LiveWeightPresenter
import com.welvavex.goku.operation.OperationPresenter.OperationPresenter
import com.welvavex.goku.operation.OperationPresenter.PopupPresenter
import com.welvavex.goku.operation.OperationPresenter.PresenterListener
import com.welvavex.goku.operation.OperationPresenter.ReadyPresenter
import com.welvavex.goku.service.OverlayService
import com.welvavex.goku.widgets.OverlayDialogs.DataListDialog
import com.welvavex.goku.widgets.OverlayDialogs.MetricsDialog

class WebViewer(
    private var webSocket: WebServer.WebSocketHandler
) : PresenterListener {
    data class VisibilityCommand(val visible: Boolean = false)
    data class Command(val id: String = "")
    data class ModelCommand(val name: String = "", val parameter: String = "")

    private val _TAG = javaClass.simpleName

    /**
     * Tracks whether this viewer is currently registered with OperationPresenter; only
     * UpdateVisibility changes it.
     */
    var _visible = false

    /**
     * The JSON is parsed first only for its id; handlers needing more fields parse the same string
     * again into their own class. An id not listed here is ignored.
     */
    fun ProcessWebViewInstruction(json: String) {
        val command = Gson().fromJson(json, Command::class.java)
        when(command.id) {
            "Command" -> PerformModelCommand(json)
            "Metrics" -> DisplayOperatorMetrics()
            "Visibility" -> UpdateVisibility(json)
            "Zero" -> OperationPresenter.Zero()
            "TriggerLevel" -> OperationPresenter.SetTriggerLevel()
            "ProductSelect" -> SelectProduct()
        }
    }

    private fun PerformModelCommand(json: String) {
        val command = Gson().fromJson(json, ModelCommand::class.java)
        TcpViewClient.command(command.name, command.parameter)
    }

    private fun DisplayOperatorMetrics() {
        OverlayService.ShowDialog(MetricsDialog())
    }
    private fun SelectProduct() {
        DataListDialog.launch()
    }

    /**
     * Uses the same path as a web visibility instruction, so closing an already hidden viewer does
     * nothing.
     */
    fun Close() {
        UpdateVisibility(false)
    }


    private fun UpdateVisibility(json: String) {
        val visibility = Gson().fromJson(json, VisibilityCommand::class.java)
        UpdateVisibility(visibility.visible)
    }

    /**
     * An unchanged value returns early, so the listener is never added twice and overlays are not
     * closed again. For example, a second {"visible":true} has no effect.
     */
    private fun UpdateVisibility(isVisible: Boolean) {
        if(isVisible == _visible)
            return
        _visible = isVisible


        if(_visible) {
            OperationPresenter.addListener(this)
        } else {
            OperationPresenter.removeListener(this)
        }

        OverlayService.CloseAll()
    }

    private fun SendUpdate(update: Any) {
        // serializeNulls writes null fields as explicit nulls instead of omitting them.
        val json = GsonBuilder().serializeNulls().create().toJson(update)
        webSocket.Send(json)
    }

    override fun onDataUpdate(data: Any?) {
        // Only these five presenter display types are forwarded; any other data, including null,
        // is dropped.
        if(data is LiveWeightPresenter.DisplayData
            || data is ReadyPresenter.DisplayData
            || data is AutoAddPresenter.DisplayData
            || data is PopupPresenter.DisplayData
            || data is BoomPositionPresenter.DisplayData
        )
            SendUpdate(data)
    }
}
