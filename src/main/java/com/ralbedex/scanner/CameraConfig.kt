/*
 * Turns CameraX builders into use cases for scanning. The Preview and ImageAnalysis overloads
 * write three Camera2 capture-request options into the builder before building it: barcode scene
 * mode, video stabilization and optical stabilization. The CameraSelector overload builds its
 * builder unchanged.
 */
package com.ralbedex.scanner

import android.annotation.SuppressLint
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import androidx.camera.camera2.interop.Camera2Interop
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview

class CameraConfig  {

    /**
     * 根据 [Preview.Builder] 构建者进行扩展：设置条码场景模式，
     * 并开启视频防抖和光学防抖。
     *
     */
    @SuppressLint("UnsafeOptInUsageError")
    fun options(builder: Preview.Builder): Preview {

        // The extender writes into this same builder, so every option must be set before build is
        // called at the end.
        val sceneModeExtender = Camera2Interop.Extender<Preview>(builder)
        sceneModeExtender.setCaptureRequestOption(
            CaptureRequest.CONTROL_SCENE_MODE,
            CameraMetadata.CONTROL_SCENE_MODE_BARCODE
        )
        sceneModeExtender.setCaptureRequestOption(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE,CameraMetadata.CONTROL_VIDEO_STABILIZATION_MODE_ON)
        sceneModeExtender.setCaptureRequestOption(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE,CameraMetadata.LENS_OPTICAL_STABILIZATION_MODE_ON)

        return builder.build()
    }
    /**
     * 根据 [CameraSelector.Builder] 构建 [CameraSelector]。
     *
     */
    fun options(builder: CameraSelector.Builder):CameraSelector {
        // Adds no capture options; the selector is built exactly as given.
        return builder.build()
    }

    /**
     * 根据 [ImageAnalysis.Builder] 构建者进行扩展：设置条码场景模式，
     * 并开启视频防抖和光学防抖。
     *
     */
    @SuppressLint("UnsafeOptInUsageError")
    fun options(builder: ImageAnalysis.Builder): ImageAnalysis {

        // Applies the same three options as the Preview overload, here to the frames delivered for
        // analysis.
        val sceneModeExtender = Camera2Interop.Extender<ImageAnalysis>(builder)
        sceneModeExtender.setCaptureRequestOption(
            CaptureRequest.CONTROL_SCENE_MODE,
            CameraMetadata.CONTROL_SCENE_MODE_BARCODE
        )
        sceneModeExtender.setCaptureRequestOption(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE,CameraMetadata.CONTROL_VIDEO_STABILIZATION_MODE_ON)
        sceneModeExtender.setCaptureRequestOption(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE,CameraMetadata.LENS_OPTICAL_STABILIZATION_MODE_ON)

        return builder.build()
    }

}
