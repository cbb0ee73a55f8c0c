/*
 * Defines camera control for a scanner. Implementers supply startCamera, stopCamera, release and
 * the camera property, and the default methods drive the torch and zoom through CameraX. Each
 * default method checks camera first, so a call made while it is null does nothing or reports
 * false.
 */
package com.ralbedex.scanner

import androidx.annotation.FloatRange
import androidx.camera.core.Camera
import androidx.camera.core.TorchState

interface ICameraScan {
    /**
     * 开启相机
     */
    fun startCamera()

    /**
     * 获取相机
     *
     * @return [Camera]
     */
    val camera: Camera?

    /**
     * 开关闪光灯，需在 [startCamera] 之后调用才有效
     *
     * @param torch 是否开启闪光灯
     */
    fun enableTorch(torch: Boolean) {
        if (camera == null) return
        // The torch request is sent only when the camera reports a flash unit; otherwise it is
        // ignored without notice.
        val hasTorch = camera?.cameraInfo?.hasFlashUnit() ?: false
        if (hasTorch) {
            camera?.cameraControl?.enableTorch(torch)
        }
    }

    /**
     * 获取闪光灯是否已开启
     *
     * @return true已开启，false未开启
     */
    val isTorchEnabled: Boolean get() {
        if (camera == null) return false
        val torchState = camera?.cameraInfo?.getTorchState()?.value
        // A TorchState that has not been posted yet reads as null and counts as off.
        return torchState != null && torchState == TorchState.ON
    }

    /**
     * 是否支持闪光灯
     *
     * @return true支持，false不支持
     */
    fun hasFlashUnit(): Boolean {
        if (camera == null) return false
        return camera?.cameraInfo?.hasFlashUnit() ?: false
    }

    /**
     * 相机放大
     */
    fun zoomIn() {
        if (camera == null) return
        val ratio = camera!!.cameraInfo.zoomState.value!!.zoomRatio + 0.1f
        val maxRatio = camera!!.cameraInfo.zoomState.value!!.maxZoomRatio
        // Steps of 0.1 are not clamped. At a ratio of 1.95 with a maximum of 2.0, the step to 2.05
        // is dropped and the ratio stays at 1.95; steps below minZoomRatio in zoomOut are dropped
        // the same way.
        if (ratio <= maxRatio) {
            camera!!.cameraControl.setZoomRatio(ratio)
        }
    }

    /**
     * 相机缩小
     */
    fun zoomOut() {
        if (camera == null) return
        val ratio = camera!!.cameraInfo.zoomState.value!!.zoomRatio - 0.1f
        val minRatio = camera!!.cameraInfo.zoomState.value!!.minZoomRatio
        if (ratio >= minRatio) {
            camera!!.cameraControl.setZoomRatio(ratio)
        }
    }

    /**
     * 设置相机变焦
     *
     * @param ratio 缩放值，取值范围 0 到 1
     */
    fun zoomTo(ratio: Float) {
        if (camera == null) return
        val maxRatio = camera?.cameraInfo?.zoomState?.value?.maxZoomRatio ?: 0f
        val minRatio = camera?.cameraInfo?.zoomState?.value?.minZoomRatio ?: 0f
        // Despite the parameter doc, ratio is a zoom ratio clamped to the range from minZoomRatio
        // to maxZoomRatio, so 5.0 with a maximum of 4.0 becomes 4.0. With no zoom state, both
        // bounds are 0f and any ratio becomes 0f.
        camera?.cameraControl?.setZoomRatio(ratio.coerceAtMost(maxRatio).coerceAtLeast(minRatio))
    }

    /**
     * 线性放大
     */
    fun lineZoomIn() {
        if (camera == null) return
        val zoomRatio = camera?.cameraInfo?.zoomState?.value?.linearZoom?.plus(0.1f) ?: 0f
        // With no zoom state the sum falls back to 0f, which passes this check and sets linear
        // zoom to 0.
        if (zoomRatio <= 1f) {
            camera?.cameraControl?.setLinearZoom(zoomRatio)
        }
    }

    /**
     * 线性缩小
     */
    fun lineZoomOut() {
        if (camera == null) return
        val zoomRatio = camera?.cameraInfo?.zoomState?.value?.linearZoom?.minus(0.1f) ?: 0f
        // A missing zoom state also sets linear zoom to 0 here, and a step below 0 is dropped.
        if (zoomRatio >= 0f) {
            camera?.cameraControl?.setLinearZoom(zoomRatio)
        }
    }

    /**
     * 设置相机线性变焦
     *
     * @param linearZoom 线性缩放值，取值范围 0 到 1
     */
    fun lineZoomTo(@FloatRange(from = 0.0, to = 1.0) linearZoom: Float) {
        // FloatRange is checked only by lint, so out-of-range values reach setLinearZoom
        // unchanged.
        camera?.cameraControl?.setLinearZoom(linearZoom)
    }

    /**
     * 停止预览并释放相机
     */
    fun stopCamera()


        /**
         * 释放相机
         */
        fun release()

}
