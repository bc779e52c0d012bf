/*
 * Collects the key strings used with TcpViewClient: command names, blocking-query names and
 * observable names. Helper functions build per-list keys from DataLists.listName. Several strings
 * appear under more than one group, so the same value can be read once by query or watched as it
 * changes.
 */
package com.welvavex.goku.controller

// todo refactor the observers to the new class-based Observers

// todo refactor queries and commands out of this project

/**
 * Keys passed to TcpViewClient. The string values must match the scale's names exactly.
 */
object LoadriteConstants
{
    // These are the names passed as the first argument of TcpViewClient.command, with the value
    // carried separately, as RequestIHQCertificates is sent with an empty value.
    object Commands
    {
        const val SetSerialNumber = "Version.SetSerialNumber"
        const val SetPrefix = "InsightHQ.SetProductPrefix"
        // The outcome of this request arrives through Observables.IHQCertificatesRequestResult,
        // not as a reply to the command.
        const val RequestIHQCertificates = "InsightHQ.Certificates.Request"

        // Global Tare Commands
        const val AllowClear = "Operation.SetAllowClear"
        const val PerformAction = "Operation.PerformAction" // parameter = enum OperationAction

        const val BypassLicense = "Scale.BypassLicense"
        const val EnablePressureDiagnostics = "LM520.EnablePressure"
        const val AbortCalibration = "LM520Cal.AbortCalibration"

        //parameter = Serial number
        const val SelectAttachment = "LM520Cal.SelectAttachment"

        const val BeginCalibration = "LM520Cal.BeginCalibration"

        // Setup
        const val CalibrateGeometryBoomToCylinder = "LM520Cal.GeoBoomToCyl"
        const val CalibrateGeometryBoomToRod = "LM520Cal.GeoBoomToRod"
        const val CalibrateGeometryCylinderToRod = "LM520Cal.GeoCylToRod"
        const val DeleteCalibration = "LM520Cal.DeleteCalibration"
        const val CalibrateSpanStartLift = "LM520Cal.SpanStartLift"
        const val CalibrateSpanAcceptLift = "LM520Cal.SpanAcceptLift"
        const val CalibrateSpanComplete = "LM520Cal.SpanComplete"
        const val CalibrateZeroStartLift = "LM520Cal.ZeroStartLift"
        const val CalibrateZeroAcceptLift = "LM520Cal.ZeroAcceptLift"
        const val CalibrateZeroComplete = "LM520Cal.ZeroComplete"
        const val CalibrateSpanSetTestWeight = "LM520Cal.SpanSetTestWeight"

        const val CalibrateSetSpanAdjust = "Scale.SpanAdjust"
        const val EnablePressureAngleDiagnostics = "LM520.EnableAngles"
        const val UploadConfiguration = "Config.Upload"
        // This and BeginTriggerCalibrationParameter are bare words without the dotted "Group.Name"
        // form used by the keys around them.
        const val BeginGeometryCalibrationParameter = "Geometry"
        const val BeginTriggerCalibrationParameter = "Trigger"
        const val CalibrateTriggerStickToBucket = "LM520Cal.TriggerStickToBucket"
        const val CalibrateTriggerBoomToBucket = "LM520Cal.TriggerBoomToBucket"
        const val CalibrateTriggerBoomToStick = "LM520Cal.TriggerBoomToStick"
        const val CalibrateTriggerLevel = "LM520Cal.SetTriggerLevel"

        const val HeartBeat = "LRApp.HeartBeat"

        // Operator
        const val Discard = "Discard"
        const val AllowNewWeights = "LiveWeight.SetAllowNewWeights"
        const val ReprintTicket = "Jobs.ReprintLast"
        const val Undo = "Undo"
        const val OperatorZero = "Zero"
        const val SetToggleAutoTrigger = "LM520Cal.SetAutoTriggerToggleOn"

        // Data Lists
        const val Add = "Add"
        const val Clear = "Clear"
        const val Subtract = "Subtract"


        // Auto Add
        const val ToggleAutoAdd = "Operation.ToggleAutoAdd"

        //Work Tools
        const val SyncWorkTools = "Scale.SyncWorkTools"

        // Each helper builds "Operation.<list>.<action>" from DataLists.listName. For a list named
        // X, setDataListCurrentElement gives "Operation.X.SetCurrent". No range check on listIndex
        // happens here.
        object DataLists {
            fun setDataListCurrentElement(listIndex: Int): String {
                return "Operation.${com.welvavex.goku.dataLists.DataLists.listName(listIndex)}.SetCurrent"
            }
            fun addElement(listIndex: Int): String {
                return "Operation.${com.welvavex.goku.dataLists.DataLists.listName(listIndex)}.Add"
            }
            fun deleteElement(listIndex: Int): String {
                return "Operation.${com.welvavex.goku.dataLists.DataLists.listName(listIndex)}.Delete"
            }
        }
    }

    // These are the names passed to TcpViewClient.blockingQuery, which returns the reply as a
    // string. The certificate screen, for example, compares IhqEnabled against "1".
    object Queries
    {
        const val ActiveAlerts = "Operation.ActiveAlerts"
        const val ProductName = "Version.ProductName"

        // Global Tare Queries
        const val OperationResult = "Operation.Result"

        // Setup
        const val AllAttachmentNames = "LM520Cal.AllAttachmentNames"
        const val SelectableAttachmentNames = "LM520Cal.SelectableAttachmentNames"
        const val InitialGeometryMeasurements = "LM520Geometry.InitialValues"
        const val InitialTriggerMeasurements = "LM520Trigger.InitialValues"
        const val TriggerLevel = "LM520Cal.TriggerLevel"
        const val SpanQuality = "LM520Cal.SpanQuality"
        const val ZeroQuality = "LM520Cal.ZeroQuality"
        const val GetToggleAutoTrigger = "LM520Cal.GetAutoTriggerToggleOn"

