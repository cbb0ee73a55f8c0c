/*
 * Builds barcode scan sessions: every overload returns a new BarcodeCameraScanner for the given
 * preview view and decode mode. The overload without a zoom argument passes 0f.
 * createScanSessionKeyboard takes the same arguments as the Context overload and builds the same
 * object.
 */
package com.ralbedex

import android.content.Context
import androidx.fragment.app.FragmentActivity
import app.camera.zoom.BarcodeCameraScanner
import com.ralbedex.scanner.BarcodeReader
import com.ralbedex.scanner.DecodeConfig
import com.valdetra.sfbarcode.SFCameraView

object SFScanSession {
    fun createScanSession(appContext: FragmentActivity,previewView:SFCameraView, decodeConfig: DecodeConfig):
            BarcodeReader {
        return BarcodeCameraScanner(appContext, previewView,decodeConfig,0f)
    }

    /**
     * setPreZoom is passed through unchanged, with no range check here.
     */
    fun createScanSession(appContext: FragmentActivity,previewView:SFCameraView, decodeConfig: DecodeConfig,setPreZoom:Float):
            BarcodeReader {
        return BarcodeCameraScanner(appContext, previewView,decodeConfig,setPreZoom)
    }

    fun createScanSession(appContext: Context,previewView:SFCameraView, decodeConfig: DecodeConfig,setPreZoom:Float):
            BarcodeReader {
        return BarcodeCameraScanner(appContext, previewView,decodeConfig,setPreZoom)
    }

    fun createScanSessionKeyboard(appContext: Context,previewView:SFCameraView, decodeConfig: DecodeConfig,setPreZoom:Float):
            BarcodeReader {
        return BarcodeCameraScanner(appContext, previewView,decodeConfig,setPreZoom)
    }
}
