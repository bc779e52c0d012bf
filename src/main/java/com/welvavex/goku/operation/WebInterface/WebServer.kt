/*
 * Runs a Netty HTTP server on a fixed port that answers GET requests with assets from
 * AssetProvider and upgrades WebSocket requests. Each accepted connection gets a pipeline of HTTP
 * codec, chunked writer and HttpServerHandler. A successful upgrade swaps HttpServerHandler for a
 * WebSocketHandler, which registers a WebViewer in _webViews. Incoming text frames are posted to
 * _handler, so WebViewer code runs on the thread that created the server, while outgoing text goes
 * through WebSocketHandler.Send. Asset responses are streamed in chunks, and the connection is
 * closed after each one.
 */
package com.welvavex.goku.operation.WebInterface

import android.content.res.Resources
import android.os.Handler
import android.util.Log
import io.netty.bootstrap.ServerBootstrap
import io.netty.buffer.Unpooled
import io.netty.channel.Channel
import io.netty.channel.ChannelFuture
import io.netty.channel.ChannelFutureListener
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInboundHandlerAdapter
import io.netty.channel.ChannelInitializer
import io.netty.channel.ChannelOption
import io.netty.channel.nio.NioEventLoopGroup
import io.netty.channel.socket.SocketChannel
import io.netty.channel.socket.nio.NioServerSocketChannel
import io.netty.handler.codec.http.DefaultFullHttpResponse
import io.netty.handler.codec.http.DefaultHttpResponse
import io.netty.handler.codec.http.HttpChunkedInput
import io.netty.handler.codec.http.HttpHeaderNames
import io.netty.handler.codec.http.HttpHeaders
import io.netty.handler.codec.http.HttpMethod
import io.netty.handler.codec.http.HttpRequest
import io.netty.handler.codec.http.HttpResponseStatus
import io.netty.handler.codec.http.HttpServerCodec
import io.netty.handler.codec.http.HttpUtil
import io.netty.handler.codec.http.HttpVersion
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshaker
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshakerFactory
import io.netty.handler.logging.LogLevel
import io.netty.handler.logging.LoggingHandler
import io.netty.handler.stream.ChunkedStream
import io.netty.handler.stream.ChunkedWriteHandler
import io.netty.util.CharsetUtil
import io.netty.util.ReferenceCountUtil
import java.io.BufferedInputStream
import java.util.concurrent.ConcurrentHashMap

/**
 * Creates a web server, which serves assets when requested
 * and creates WebViewers, which communicate with the browser
 * via WebSockets
 */
class WebServer(resources : Resources)
{
    /**
     * Server socket channel returned by bind; it stays null if StartWebServer caught an
     * interruption.
     */
    private var _channel : Channel? = null

    val _TAG : String = javaClass.simpleName
    private val Port : Int = 53628
    /**
     * Passed as SO_BACKLOG, the queue of connections waiting to be accepted, not a cap on open
     * connections.
     */
    private val MaximumConnections  : Int = 128
    /**
     * Served only when the request URI is exactly "/".
     */
    private val DefaultPage : String = "/index.html"

    /**
     * The single-thread group accepts connections, and _workerLoop, at Netty's default thread
     * count, runs each connection's pipeline.
     */
    private var _loop : NioEventLoopGroup = NioEventLoopGroup(1)
    private var _workerLoop : NioEventLoopGroup = NioEventLoopGroup()

    private val _httpFileHandler = HttpFileHandler()

    private val _resources : Resources

    private val _assetProvider : AssetProvider

    /**
     * Handler() binds to the Looper of the thread constructing WebServer, so that thread needs a
     * Looper, and posted WebViewer work runs there.
     */
    private val _handler = Handler()

    // Written from the event loop threads of several connections and read on _handler's thread
    private var _webViews: MutableMap<WebSocketHandler, WebViewer> = ConcurrentHashMap()

    init
    {
        _resources = resources

        _assetProvider = AssetProvider(resources)

        // Binding happens in the constructor, so creating a WebServer blocks until the port is
        // bound.
        StartWebServer()
    }

    fun StartWebServer()
    {
        try{
            val bootstrap = ServerBootstrap()
            bootstrap.option(ChannelOption.SO_BACKLOG,MaximumConnections)
            bootstrap.group(_loop,_workerLoop)
                .channel(NioServerSocketChannel::class.java)
                .handler(LoggingHandler(LogLevel.WARN))
                .childHandler(HTTPInitializer())
            // sync() waits for the bind and rethrows its failure; only InterruptedException is
            // caught here, so other failures leave the constructor.
            _channel = bootstrap.bind(Port).sync().channel()
        }
        catch (e : InterruptedException)
        {
            Log.e(_TAG, e.toString())
        }
    }

