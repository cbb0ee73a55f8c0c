package app.scan

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.Size
import android.view.MotionEvent
import android.view.View
import android.view.View.OnTouchListener
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.UseCaseGroup
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.Observer
import androidx.lifecycle.coroutineScope
import app.camera.net.InternetManager
import app.camera.zoom.detect.image.BitmapConverter
import app.imaging.DateChecker
import app.license.model.Data
import app.license.store.LicenseViewModel
import app.license.store.PreferenceKeys
import app.lowlight.BeepPlayer
import app.scan.overlay.FlipView
import app.scan.overlay.OverlayPainter
import app.scan.overlay.OverlaySurfaceCallback
import com.google.android.material.slider.Slider
import com.google.common.util.concurrent.ListenableFuture
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import com.ralbedex.scanner.CameraConfig
import com.valdetra.datacapture.text.capture.TextCaptureConfig
import com.valdetra.datacapture.text.data.CapturedText
import com.valdetra.datacapture.text.data.CapturedText.TextScanResult
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.concurrent.Executors
import java.util.concurrent.Semaphore

/**
 * Reads an ID card, passport or driving licence through the guide drawn on the [FlipView]: each
 * frame (or captured picture) passes the licence check, then the part inside the guide is read
 * with ML Kit text recognition and its lines fill a [TextScanResult]. Two-sided documents are read
 * front first, then (after the flip animation) back, and reported once with both sides.
 */
