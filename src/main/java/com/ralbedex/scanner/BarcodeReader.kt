/*
 * Declares the scanner's public contract: the camera control inherited from ICameraScan, plus
 * setters for feedback, zoom, flashlight, scan modes and result delivery. Every set method returns
 * the BarcodeReader, so configuration can be chained in one expression. The nested callback
 * interfaces define how single, batch and one-of-many results are reported, and how a one-touch
 * action signals its start and end.
 */
package com.ralbedex.scanner

import android.util.Size
import android.view.View
import com.google.android.material.slider.Slider
import com.ralbedex.scanner.model.OneOFManyCodesScanResults
import com.ralbedex.scanner.model.ScanResult

abstract class BarcodeReader : ICameraScan{

    /**
     * These are var rather than const, so any code can reassign the key and the lens values at run
     * time.
     */
    companion object {

        var SCAN_RESULT = "SCAN_RESULT"//扫描结果返回时用到的Key
        var LENS_FACING_FRONT = 0//前置摄像头的识别
        var LENS_FACING_BACK = 1//后置摄像头的识别
    }


    /**
     * A failure carries only a message string. Batch results arrive as one list, and one-of-many
     * results arrive as a set plus separate selected and removed events.
     */
    interface OnScanResultCallback {


        fun onScanResultSuccess(result: ScanResult)

        fun onScanResultFailure(error: String)

        fun onBatchScanResultSuccess(result: ArrayList<ScanResult>)

        /**
         * Because this is a HashSet, the results have no defined order and equal entries appear
         * only once.
         */
        fun onOneOfManyCodeResult(results: HashSet<OneOFManyCodesScanResults>)

        fun onOneofManyCodeSelected(result: OneOFManyCodesScanResults)

        fun onOneofManyCodeRemoved(result: OneOFManyCodesScanResults)
    }

    interface OnOneTouchCallback {
        fun onStarted()
        fun onCompleted()
    }

    /**
     * Takes a nullable Slider and returns the reader, so it can be chained.
     */
    abstract fun bindSliderView(torchSlider: Slider?):BarcodeReader

    /**
     * 绑定手电筒视图，当有绑定的手电筒视图时，内部会控制手电筒的开和关
     */
    abstract fun bindFlashlightView(flashlightView: View?):BarcodeReader

    /**
     * 设置扫描成功后是否震动提醒
     */
    abstract fun setVibrate(vibrate: Boolean):BarcodeReader


    /**
     * 设置扫描成功后是否发出提示音
     */
    abstract fun setPlayBeep(playBeep: Boolean):BarcodeReader

    /**
     * 自定义采用提示音的资源文件
     */
    abstract fun setBeepSoundResource(beepSoundResource: Int):BarcodeReader

    abstract fun setAutoFlashlight(autoFlash: Boolean):BarcodeReader

    abstract fun setAutoExposure(autoExposure: Boolean):BarcodeReader

    abstract fun setAutoZoom(autoZoom: Boolean):BarcodeReader

    /**
     * Unlike captureToScan, this returns the reader and can be chained.
     */
    abstract fun performOneTouchClick():BarcodeReader


    /**
     * 是否持续扫码，开发者如果想连续扫码，可在收到扫码结果后调用
     */
    abstract fun setIsContinuousScan(isContinuousScan: Boolean):BarcodeReader

    /**
     * 是否批量扫码
     */
    abstract fun setIsBatchScanning(isBatchScanning: Boolean):BarcodeReader


    /**
     * 是否启用多码识别
     */
    abstract fun setOneToManyCodes(enableOnetoManyCodes: Boolean):BarcodeReader


    /**
     * 多码识别时是否保留当前结果
     */
    abstract fun setOneToManyCodesKeepCurrent(oneOfManyKeepCurrent: Boolean):BarcodeReader


    /**
     * 重置多码识别
     */
    abstract fun resetOneToManyCodes():BarcodeReader

    /**
     * 拍摄当前画面进行扫码
     */
    abstract fun captureToScan()

    /**
     * 更新置信度
     */
    abstract fun updateConfidenceValue(confidence:Float):BarcodeReader

    /**触摸缩放
     * */
    abstract fun enableTouchZoom(enableTouchZoom: Boolean):BarcodeReader

    /**Split View
     * */
    abstract fun enableSplitView(enableSplitView: Boolean):BarcodeReader

    /**Whether both QR codes and barcodes are detected.
     * */
    abstract fun setQrBarcodeDetection(isQrBarcodeDetection: Boolean):BarcodeReader

    /**开启调试日志
     */
    abstract fun setDebugMode(enableDebug: Boolean):BarcodeReader

    /**
     * 设置扫码结果回调
     */
    abstract fun setOnScanResultCallback(callback: OnScanResultCallback):BarcodeReader

    /**
     * Registers the listener for the OnOneTouchCallback start and completion events.
     */
    abstract fun setOnOneTouchCallback(onOneTouchCallback: OnOneTouchCallback):BarcodeReader

    /**
     * 设置相机分辨率。
     *
     */
    abstract fun setCameraResolution(size: Size):BarcodeReader


}