    inner class HTTPInitializer : ChannelInitializer<SocketChannel>() {

        /**
         * Runs once per accepted connection. The codec turns bytes into HttpRequest objects before
         * HttpServerHandler sees them, and ChunkedWriteHandler sits before the handler so the
         * HttpChunkedInput written by sendAsset passes through it on the way out.
         */
        override fun initChannel(socketChannel: SocketChannel) {
            val pipeline = socketChannel.pipeline()

            pipeline.addLast("httpServerCodec", HttpServerCodec())
            pipeline.addLast("chunkedWritehandler", ChunkedWriteHandler())
            pipeline.addLast("httpHandler", HttpServerHandler())
        }
    }

    /**
     * Handles all HTTP Requests
     * If a request for a websocket is received it sets up a
     * connection
     */
    inner class HttpServerHandler : ChannelInboundHandlerAdapter()
    {
        /**
         * Each channel gets its own HttpServerHandler from initChannel, so this field is never
         * shared between connections.
         */
        var _handshaker : WebSocketServerHandshaker? = null

        override fun channelRead(context : ChannelHandlerContext  , msg : Any)
        {
            // Other decoded parts, such as request body content, are dropped here.
            if (msg is HttpRequest) {
                HandleHTTPRequest(context, msg)
            }
        }

        private fun HandleHTTPRequest(context: ChannelHandlerContext, request: HttpRequest)
        {
            //Bad request, if decoding of message failed
            if (!request.decoderResult().isSuccess)
            {
                _httpFileHandler.sendError(context,HttpResponseStatus.BAD_REQUEST)
                return
            }

            //Abort all requests with methods other than get
            if (request.method() != HttpMethod.GET)
            {
                _httpFileHandler.sendError(context,HttpResponseStatus.FORBIDDEN)
                return
            }

            // Any URI other than "/", query string included, goes to AssetProvider as it stands.
            if (request.uri() == "/")
            {
                _httpFileHandler.sendAsset(context,DefaultPage)
                return
            }

            // The pipeline is switched before the handshake so frames after the handshake reach
            // WebSocketHandler, whose handlerAdded registers the WebViewer at that moment.
            if (IsWebSocketUpgradeRequest(request.headers()))
            {
                //Hand over to websocket handler
                context.pipeline().replace(this,"websocketHandler",WebSocketHandler())

                // The context belongs to the handler just replaced but is used only for its
                // channel; the handshake installs WebSocket frame encoding and decoding in the
                // pipeline.
                HandleHandshake(context, request)

                return
            }

            //Send file if exist
            _httpFileHandler.sendAsset(context, request.uri())
        }

        private fun IsWebSocketUpgradeRequest (headers : HttpHeaders) : Boolean
        {
            // Connection may list Upgrade among other tokens, e.g. "keep-alive, Upgrade"
            if (!headers.containsValue(HttpHeaderNames.CONNECTION, "Upgrade", true))
                return false
            // Kotlin's String?.equals accepts a null receiver, so a missing Upgrade header gives
            // false rather than throwing.
            if (!headers.get(HttpHeaderNames.UPGRADE).equals("WebSocket", true))
                return false
            return true
        }

        protected fun HandleHandshake(context: ChannelHandlerContext, request: HttpRequest)
        {
            val wsFactory = WebSocketServerHandshakerFactory("ws://" + request.headers().get("Host") + request.uri().toString(),
                null, true)
            _handshaker = wsFactory.newHandshaker(request)
            // newHandshaker returns null when the client's WebSocket version is not supported.
            if (_handshaker == null)
            {
                WebSocketServerHandshakerFactory.sendUnsupportedVersionResponse(context.channel())
            }
            else
            {
                //Complete the WebSocket handshake
                _handshaker!!.handshake(context.channel(),request)
            }
        }
    }

