/*
 * Parses each decoded string frame into a LoadriteCommand for TcpViewClient, and reports
 * connection up and down on networkObservable, driving reconnects, re-observing and the heartbeat.
 */
package com.welvavex.goku.controller

import io.netty.channel.ChannelHandlerContext
import io.netty.channel.SimpleChannelInboundHandler

class TcpViewClientHandler(private val appClient: TcpViewClient) : SimpleChannelInboundHandler<String>(){
    private val _TAG = javaClass.simpleName

    /**
     * createBootstrap clears this before closing a replaced channel, so that old channel going
     * inactive does not restart the reconnect timer.
     */
    public var reconnectEnabled = true   // used to avoid multiple reconnect loops to be started

    override fun channelRead0(ctx: ChannelHandlerContext, msg: String?) {
        if (msg != null)
            appClient.receivedCommand(LoadriteCommand.parse(msg))
    }


    //logic for reconnecting to server
    override fun channelInactive(ctx: ChannelHandlerContext) {
        appClient.networkObservable.onNext(false)
        if (reconnectEnabled)
            appClient.startReconnect()
        super.channelInactive(ctx)
    }

    override fun channelActive(ctx: ChannelHandlerContext) {
        appClient.networkObservable.onNext(true)
        appClient.reObserveAll()
        appClient.startHeartBeat()
        super.channelActive(ctx)
    }
}
