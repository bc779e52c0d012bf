package com.welvavex.goku.controller

import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.util.Log
import io.netty.bootstrap.Bootstrap
import io.netty.channel.Channel
import io.netty.channel.ChannelFuture
import io.netty.channel.ChannelFutureListener
import io.netty.channel.ChannelOption
import io.netty.channel.EventLoopGroup
import io.netty.channel.nio.NioEventLoopGroup
import io.netty.channel.socket.nio.NioSocketChannel
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.Subject
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * A rx-focused implementation of the generic Observer protocol over TCP.
 * It allows to Query, Observe and Command named topics over a Loadrite specific
 * protocol over a TCP connection.
 */
object TcpViewClient {
    private var QueryTimeoutMs: Long = 3000

    /**
     * BehaviorSubject replays the latest state to new subscribers. It is serialized because onNext
     * is called from Netty threads.
     */
    var networkObservable : Subject<Boolean> =
        BehaviorSubject.create<Boolean>().toSerialized()

    private val _TAG = javaClass.simpleName

    private val _closeListener = ConnectionListener(this)
    private val _reconnectTimer: CountDownTimer
    private val _handler: Handler
    private val _loop: NioEventLoopGroup
    private val mainHandler = Handler(Looper.getMainLooper())
    private var _hostIp: String
    private var _hostPort: Int
    private var _channel: Channel? = null
    private var _heartbeatDisposable: Disposable? = null


    private var _queryResponse = ""
    private var _queryName: String? = null
    private var _queryLatch = CountDownLatch(1)
    private val _queryLock = Any()
    private var _channelInboundHandler: TcpViewClientHandler? = null
    private var _observeObjects: MutableMap<String, MutableMap<Any, (String) -> Unit>> = mutableMapOf()

    init {
        _hostIp = ""
        _hostPort = 0
        _loop = NioEventLoopGroup()
        // Fires once, 5000 ms after start. It starts at construction, and run cancels it through
        // createBootstrap.
        _reconnectTimer = object : CountDownTimer(5000, 5000) {

            override fun onTick(millisUntilFinished: Long) {
            }

            override fun onFinish() {
                createBootstrap(_loop)
            }
        }.start()
        _handler = Handler()
    }

    fun run(ip: String, port: Int) {
        _hostIp = ip
        _hostPort = port
        createBootstrap(_loop)
    }

    /**
     * The old channel's close listener and reconnect flag are cleared before closing it, so this
     * close does not schedule another reconnect.
     */
    private fun createBootstrap(loop: EventLoopGroup) {
        _reconnectTimer.cancel()
        if (_channel != null) {
            _channel!!.closeFuture().removeListener(_closeListener)
            if (_channelInboundHandler != null)
                _channelInboundHandler!!.reconnectEnabled = false
            _channelInboundHandler = null
            _channel!!.close()
            _channel = null
        }
        try {
            val b = Bootstrap()
            _channelInboundHandler = TcpViewClientHandler(this)
            b.group(loop)
                .channel(NioSocketChannel::class.java)
                .option<Int>(ChannelOption.CONNECT_TIMEOUT_MILLIS, 10000)
                .option<Boolean>(ChannelOption.TCP_NODELAY, true)
                .handler(TcpViewClientInitializer(_channelInboundHandler!!))
            // The listener sits on the connect future, so a failed connect restarts the reconnect
            // timer.
            _channel = b.connect(_hostIp, _hostPort).addListener(_closeListener).channel()
        } catch (e: IOException) {
            Log.e(_TAG, e.toString())
        }
    }

    @Synchronized fun requestValue(name: String) {
        _queryName = name
        _queryLatch = CountDownLatch(1)
        command("Observer.Query", name)
    }

    /**
     * Blocks the caller for up to QueryTimeoutMs (3000 ms) and throws QueryException if no
     * matching reply arrives. Replies are read on the Netty event loop, so calling this from that
     * thread would stall them. One query is pending at a time; other threads wait their turn.
     */
    fun blockingQuery(name: String): String {
        synchronized(_queryLock) {
            requestValue(name)
            if (!_queryLatch.await(QueryTimeoutMs, TimeUnit.MILLISECONDS))
                throw QueryException("Error performing Query [$name]")
            return _queryResponse
        }
    }

    /**
     * Only a message whose name equals the pending query answers it. Clearing _queryName sends
     * later messages with the same name to observers.
     */
    fun checkQueryResponse(command: LoadriteCommand): Boolean {
        if (_queryName == command.name) {
            _queryName = null
            _queryResponse = command.value
            _queryLatch.countDown()
            return true
        }
        return false
    }