    /**
     * Handles all incoming WebSocket traffic
     * Relays it to the WebViewer registered for this handler
     */
    inner class WebSocketHandler : ChannelInboundHandlerAdapter()
    {
        /**
         * Set only while this handler is in the pipeline, so Send does nothing before handlerAdded
         * or after handlerRemoved.
         */
        var _channel: Channel? = null

        @Synchronized
        override fun handlerAdded(context: ChannelHandlerContext?) {
            super.handlerAdded(context)
            val webViewer = WebViewer(this)
            _webViews.put(this, webViewer)

            _channel = context?.channel()
        }

        @Synchronized
        override fun handlerRemoved(context: ChannelHandlerContext?) {
            super.handlerRemoved(context)
            // Close runs before the map entry goes; a Runnable still queued on _handler then finds
            // no entry and drops its message.
            val webViewer = _webViews.get(this)
            if (webViewer != null)
            {
                webViewer.Close()
            }

            _webViews.remove(this)

            _channel = null
        }

        @Synchronized
        fun Send(data : String) {

            if(_channel != null) {
                _channel?.writeAndFlush(TextWebSocketFrame(data));
            }
        }

        @Synchronized
        override fun channelRead(context: ChannelHandlerContext, msg: Any) {

            //Relay it to the WebViewer object
            //on the thread owning _handler
            if(msg is TextWebSocketFrame)
            {
                // The text is read here, as the frame is released below
                val message = msg.text();
                // The WebViewer is looked up when the Runnable runs, not at post time, so a
                // connection closed in between skips the message.
                _handler.post(object: Runnable {
                    override fun run() {
                        val webViewer = _webViews.get(this@WebSocketHandler)
                        if (webViewer != null) {
                            webViewer.ProcessWebViewInstruction(message)
                        }
                    }
                })
            }
            // The message is not passed further down the pipeline, so it is released here whatever
            // its type.
            ReferenceCountUtil.release(msg)
        }
    }

    /**
     * Sends assets and error responses to the browser
     */
    inner class HttpFileHandler {

        /**
         * Keys are matched case-sensitively against the text after the last dot, so "PNG" gets no
         * content type.
         */
        val MimeTypesMap: Map<String, String> = mapOf(Pair("css", "text/css"),
            Pair("html", "text/html"),
            Pair("js", "application/javascript"),
            Pair("png", "image/png"),
            Pair("svg", "image/svg+xml"),
            Pair("ttf", "font/ttf") )

        //For sending back errors
        fun sendError(context: ChannelHandlerContext, status: HttpResponseStatus) {

            // The body reads, for example, "Failure: 404 Not Found", from the status's text form.
            val response = DefaultFullHttpResponse(
                HttpVersion.HTTP_1_1, status,
                Unpooled.copiedBuffer("Failure: $status\r\n", CharsetUtil.UTF_8)
            )

            response.headers().set(HttpHeaderNames.CONTENT_TYPE, "text/plain; charset=UTF-8")

            // Close the connection as soon as the error message is sent.
            context.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
        }

        //Sends an asset to the browser
        fun sendAsset(context: ChannelHandlerContext, assetName: String) {

            // For "/index.html" the extension is "html"; a name without a dot yields the whole
            // name and so no entry.
            val extension = assetName.substringAfterLast('.')
            val contentType = MimeTypesMap[extension]

            //Returns filestream or null, if not found
            val inputStream = _assetProvider.GetAssetData(assetName)
            if (inputStream == null)
            {
                sendError(context, HttpResponseStatus.NOT_FOUND)
                return
            }

            // Content-Length is taken from available(); for the byte-array streams built from
            // files and translated HTML, that is the full remaining length.
            val size = inputStream.available().toLong();

            val response = DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK)
            HttpUtil.setContentLength(response, size)
            // An extension missing from the table sends no content type
            if (contentType != null)
                response.headers().set(HttpHeaderNames.CONTENT_TYPE, contentType)

            // The header is written without flushing, and the flush of the body below sends both
            // in order.
            context.write(response)

            // Write the content.
            val sendFileFuture: ChannelFuture
            // The stream is wrapped only when it is not already a BufferedInputStream, with 8192
            // as the buffer size in bytes.
            var bufferedInput = if (inputStream is BufferedInputStream) inputStream else BufferedInputStream(inputStream, 8192)
            sendFileFuture = context.writeAndFlush(HttpChunkedInput(ChunkedStream(bufferedInput)))
            // HttpChunkedInput will write the end marker (LastHttpContent) for us.

            // Close the connection when the whole content is written out.
            sendFileFuture.addListener(object : ChannelFutureListener {
                // Called once the body write finishes, whether it succeeded or not, so the stream
                // is closed and the connection ended in every case.
                override fun operationComplete(future: ChannelFuture) {
                    //close the input stream
                    inputStream.close()

                    future.channel().close();

                    if (!future.isDone())
                    {// Transfer was not complete
                        Log.e(this@WebServer._TAG,"Transfer of "+assetName+" incomplete")
                    }
                    else if (future.cause() != null)
                    {//Transfer was somehow messed up
                        Log.e(this@WebServer._TAG,"Transfer of "+assetName+" failed, "+future.cause().toString());
                    }
                    else if (future.isCancelled())
                    {
                        Log.e(this@WebServer._TAG,"Transfer of "+assetName+" cancelled")
                    }
                }
            })
        }
    }

}
