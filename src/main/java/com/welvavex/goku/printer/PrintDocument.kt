/*
 * Formats job tickets and operator totals as lines on BluetoothPrinter. Each method queues
 * label/value rows, separators and blank lines in printed order and ends with a form feed, so one
 * call gives one page. CompletedJob reads the job's ticket, attachment and metadata. For a
 * LoadoutJob it also reads the completion time, vessels and buckets. Every weight goes through
 * WeightUnit.toUserString, so the printout follows the user's current unit and decimal places.
 * Whether buckets are listed is asked of the model through TcpViewClient.blockingQuery once for
 * every ticket.
 */
package com.welvavex.goku.printer

import android.content.res.Resources
import android.util.Log

import com.welvavex.goku.R
import com.welvavex.goku.base.LoadriteApplication
import com.welvavex.goku.controller.TcpViewClient
import com.welvavex.goku.controller.TcpViewClient.QueryException
import com.welvavex.goku.operation.Job
import com.welvavex.goku.operation.LoadoutJob
import com.welvavex.goku.util.WeightUnit
import com.welvavex.goku.widgets.OverlayDialogs.MetricsDialog

import java.text.DateFormat
import java.util.Date

/**
 * Lays out job tickets and operator totals on the Bluetooth printer's queue.
 */
object PrintDocument {
    private val _TAG = PrintDocument::class.java.simpleName

    /**
     * Queues one ticket for job: ticket number, completion time, attachment, the job's metadata,
     * then for each vessel its metadata and, when Printer.GetPrintBuckets is "1", its buckets,
     * then the bucket count and total weight in the user's unit, and a form feed.
     */
    fun CompletedJob(job: Job) {
        val resources = LoadriteApplication.GetContext().resources
        val totalLabel = resources.getString(R.string._Total)

        BluetoothPrinter.labelAndValue("Ticket", job.TicketNumber())

        if (job is LoadoutJob) {
            // The completion time is in seconds since the epoch, UTC; it is printed in local time.
            val completedTime = job.CompletedTime()
            // A null or zero time is skipped, so no epoch-start date is printed; Date takes
            // milliseconds, hence the multiplication by 1000.
            if (completedTime != null && completedTime != 0L) {
                val time = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
                        .format(Date(completedTime * 1000))
                BluetoothPrinter.labelAndValue("Completed", time)
            }
        }

        BluetoothPrinter.labelAndValue("Attachment", job.Attachment())

        // A null metadata list prints nothing for the job.
        job.MetaData()?.forEach { BluetoothPrinter.labelAndValue(it.label, it.value) }

        if (job is LoadoutJob) {
            // Queried once per ticket, before the loop, so every vessel follows the same answer.
            val printBuckets = printBuckets()
            val vessels = job.truck.vessels ?: emptyList()
            // Bucket numbers keep counting across vessels. With two vessels of 3 and 2 buckets,
            // the second vessel's buckets print as Bucket 4 and Bucket 5.
            var bucketNumber = 0

            for ((index, vessel) in vessels.withIndex()) {
                BluetoothPrinter.separator()
                // The vessel heading and per-vessel total appear only with more than one vessel;
                // with one vessel the total below already covers it.
                if (vessels.size > 1)
                    BluetoothPrinter.text("Vessel ${index + 1}")

                vessel.metaData?.forEach { BluetoothPrinter.labelAndValue(it.label, it.value) }

                if (printBuckets) {
                    vessel.buckets?.forEach {
                        bucketNumber++
                        BluetoothPrinter.labelAndValue("Bucket $bucketNumber",
                                WeightUnit.toUserString(it.weightKg.toFloat(), true))
                    }
                }

                if (vessels.size > 1)
                    BluetoothPrinter.labelAndValue(totalLabel,
                            WeightUnit.toUserString(vessel.TotalWeightKg(), true))
            }

            BluetoothPrinter.separator()
            // Count and total come from the truck itself, not from the printed rows, so they are
            // printed even when buckets are not listed.
            BluetoothPrinter.labelAndValue(resources.getString(R.string._BucketCount), job.truck.BucketCount().toString())
            BluetoothPrinter.labelAndValue(totalLabel, WeightUnit.toUserString(job.truck.TotalWeightKg(), true))
        }

        BluetoothPrinter.blankLine()
        BluetoothPrinter.formFeed()
    }

    /**
     * Queues the operator's totals as shown in MetricsDialog: total, average weight per hour and
     * load count, then a form feed.
     */
    fun OperatorTotals(resources: Resources, data: MetricsDialog.OperatorMetricsData) {
        BluetoothPrinter.text("Operator Totals")
        BluetoothPrinter.separator()
        BluetoothPrinter.labelAndValue(resources.getString(R.string._Total),
                WeightUnit.toUserString(data.totalWeightKg, true))
        BluetoothPrinter.labelAndValue(resources.getString(R.string._AverageWeightPerHour),
                WeightUnit.toUserString(data.weightPerHour, true))
        BluetoothPrinter.labelAndValue(resources.getString(R.string._LoadCount),
                data.loadCount.toString())
        BluetoothPrinter.blankLine()
        BluetoothPrinter.formFeed()
    }

    /**
     * Whether tickets list each bucket; false when the model does not answer.
     */
    private fun printBuckets(): Boolean {
        return try {
            // Any answer other than exactly "1" leaves buckets out.
            TcpViewClient.blockingQuery("Printer.GetPrintBuckets") == "1"
        } catch (e: QueryException) {
            Log.e(_TAG, e.toString())
            false
        }
    }
}
