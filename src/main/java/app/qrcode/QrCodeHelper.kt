/*
 * Gathers small helpers: a point distance, a factory that turns a key/default pair into
 * PreferenceLiveData, and a WeChatQRCode detector builder.
 */
package app.qrcode

import android.content.Context
import android.content.SharedPreferences
import app.detect.geometry.BitmapUtils
import app.license.store.PreferenceLiveData
import kotlin.math.pow
import kotlin.math.sqrt
import org.opencv.wechat_qrcode.WeChatQRCode

/**
 * Euclidean distance, for example (0,0) to (3,4) gives 5, computed in Double before narrowing to
 * Float.
 */
fun distance(x1: Float, y1: Float, x2: Float, y2: Float): Float {
    // Calculating distance
    return sqrt((x1 - x2).toDouble().pow(2.0) + (y1 - y2).toDouble().pow(2.0)).toFloat()
}

/**
 * The pair's second value fixes T, which readValue uses to choose the matching SharedPreferences
 * getter.
 */
fun <T> createPreferenceLiveData(preferences: SharedPreferences, pair: Pair<String, T>) =
     PreferenceLiveData(pair.first, pair.second, preferences)


fun initWeChatDetector(context: Context): WeChatQRCode {
    val converter = BitmapUtils.converter
    val detectPrototxtPath: String = converter.getFile(context, "detect_prototxt").path
    val detectCaffeModelPath: String = converter.getFile(context, "detect_caffemodel").path
    val srPrototxtPath: String = converter.getFile(context, "sr_prototxt").path
    val srCaffeModelPath: String = converter.getFile(context, "sr_caffemodel").path

    return  WeChatQRCode()

}
