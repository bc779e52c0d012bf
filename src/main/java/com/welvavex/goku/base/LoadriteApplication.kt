package com.welvavex.goku.base

import android.app.Application
import android.content.Context
import com.welvavex.goku.controller.Observer
import com.welvavex.goku.controller.TcpObserver
import com.welvavex.goku.controller.TcpViewClient
import com.welvavex.goku.operation.Job
import com.welvavex.goku.printer.BluetoothPrinter
import com.welvavex.goku.printer.PrintDocument
import com.welvavex.goku.util.Sound

class LoadriteApplication : Application(), Observer {

    private val observer = TcpObserver()

    override fun onCreate() {
        super.onCreate()
        // GetContext throws until this assignment runs, so it must stay ahead of anything below
        // that may call it.
        _context = this
        // preload bluetooth service; its print thread reports its state through GetContext
        BluetoothPrinter.provideService()
        Thread.setDefaultUncaughtExceptionHandler(LPMEExceptionHandler()) // Register our "Fatal Error" Handler to catch all
        Sound.loadSounds(applicationContext)  //load sound
        //Connect InsightHQ (ModelClient) to ViewServer
        TcpViewClient.run("127.0.0.1", 50000)
        initObservables()
    }

    private fun initObservables() {
        observe("Jobs.JobToPrint", ::PrintJob)
    }

    // prints the received job the configured number of times unless printing is suspended
    private fun PrintJob(jobString: String){

        // While printing is suspended, received jobs are dropped, not queued for later.
        if (_printerSuspended){
            return
        }

        // A job string that fails to deserialise is skipped silently.
        val job = Job.deserialise(jobString) ?: return
        // The copy count is parsed with toInt, so a non-numeric reply throws. Zero or a negative
        // count prints nothing.
        val numPrintCopies = TcpViewClient.blockingQuery("Printer.GetPrintCopies").toInt()

        for (i in 0 until numPrintCopies)
            PrintDocument.CompletedJob(job)
    }

    companion object {
        private var _context: Context? = null
        var _printerSuspended : Boolean = false
        fun GetContext(): Context {
            if (_context == null)
                // Called before onCreate has run, this throws instead of returning null.
                throw NullPointerException()
            return _context as Context
        }
    }

    override fun observe(name: String, codeToExecute: (String) -> Unit) {
        observer.observe(name, codeToExecute)
    }

    override fun unObserve(name: String) {
        observer.unObserve(name)
    }

    override fun unObserveAll() {
        observer.unObserveAll()
    }

}
