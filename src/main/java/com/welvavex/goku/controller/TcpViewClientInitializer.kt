/*
 * Builds each new channel's pipeline: inbound bytes are split at LoadriteCommand.commandEnd and
 * decoded to strings for TcpViewClientHandler, while outbound strings are encoded to bytes.
 */
package com.welvavex.goku.controller

import io.netty.buffer.Unpooled
import io.netty.channel.ChannelInitializer
import io.netty.channel.ChannelPipeline
import io.netty.channel.socket.SocketChannel
import io.netty.handler.codec.DelimiterBasedFrameDecoder
import io.netty.handler.codec.string.StringDecoder
import io.netty.handler.codec.string.StringEncoder

class TcpViewClientInitializer(handler: TcpViewClientHandler) : ChannelInitializer<SocketChannel>() {
    private var msgHandler = handler

    /**
     * Frames keep their delimiter (stripDelimiter is false), and a frame longer than 0x20000 bytes
     * raises a decoding error. The codecs come before the handler because it expects whole String
     * frames.
     */
    override fun initChannel(ch: SocketChannel?) {
        // Create a default pipeline implementation.
        val pipeline: ChannelPipeline? = ch?.pipeline()

        // Add the framing and string codecs first,
        pipeline?.addLast("framer", DelimiterBasedFrameDecoder(
            /* maxFrameLength */
            0x20000,
            false,
            Unpooled.copiedBuffer(
                LoadriteCommand.commandEnd.toByteArray(Charsets.UTF_8))))

        pipeline?.addLast("decoder", StringDecoder())
        pipeline?.addLast("encoder", StringEncoder())

        // and then business logic.
        pipeline?.addLast("handler", msgHandler)
    }
}