internal class DefaultCameraScan internal constructor(
    activity: FragmentActivity,
    flipView: FlipView,
    config: TextCaptureConfig
) : CapturedText(), ScanHost, LifecycleOwner {


    var licenceKey: String = ""

    var licenceErrorMessage: String = ""

    private var validityDays = 0

    override val lifecycle: Lifecycle
        get() = lifecycleRegistry

    private val lifecycleRegistry = LifecycleRegistry(this)
    private val mContext: Context = activity
    private val mFlipView: FlipView = flipView
    private val textCaptureConfig: TextCaptureConfig = config
    override val mPreviewView: PreviewView = flipView.getPreviewView()
    override val mLifecycleOwner: LifecycleOwner = this
    override val exceptionHandler: CoroutineExceptionHandler = ErrorLogHandler()
    override val fragmentActivity: FragmentActivity? = activity
    override val sharedPreferenceViewModel: LicenseViewModel = LicenseViewModel().apply {
        initPreferences(activity.getSharedPreferences("ralbedex_datastore", Context.MODE_PRIVATE))
    }
    private val internetManager = InternetManager(activity)
    private val textRecognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
    private val analysisExecutor = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())
    private var cameraProviderFuture: ListenableFuture<ProcessCameraProvider>? = null
    private var cameraConfig = CameraConfig()
    private var targetResolution: Size = Size(1080, 1920)
    private var beepSoundResource: Int? = null
    private var beepPlayer: BeepPlayer = BeepPlayer(activity, beepSoundResource)
    private var scanResultCallback: CapturedText.OnScanResultCallback? = null
    private var exposureSlider: Slider? = null
    private var flashlightView: View? = null
    private var autoFlashlight: Boolean = false
    private var autoExposure: Boolean = false
    private var continuousScan: Boolean = true
    private var confidenceThreshold: Float = 0.5f
    private var debugMode: Boolean = false
    private var surfaceCallback: OverlaySurfaceCallback? = null

    private var boundCamera: Camera? = null

    override val camera: Camera?
        get() = boundCamera

    /**
     * The single gate of the pipeline: closed while a picture is being read, so frames arriving
     * meanwhile are dropped. Every path that ends a read sets it back to true.
     */
    @Volatile
    var readyForNextFrame = true

    /** True while the guide asks for the front side; a two-sided document then asks for the back. */
    var frontSide = true
        private set

    /** The fields (and frontImage) read from the front side, kept until the back side is read. */
    var frontResult: TextScanResult? = null
        private set

    init {
        lifecycleRegistry.currentState = Lifecycle.State.CREATED
        sharedPreferenceViewModel.DS_EXP_DATE.observe(this, TitleObserver())
        sharedPreferenceViewModel.DS_EXP_MESSAGE.observe(this, SubtitleObserver())
        sharedPreferenceViewModel.DS_DEFAULT_EXPDAY.observe(this, CountObserver())
        sharedPreferenceViewModel.DS_RESTRICT_SCAN.observe(this, FlagObserver())
    }

    class TouchForwarder : OnTouchListener {
        override fun onTouch(v: View?, event: MotionEvent?): Boolean {
            when(event?.action) {
            }
            // The event goes to the view's own handler. A null view reports the event as not
            // consumed.
            return v?.onTouchEvent(event) ?: false
        }
    }

    inner class TitleObserver : Observer<String> {
        override fun onChanged(title: String) {
            // Each emission replaces the stored key, so the last value wins.
            this@DefaultCameraScan.licenceKey = title
        }
    }

    inner class SubtitleObserver : Observer<String> {
        override fun onChanged(subtitle: String) {
            this@DefaultCameraScan.licenceErrorMessage = subtitle
        }
    }

    inner class FlagObserver : Observer<Boolean> {
        override fun onChanged(imageScan: Boolean) {
            // The flag is received but not acted on.
        }
    }

    inner class CountObserver : Observer<Int> {
        override fun onChanged(count: Int) {
            this@DefaultCameraScan.validityDays = count
        }
    }

    /**
     * This object is both the context key and the handler, so it can be added to a coroutine
     * context with plus.
     */
    internal class ErrorLogHandler : AbstractCoroutineContextElement(
        CoroutineExceptionHandler
    ), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            // An exception without a message is logged by its class name.
            Log.d("Error", exception.message ?: exception.toString())
        }
    }


    override fun startCamera() {
        if (mPreviewView.width > 0 && mPreviewView.height > 0) {
            startCameraProvider()
        } else {
            // The camera cannot bind until the preview has a size, so start is put off until
            // layout.
            mPreviewView.addOnLayoutChangeListener(PreviewLayoutListener(this))
        }
    }

    override fun startCameraProvider() {
        drawGuide(true)
        requestLicence(internetManager)
        internetManager.start()
        cameraProviderFuture = ProcessCameraProvider.getInstance(mContext)
        cameraProviderFuture?.addListener(
            { bindCameraUseCases() },
            ContextCompat.getMainExecutor(mContext)
        )
    }

    /** With no stored licence key, the trial (30 days from install) is stored as the licence. */
    override fun validateLicence() {
        if (licenceKey.isEmpty()) {
            mLifecycleOwner.lifecycle.coroutineScope.launch(context = Dispatchers.IO + exceptionHandler) {
                sharedPreferenceViewModel.savePackageData(
                    Data("", licenceErrorMessage.ifEmpty { DEFAULT_LICENCE_MESSAGE }, "", true),
                    30
                )
            }
        }
    }

    fun bindCameraUseCases() {
        try {
            val preview = cameraConfig.options(
                Preview.Builder().setTargetResolution(targetResolution)
            )
            val selector = cameraConfig.options(CameraSelector.Builder())
            preview.setSurfaceProvider(mPreviewView.surfaceProvider)
            if (boundCamera != null) cameraProviderFuture?.get()?.unbindAll()
            boundCamera = if (continuousScan) {
                val imageAnalysis: ImageAnalysis = cameraConfig.options(
                    ImageAnalysis.Builder().setTargetResolution(targetResolution)
                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                )
                imageAnalysis.setAnalyzer(analysisExecutor) { imageProxy -> analyzeFrame(imageProxy) }
                // The viewport from the preview crops analysis frames to what the user sees, so the
                // guide's percents hold in frame coordinates too.
                val useCaseGroup = UseCaseGroup.Builder()
                    .addUseCase(preview)
                    .addUseCase(imageAnalysis)
                    .setViewPort(mPreviewView.viewPort!!)
                    .build()
                cameraProviderFuture?.get()?.bindToLifecycle(mLifecycleOwner, selector, useCaseGroup)
            } else {
                val useCaseGroup = UseCaseGroup.Builder()
                    .addUseCase(preview)
                    .addUseCase(ImageCapture.Builder().build())
                    .setViewPort(mPreviewView.viewPort!!)
                    .build()
                cameraProviderFuture?.get()?.bindToLifecycle(mLifecycleOwner, selector, useCaseGroup)
            }
            // Moving the registry to STARTED activates the lifecycle-bound camera and the licence
            // observers registered on this owner.
            lifecycleRegistry.currentState = Lifecycle.State.STARTED
            configureExposureSlider()
        } catch (exception: Exception) {
            Log.v("Exception", exception.toString())
        }
    }

    /** Every path closes the proxy: under STRATEGY_KEEP_ONLY_LATEST an open proxy stops frames. */
    fun analyzeFrame(imageProxy: ImageProxy) {
        if (!readyForNextFrame) {
            imageProxy.close()
            return
        }
        val frame = try {
            val bitmap: Bitmap? = BitmapConverter.convert(imageProxy)
            val cropRect = imageProxy.cropRect
            bitmap?.let {
                BitmapConverter.rotate(
                    Bitmap.createBitmap(it, cropRect.left, cropRect.top, cropRect.width(), cropRect.height()),
                    imageProxy.imageInfo.rotationDegrees,
                    false,
                    false
                )
            }
        } finally {
            imageProxy.close()
        }
        frame?.let { processFrame(it) }
    }

    /**
     * The licence gate first: with the licence expired the failure callback gets the licence
     * message and the picture is not read. Otherwise the picture is read by [readText].
     */
    fun processFrame(bitmap: Bitmap) {
        if (!readyForNextFrame) return
        readyForNextFrame = false
        if (DateChecker.isExpired(mContext, validityDays, licenceKey)) {
            readyForNextFrame = true
            scanResultCallback?.onScanResultFailure(licenceErrorMessage.ifEmpty { DEFAULT_LICENCE_MESSAGE })
            return
        }
        readText(bitmap)
    }

    /**
     * Reads the part of the picture inside the guide and hands its lines on to [onTextRead] (on the
     * main thread). Reopens the frame gate when the read ends.
     */
    fun readText(bitmap: Bitmap) {
        val guide = cropToGuide(bitmap)
        textRecognizer.process(InputImage.fromBitmap(guide, 0))
            .addOnSuccessListener { text ->
                try {
                    onTextRead(text, guide)
                } finally {
                    readyForNextFrame = true
                }
            }
            .addOnFailureListener { e ->
                if (debugMode) Log.v(TAG, "Text recognition failed: $e")
                readyForNextFrame = true
            }
    }

    /**
     * Front side: its fields are kept with its picture; a two-sided document then flips to the
     * back side, other documents are reported at once. Back side: it counts once it fills a field
     * the front left empty (a front read again adds nothing), then both sides are reported together.
     */
    fun onTextRead(text: Text, picture: Bitmap) {
        val lines = text.textBlocks.flatMap { block -> block.lines.map { it.text } }
        if (debugMode) Log.v(TAG, "Lines read: $lines")
        val result = TextScanResult()
        parseLines(lines, result)
        val front = frontResult
        if (front == null) {
            if (!hasFields(result)) return
            result.frontImage = picture
            if (textCaptureConfig == TextCaptureConfig.IDCARD || textCaptureConfig == TextCaptureConfig.DRIVER_LICENSE) {
                frontResult = result
                frontSide = false
                mFlipView.playFlipAnimation(mContext)
                drawGuide(false)
            } else {
                notifySuccess(result)
            }
        } else {
            if (fieldsOf(front).zip(fieldsOf(result)).none { (f, b) -> f == null && b != null }) return
            notifySuccess(
                front.copy(
                    dob = front.dob ?: result.dob,
                    uniqueId = front.uniqueId ?: result.uniqueId,
                    name = front.name ?: result.name,
                    sex = front.sex ?: result.sex,
                    year = front.year ?: result.year,
                    address = front.address ?: result.address,
                    backImage = picture,
                    fathername = front.fathername ?: result.fathername,
                    dateOfIssue = front.dateOfIssue ?: result.dateOfIssue,
                    validTill = front.validTill ?: result.validTill,
                    bloodGroup = front.bloodGroup ?: result.bloodGroup
                )
            )
        }
    }

    /** Reports the document, then starts again from the front side. */
    private fun notifySuccess(result: TextScanResult) {
        beepPlayer.alert()
        scanResultCallback?.onScanResultSuccess(result)
        if (!frontSide) {
            frontSide = true
            drawGuide(true)
        }
        frontResult = null
    }

    private fun fieldsOf(result: TextScanResult): List<String?> = with(result) {
        listOf(dob, uniqueId, name, sex, year, address, fathername, dateOfIssue, validTill, bloodGroup)
    }

    fun hasFields(result: TextScanResult): Boolean = fieldsOf(result).any { it != null }

    /**
     * Fills the fields of [result] that are still empty from the recognised lines: a passport's
     * machine-readable zone first, then the labelled lines. A label with nothing after it takes the
     * next line as its value; an address takes the lines after it up to the next labelled line or
     * number.
     */
    fun parseLines(lines: List<String>, result: TextScanResult) {
        parseMrz(lines, result)
        val trimmed = lines.map { it.trim() }.filter { it.isNotEmpty() }
        var index = 0
        while (index < trimmed.size) {
            val line = trimmed[index]
            index++
            val address = valueAfter(ADDRESS_LABEL, line)
            if (address != null) {
                val parts = mutableListOf(address)
                while (index < trimmed.size && !isFieldLine(trimmed[index])) parts.add(trimmed[index++])
                if (result.address == null) result.address = parts.filter { it.isNotEmpty() }.joinToString(" ")
                continue
            }
            val label = LABELS.firstOrNull { it.first.containsMatchIn(line) }
            if (label != null) {
                var value = valueAfter(label.first, line)!!
                if (value.isEmpty() && index < trimmed.size && !isFieldLine(trimmed[index])) value = trimmed[index++]
                if (value.isNotEmpty()) label.second(result, value)
                continue
            }
            val sex = LONE_SEX.find(line)
            if (sex != null) {
                if (result.sex == null) result.sex = sex.value.uppercase()
                continue
            }
            val number = ID_NUMBER.find(line)
            if (number != null && result.uniqueId == null) result.uniqueId = number.value
        }
    }

    /**
     * A passport's two machine-readable lines (44 characters, the first starting with P<): name,
     * sex, date of birth, number and expiry.
     */
    fun parseMrz(lines: List<String>, result: TextScanResult) {
        val mrz = lines.map { it.replace(" ", "").uppercase() }
        val first = mrz.indices.firstOrNull { i ->
            mrz[i].length == 44 && mrz[i].startsWith("P<") && mrz.getOrNull(i + 1)?.length == 44
        } ?: return
        val names = mrz[first].substring(5).split("<<", limit = 2)
        val surname = names[0].replace('<', ' ').trim()
        val givenNames = names.getOrElse(1) { "" }.replace('<', ' ').trim()
        val second = mrz[first + 1]
        if (result.name == null) result.name = "$givenNames $surname".trim()
        if (result.uniqueId == null) result.uniqueId = second.substring(0, 9).replace("<", "")
        if (result.dob == null) result.dob = mrzDate(second.substring(13, 19), false)
        if (result.sex == null) result.sex = when (second[20]) {
            'M' -> "MALE"
            'F' -> "FEMALE"
            else -> second[20].toString()
        }
        if (result.validTill == null) result.validTill = mrzDate(second.substring(21, 27), true)
    }

    /** YYMMDD as dd/MM/yyyy; a birth year later than this year's two digits is in the 1900s. */
    private fun mrzDate(yymmdd: String, expiry: Boolean): String {
        val yy = yymmdd.substring(0, 2).toIntOrNull() ?: return yymmdd
        val thisYear = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR)
        val century = if (expiry || yy <= thisYear % 100) 2000 else 1900
        return "${yymmdd.substring(4, 6)}/${yymmdd.substring(2, 4)}/${century + yy}"
    }

    private fun isFieldLine(line: String): Boolean =
        ADDRESS_LABEL.containsMatchIn(line) || LABELS.any { it.first.containsMatchIn(line) } ||
            LONE_SEX.containsMatchIn(line) || ID_NUMBER.containsMatchIn(line)

    private fun valueAfter(label: Regex, line: String): String? =
        label.find(line)?.let { line.substring(it.range.last + 1).trim(' ', ':', '-', '.', '|', ';') }

    /**
     * The guide's margins in percent (vertical, horizontal) for a view or picture of this size: the
     * clear rect keeps the document's shape (ID card and licence 85.6 x 54 mm, passport page
     * 125 x 88 mm) at 90% of the narrower fit. Even percents keep OverlayPainter's rect centred.
     */
    fun guidePercents(width: Int, height: Int): Pair<Int, Int> {
        val aspect = if (textCaptureConfig == TextCaptureConfig.PASSPORT) 125f / 88f else 85.6f / 54f
        val vertical = evenPercent(1f - width * 0.9f / aspect / height)
        return if (vertical >= 10) vertical to 10
        else 10 to evenPercent(1f - height * 0.9f * aspect / width)
    }

    private fun evenPercent(fraction: Float): Int =
        if (fraction.isNaN()) 10 else ((fraction * 50).roundToInt() * 2).coerceIn(0, 98)

    /** The picture inside the guide, with the same percents as the guide drawn on the preview. */
    fun cropToGuide(bitmap: Bitmap): Bitmap {
        val (vertical, horizontal) = guidePercents(bitmap.width, bitmap.height)
        val left = bitmap.width * horizontal / 200
        val top = bitmap.height * vertical / 200
        return Bitmap.createBitmap(bitmap, left, top, bitmap.width - 2 * left, bitmap.height - 2 * top)
    }

    /**
     * Draws the guide for one side. The callback draws it when the surface is created; a surface
     * that already exists (the back side, or a restart) is drawn on at once.
     */
    private fun drawGuide(front: Boolean) {
        val surfaceView = mFlipView.getSurfaceView()
        val (vertical, horizontal) = guidePercents(surfaceView.width, surfaceView.height)
        surfaceCallback?.let { surfaceView.holder.removeCallback(it) }
        surfaceCallback = OverlaySurfaceCallback(surfaceView, vertical, horizontal, front).also {
            surfaceView.holder.addCallback(it)
        }
        if (surfaceView.holder.surface?.isValid == true) {
            OverlayPainter.drawGuide(surfaceView.holder, vertical, horizontal, front)
        }
    }

    @SuppressLint("UnsafeOptInUsageError")
    fun configureExposureSlider() {
        val slider = exposureSlider ?: return
        val localCamera = camera
        val range = localCamera?.cameraInfo?.exposureState?.exposureCompensationRange
        if (localCamera == null || !localCamera.cameraInfo.exposureState.isExposureCompensationSupported || range == null) {
            slider.visibility = View.GONE
            slider.isEnabled = false
            return
        }
        slider.isEnabled = true
        slider.valueFrom = range.lower.toFloat()
        slider.valueTo = range.upper.toFloat()
        slider.value = localCamera.cameraInfo.exposureState.exposureCompensationIndex.toFloat()
        slider.addOnChangeListener { _, value, _ ->
            camera?.cameraControl?.setExposureCompensationIndex(value.toInt())
        }
    }

    override fun bindSliderView(slider: Slider?): CapturedText = apply { exposureSlider = slider }

    /** A click on the flashlight view toggles the torch and shows its state as selected. */
    override fun bindFlashlightView(flashlight: View?): CapturedText = apply {
        flashlightView = flashlight
        flashlight?.setOnClickListener { view ->
            val torch = !isTorchEnabled
            enableTorch(torch)
            view.isSelected = torch
        }
    }

    override fun setVibrate(vibrate: Boolean): CapturedText = apply { beepPlayer.vibrateEnabled = vibrate }

    override fun setPlayBeep(playBeep: Boolean): CapturedText = apply { beepPlayer.beepEnabled = playBeep }

    /** The player is rebuilt with the new sound; the beep and vibrate settings carry over. */
    override fun setBeepSoundResource(rawId: Int): CapturedText = apply {
        beepSoundResource = rawId
        val old = beepPlayer
        old.close()
        beepPlayer = BeepPlayer(mContext, beepSoundResource).apply {
            beepEnabled = old.beepEnabled
            vibrateEnabled = old.vibrateEnabled
        }
    }

    override fun setAutoFlashlight(autoFlashlight: Boolean): CapturedText =
        apply { this.autoFlashlight = autoFlashlight }

    override fun setAutoExposure(AutoExposure: Boolean): CapturedText = apply { autoExposure = AutoExposure }

    /** Takes effect at the next [startCamera]: analysis frames, or capture to scan. */
    override fun setIsContinuousScan(isContinuous: Boolean): CapturedText =
        apply { continuousScan = isContinuous }

    /**
     * Reads the preview's current picture once. The picture is taken on the UI thread: called from
     * the main thread it is read at once, from another thread this thread waits for it.
     */
    override fun captureToScan() {
        val bitmap: Bitmap? = if (Looper.myLooper() == Looper.getMainLooper()) {
            mPreviewView.bitmap
        } else {
            var captured: Bitmap? = null
            val mutex = Semaphore(0)
            mainHandler.post {
                captured = mPreviewView.bitmap
                mutex.release()
            }
            mutex.acquire()
            captured
        }
        bitmap?.let { processFrame(it) }
    }

    override fun updateConfidenceValue(value: Float): CapturedText = apply { confidenceThreshold = value }

    /** Debug mode logs the lines read from each picture. */
    override fun setDebugMode(value: Boolean): CapturedText = apply { debugMode = value }

    override fun setOnScanResultCallback(textScanResult: CapturedText.OnScanResultCallback): CapturedText =
        apply { scanResultCallback = textScanResult }

    override fun setCameraResolution(size: Size): CapturedText = apply { targetResolution = size }

    override fun stopCamera() {
        try {
            cameraProviderFuture?.get()?.unbindAll()
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
    }

    override fun release() {
        stopCamera()
        flashlightView = null
        beepPlayer.close()
        textRecognizer.close()
        analysisExecutor.shutdown()
        lifecycleRegistry.currentState = Lifecycle.State.DESTROYED
    }

    companion object {
        private const val TAG = "ScanLog: TextCapture"
        private val DEFAULT_LICENCE_MESSAGE = PreferenceKeys.expiryMessageKey.second
        private val IGNORE = setOf(RegexOption.IGNORE_CASE)
        private val DATE = Regex("\\d{1,2}[/.-]\\d{1,2}[/.-]\\d{2,4}")
        private val ADDRESS_LABEL = Regex("\\baddress\\b", IGNORE)
        private val LONE_SEX = Regex("\\b(female|male)\\s*$", IGNORE)
        private val ID_NUMBER = Regex("\\b\\d{4}\\s?\\d{4}\\s?\\d{4}\\b")

        private fun dateIn(value: String) = DATE.find(value)?.value ?: value

        private fun sexOf(value: String) = when {
            value.startsWith("F", ignoreCase = true) -> "FEMALE"
            value.startsWith("M", ignoreCase = true) -> "MALE"
            else -> value
        }

        /** Checked in this order, so "Father's Name" is not taken for "Name". */
        private val LABELS: List<Pair<Regex, (TextScanResult, String) -> Unit>> = listOf(
            Regex("\\bfather\\W{0,2}s?\\s*name\\b", IGNORE) to { r, v -> r.fathername = r.fathername ?: v },
            Regex("\\b(date\\s*of\\s*birth|d\\.?o\\.?b)\\b", IGNORE) to { r, v -> r.dob = r.dob ?: dateIn(v) },
            Regex("\\byear\\s*of\\s*birth\\b", IGNORE) to
                { r, v -> r.year = r.year ?: (Regex("\\d{4}").find(v)?.value ?: v) },
            Regex("\\b(date\\s*of\\s*issue|issue\\s*date)\\b", IGNORE) to
                { r, v -> r.dateOfIssue = r.dateOfIssue ?: dateIn(v) },
            Regex("\\b(valid\\s*till|validity|date\\s*of\\s*expiry)\\b", IGNORE) to
                { r, v -> r.validTill = r.validTill ?: dateIn(v) },
            Regex("\\bblood\\s*group\\b", IGNORE) to
                { r, v -> r.bloodGroup = r.bloodGroup ?: (Regex("\\b(AB|A|B|O)\\s*[+-]").find(v)?.value?.replace(" ", "") ?: v) },
            Regex("\\b(sex|gender)\\b", IGNORE) to { r, v -> r.sex = r.sex ?: sexOf(v) },
            Regex("\\b(dl|licen[cs]e|id|card|document|passport)\\s*(no|number)\\b\\.?", IGNORE) to
                { r, v -> r.uniqueId = r.uniqueId ?: v },
            Regex("\\bname\\b", IGNORE) to { r, v -> r.name = r.name ?: v }
        )
    }
}
