package com.ralbedex.scanner

import androidx.annotation.FloatRange
import androidx.camera.core.Camera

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
    fun enableTorch(torch: Boolean)

    /**
     * 获取闪光灯是否已开启
     *
     * @return true已开启，false未开启
     */
    val isTorchEnabled: Boolean

    /**
     * 是否支持闪光灯
     *
     * @return true支持，false不支持
     */
    fun hasFlashUnit(): Boolean

    /**
     * 相机放大
     */
    fun zoomIn()

    /**
     * 相机缩小
     */
    fun zoomOut()

    /**
     * 设置相机变焦
     *
     * @param ratio 缩放值，取值范围 0 到 1
     */
    fun zoomTo(@FloatRange(from = 0.0, to = 1.0) ratio: Float)

    /**
     * 线性放大
     */
    fun lineZoomIn()

    /**
     * 线性缩小
     */
    fun lineZoomOut()

    /**
     * 设置相机线性变焦
     *
     * @param linearZoom 线性缩放值，取值范围 0 到 1
     */
    fun lineZoomTo(@FloatRange(from = 0.0, to = 1.0) linearZoom: Float)

    /**
     * 停止预览并释放相机
     */
    fun stopCamera()


        /**
         * 释放相机
         */
        fun release()

}