        // This holds the same string as Observables.WarmupLiftCount, so the remaining lift count
        // can be either polled or observed.
        const val WarmupLiftCount = "FELScale.WarmUpLiftsRemaining"

        // Diagnostics

        const val SpanSystemWeight = "LM520Cal.SpanSystemWeight"
        const val CalibrationResult = "Calibration.Result"

        // Live Weight
        const val NumberFormat = "Operation.GetWeightDisplayPrecision"
        const val IncrementSize = "Operation.GetWeightIncrement"
        const val WeightUnit = "Operation.GetWeightUnit"

        // Auto Trigger
        const val GetAutoTriggerOn = "LM520Cal.GetAutoTriggerOn"
        const val GetAutoTriggerAllowToggleOn = "LM520Cal.GetAutoTriggerAllowToggleOn"

        // Configuration
        const val ConfigOperationResult = "Config.OperationResult"

        // Operation Alert (a little different than the other alerts)
        const val OperationAlert = "Operation.Alert"

        // These use the same "Operation.<list>.<suffix>" pattern as Commands.DataLists. isEditable
        // maps to the GetAddEnabled suffix.
        object DataLists {
            fun isEnabled(listIndex: Int): String {
                return "Operation.${com.welvavex.goku.dataLists.DataLists.listName(listIndex)}.GetEnabled"
            }
            fun isEditable(listIndex: Int): String {
                return "Operation.${com.welvavex.goku.dataLists.DataLists.listName(listIndex)}.GetAddEnabled"
            }
            fun contents(listIndex: Int): String {
                return "Operation.${com.welvavex.goku.dataLists.DataLists.listName(listIndex)}.List"
            }
            fun currentItem(listIndex: Int): String {
                return "Operation.${com.welvavex.goku.dataLists.DataLists.listName(listIndex)}.GetCurrent"
            }
            fun label(listIndex: Int): String {
                return "Operation.${com.welvavex.goku.dataLists.DataLists.listName(listIndex)}.GetLabel"
            }
            /**
             * This builds exactly the same key as currentItem, so both read the same value.
             */
            fun currentSelection(listIndex: Int): String {
                return "Operation.${com.welvavex.goku.dataLists.DataLists.listName(listIndex)}.GetCurrent"
            }


        }

        // Print Settings
        const val PrintBuckets = "Printer.GetPrintBuckets"
        const val PrintCopies = "Printer.GetPrintCopies"

        //Certificates Vars
        const val IhqEnabled = "InsightHQ.GetEnabled"
        // The reply is base64 text that the certificate screen decodes into a bitmap.
        // IhqCertificatesURL's reply is shown as plain text.
        const val IhqCertificatesQRCode = "InsightHQ.Certificates.RegistrationQRCode"
        const val IhqCertificatesURL = "InsightHQ.Certificates.RegistrationURL"

    }

    // These are the names given to TcpViewClient.observe, whose callback receives each value as a
    // string. Registrations are removed through unObserve with the same owner and name.
    object Observables
    {
        //Certificates Vars
        const val IHQCertificatesRequestResult = "InsightHQ.Certificates.RequestResult"
        const val EC520Licensed = "Scale.EC520Licensed"

        const val LM520Connected = "Scale.LM520Connected"
        const val LPMLicensed = "Scale.LPMLicensed"
        const val LiftPressure = "Scale.LiftPressure"
        const val ReturnPressure = "Scale.ReturnPressure"
        const val RawBoom = "LM520Scale.RawBoom"
        const val Angles = "LM520Scale.Angles"
        const val Torque = "LM520Scale.Torque"
        const val OperationContext = "Operation.Context"
        const val ActiveAttachmentName = "Scale.ActiveAttachmentName"
        const val CalibrationLiftComplete = "LM520Scale.CalLiftComplete"

        const val LiftError = "Operation.LiftError"
        const val OperationAlert = "Operation.Alert"
        const val AppState = "LRApp.AppState"

        const val WarmupLiftCount = "FELScale.WarmUpLiftsRemaining"

        // Diagnostics

        const val SpanTestWeightEstimate = "LM520Cal.TestWeightEstimate"

        // Live Weight
        const val LiveWeightTriggered = "Operation.LiveWeight"
        const val LiveWeightActive = "LiveWeight.Active"
        const val LiveWeightTimeout = "LiveWeight.TimeOut"
        const val DiscardWarning = "LiveWeight.DiscardWarning"
        const val DigState = "Scale.DigState"
        const val BucketState = "Scale.BucketState"
        // WeightDecimalPlaces and WeightUnits repeat the Queries keys NumberFormat and WeightUnit.
        const val WeightDecimalPlaces = "Operation.GetWeightDisplayPrecision"
        const val WeightUnits = "Operation.GetWeightUnit"

        // Data Lists

        const val CurrentDataLists = "DataLists.CurrentMetaData"

        // Auto Add
        const val AutoAddEnabled = "Operation.GetAutoAddEnabled"
        const val AutoAddActive = "Operation.AutoAddActive"
        const val AutoAddToggleEnabled = "Operation.GetAutoAddToggleEnabled"

        const val JobToPrint = "Jobs.JobToPrint"
        const val ReprintAvailable = "Jobs.ReprintAvailable"

        //Work Tools Syncing
        const val WorkToolsSyncInProgress =  "Scale.WorkToolsSyncInProgress"
        const val WorkToolsSyncProgress =  "Scale.WorkToolsSyncProgress"


    }

    // This is an integer, unlike every other constant here, which is a key string.
    const val BaseCalibrationResult = 0x80
}