    /**
     * The callback map is read again when the post runs, so instances unobserved in the meantime
     * are skipped. The callbacks are copied first, so a callback may unobserve its own name.
     */
    @Synchronized fun signalObserved(command: LoadriteCommand) {
        if (_observeObjects.containsKey(command.name)) {
            _handler.post {
                _observeObjects[command.name]?.values?.toList()?.forEach { fn ->
                    fn(command.value)
                }
            }
        } else {
            Log.d(_TAG, "Receiver lost for ${command.name}")
        }
    }

    /**
     * A pending query takes priority, so a message that answers it is never passed to observers.
     */
    @Synchronized fun receivedCommand(command: LoadriteCommand) {
        if (checkQueryResponse(command)) {
            Log.d(_TAG, "Received command «${command.name}» value «${command.value}»")
        } else {
            if (_observeObjects.containsKey(command.name)) {
                mainHandler.post {
                    signalObserved(command)
                }
            } else {
                Log.d(_TAG, "No receiver for ${command.name}")
            }
        }
    }

    /**
     * Only the first observer of a name sends Observer.Observe. Later observers get the current
     * value through a query on an io thread, delivered on _handler; a failed query is logged.
     * Callbacks are keyed by instance, so observing again with the same instance replaces its
     * callback.
     */
    @Synchronized fun observe(instance: Any, name: String, codeToExecute: (String) -> Unit) {
        if (_observeObjects[name] == null) {
            _observeObjects.put(name, mutableMapOf())
            command("Observer.Observe", name)
        } else {
            Schedulers.io().scheduleDirect {
                try {
                    val v = blockingQuery(name)
                    _handler.post { codeToExecute(v) }
                } catch (e: QueryException) {
                    Log.e(_TAG, e.toString())
                }
            }
        }
        _observeObjects[name]!!.put(instance, codeToExecute)
    }

    /**
     * Observer.UnObserve is sent only when the last instance for the name is removed.
     */
    @Synchronized fun unObserve(instance: Any, name: String) {
        if (_observeObjects.containsKey(name)) {
            _observeObjects[name]?.let {
                it.remove(instance)
                if (it.size == 0) {
                    command("Observer.UnObserve", name)
                    _observeObjects.remove(name)
                }
            }
        }
    }

    /**
     * Frame is commandStart + name + commandSeparator + params + commandEnd. write drops it when
     * no channel is active.
     */
    fun command(name: String, params: String = "") {
        val command =
            LoadriteCommand.commandStart + name + LoadriteCommand.commandSeparator + params + LoadriteCommand.commandEnd

        Log.d(_TAG, "Sent $name,$params")
        write(command)
    }

    /**
     * Sends the command, then reads checkQuery back with a blocking query.
     */
    fun checkedCommand(name: String, params: String, checkQuery: String): String {
        command(name, params)
        return blockingQuery(checkQuery)
    }


    fun startReconnect() {
        _reconnectTimer.start()
    }

    @Synchronized fun reObserveAll() {
        _observeObjects.forEach {
            command("Observer.Observe", it.key)
        }
    }

    /**
     * At most one heartbeat subscription, sending every 5 seconds. Beats are dropped while the
     * channel is inactive.
     */
    fun startHeartBeat() {
        if (_heartbeatDisposable == null) {
            _heartbeatDisposable =
                Observable.interval(
                    5,
                    TimeUnit.SECONDS
                ).subscribe { command("LRApp.HeartBeat") }
        }
    }

    /**
     * Subscribes onNext to changes of the networkObservable,
     * delivered on the main thread.
     */
    fun monitorNetwork(onNext: (Boolean) -> Unit) : Disposable {
        return networkObservable
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { onNext(it); }
    }

    private fun write(command: String) {
        try {
            if (_channel != null && _channel!!.isActive) {
                _channel!!.writeAndFlush(command)
            }
        } catch (e: Exception) {
            Log.e(_TAG, "Error while writing to TCP channel:\n" + Log.getStackTraceString(e))
        }

    }

    /**
     * Every time the network reports true, all observed names are registered again on the main
     * thread.
     */
    private val reconnectDisposable
            = networkObservable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { if (it) reObserveAll(); }

    /**
     * Thrown by blockingQuery when the model does not answer a query in time.
     */
    class QueryException(message: String) : Exception(message)

    class ConnectionListener(val client: TcpViewClient) : ChannelFutureListener {
        private val _TAG = javaClass.simpleName
        override fun operationComplete(future: ChannelFuture?) {
            if (future == null || !future.isSuccess) {
                client.startReconnect()
            }
        }    }

}
