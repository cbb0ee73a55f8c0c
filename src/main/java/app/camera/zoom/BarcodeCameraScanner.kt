package app.camera.zoom

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Point
import android.graphics.PointF
import android.graphics.RectF
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.Range
import android.util.Size
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.View.OnLayoutChangeListener
import android.view.View.OnTouchListener
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.UseCaseGroup
import androidx.camera.core.ViewPort
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.coroutineScope
import app.camera.net.InternetManager
import app.state.AppState
import app.detect.Detector
import app.detect.TfObjectDetector
import app.camera.zoom.detect.image.BitmapConverter
import app.camera.zoom.detect.image.BitmapResizer
import app.camera.zoom.detect.overlay.BoundingBoxOverlay
import app.camera.zoom.detect.overlay.ar.BoundingBoxArOverlay
import app.camera.zoom.detect.overlay.ar.OverlayBounds
import app.camera.zoom.detect.overlay.ar.OverlayBox
import app.camera.zoom.detect.overlay.ar.OverlayRenderer
import app.camera.zoom.detect.overlay.ar.OverlayTiming
import app.imaging.BitmapPadding
import app.imaging.CodeScanners
import app.imaging.DateChecker
import app.imaging.ImageEnhancer
import app.imaging.ModelLoader
import app.lowlight.BeepPlayer
import app.lowlight.LowLightSensor
import app.license.model.Data
import app.license.store.LicenseViewModel
import app.scan.PreviewLayoutListener
import app.scan.ScanHost
import androidx.fragment.app.FragmentActivity
import app.scan.model.LowLightResponse
import app.scan.model.ResultCoordinates
import app.scan.model.ScanEventModel
import app.qrcode.BarcodeFormat
import app.qrcode.distance
import app.qrcode.initWeChatDetector
import app.qrcode.ScanResult2
import app.enhancement.model.Device
import com.enhancement.tflite.Enhancement
import com.google.android.gms.tasks.Task
import com.google.android.material.slider.Slider
import com.google.common.util.concurrent.ListenableFuture
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.microsoft.appcenter.analytics.Analytics
import com.ralbedex.demo.R
import com.ralbedex.scanner.BarcodeReader
import com.ralbedex.scanner.CameraConfig
import com.ralbedex.scanner.DecodeConfig
import com.ralbedex.scanner.model.OneOFManyCodesScanResults
import com.ralbedex.scanner.model.ScanBarcodeFormat
import com.ralbedex.scanner.model.ScanResult
import com.ralbedex.scanner.tensorflow.view.ar.ArOverlayView
import com.valdetra.sfbarcode.SFCameraView
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.imgproc.Imgproc
import org.opencv.wechat_qrcode.WeChatQRCode
import java.io.IOException
import java.util.LinkedList
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.Semaphore

/**
 * The context passed in is stored as both mContext and mActivity, and captureToScan casts it to
 * Activity, so it must be an Activity for that path. The constructor also observes LiveData, so it
 * needs the main thread.
 */
class BarcodeCameraScanner(
    activity: Context,
    sfCameraView: SFCameraView,
    decodeConfig: DecodeConfig,
    setPreZoom: Float
) : BarcodeReader(), LowLightSensor.LightListener, LifecycleOwner, ScanHost {

    /**
     * Backed by lifecycleRegistry, so coroutines launched from
     * mLifecycleOwner.lifecycle.coroutineScope are cancelled once release moves the state to
     * DESTROYED.
     */
    override val lifecycle: Lifecycle
        get() = lifecycleRegistry

    private var appContext: Context? = null
    private lateinit var mContext: Context
    private lateinit var mActivity: Context
    override lateinit var mLifecycleOwner: LifecycleOwner
    /**
     * Used by the Preview and ImageAnalysis builders and passed to every OverlayBox;
     * setCameraResolution changes it, which only matters for the next bindCameraUseCases.
     */
    private var targetResolution: Size = Size(1080, 1920)
    override lateinit var mPreviewView: PreviewView
    private lateinit var mSFCameraView: SFCameraView
    private var cameraProviderFuture: ListenableFuture<ProcessCameraProvider>? = null
    override var camera: Camera? = null
        private set
    private var cameraConfig: CameraConfig? = null
    private var imageCapture: ImageCapture? = null
    private var targetSize: Size? = null
    private var capturedBitmap: Bitmap? = null
    /**
     * Maps frame pixels into the 448x448 detector space; rebuilt for every frame by mapFrame.
     */
    private var previewToImageMatrix: Matrix? = null
    /**
     * Inverse of previewToImageMatrix; turns detector boxes back into frame pixels, in place on
     * the detection's RectF.
     */
    private var imageToPreviewMatrix: Matrix? = null
    /**
     * Maps frame pixels onto the preview view, so overlay boxes and one-of-many taps share view
     * coordinates.
     */
    private var viewMatrix: Matrix = Matrix()
    private lateinit var viewPort: ViewPort
    private var flashlightView: View? = null
    private var exposureSlider: Slider? = null
    private var boundingBoxOverlay: BoundingBoxOverlay? = null
    private var scanResultCallback: BarcodeReader.OnScanResultCallback? = null
    private var oneTouchCallback: BarcodeReader.OnOneTouchCallback? = null
    private var zoomHideTimer: CountDownTimer? = null
    private var beepPlayer: BeepPlayer? = null
    private var flashlightController: LowLightSensor? = null
    private var oneOfManyBeepPlayer: BeepPlayer? = null
    private var tfliteDetector: Detector? = null
    /**
     * Shared by the analysis coroutine and the ML Kit callbacks. It is cleared before each
     * detection pass, filled with boxes in frame pixels, and drawn by updateBoundingBoxes.
     */
    private val mappedRecognitions: MutableList<Detector.DetectionResult> = LinkedList()
    private var superResolutionModel: Enhancement? = null
    /**
     * Detections with lower confidence are dropped in scanFrame; updateConfidenceValue replaces it
     * for the following frames.
     */
    private var confidenceThreshold: Float = 0.2f
    private var autoFlashlight: Boolean = false
    private var autoExposure: Boolean = false
    private var autoZoom: Boolean = false
    /**
     * Starts as the constructor's setPreZoom value and is applied with setLinearZoom right after
     * binding, on CameraX's 0 to 1 linear scale.
     */
    private var linearZoom: Float = 0.1f
    /**
     * Compared with each detector label; "any" accepts every label, any other value keeps only the
     * matching label.
     */
    private var scanType: String? = "any"
    private var continuousScan: Boolean = true
    private var lastTouchTime: Long = 0
    /**
     * Stays true from ACTION_DOWN while the finger stays within 20 px; ACTION_UP turns it into a
     * focus request.
     */
    private var tapToFocusPending: Boolean = false
    private var touchDownX: Float = 0f
    private var touchDownY: Float = 0f
    /**
     * maxExposure and exposureStep are set by configureExposureSlider from the camera's
     * compensation range and bound the slider drag.
     */
    private var maxExposure: Float = 0.0f
    private var exposureStep: Float = 0f
    /**
     * Measured at the start of each frame's coroutine, after mapFrame has already run for that
     * frame, so mapFrame uses the size from the previous frame.
     */
    private var previewWidth: Int = 0
    private var previewHeight: Int = 0
    private var beepSoundResource: Int? = null
    /**
     * Assigned in startCameraProvider; decodeWithOpenCv reads it inside a try block.
     */
    private lateinit var weChatQRCodeDetector: WeChatQRCode
    private var isDemoBuild: Boolean = false
    /**
     * One thread, so analysis runs one frame at a time; with STRATEGY_KEEP_ONLY_LATEST, frames
     * that arrive while it is busy are replaced by newer ones.
     */
    private val analysisExecutor = Executors.newSingleThreadExecutor()
    /**
     * Set before a zoom reset coroutine is launched and cleared inside it; while set, the
     * no-detection zoom branches do nothing.
     */
    private var zoomLimitReached: Boolean = false
    /**
     * When true, one-of-many selection is replaced on each new pick instead of growing.
     */
    private var keepCurrentOneOfMany: Boolean = false
    private var arOverlayView: ArOverlayView? = null
    /**
     * Holds the AR overlay view; startCameraProvider posts it and the observer in bindArOverlay
     * renders into it.
     */
    private val arOverlayLiveData: MutableLiveData<ArOverlayView> = MutableLiveData()
    private val arOverlayData: LiveData<ArOverlayView> = arOverlayLiveData
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Replaced with a new list on each result and handed to the renderer on the main thread; the
     * one-of-many touch handler hit-tests against it.
     */
    private var overlayResults = ArrayList<OverlayBox>()
    private val overlayRenderer = OverlayRenderer()
    private var splitViewEnabled = false
    private val barcodeScanner = BarcodeScanning.getClient()
    /**
     * Frame gate: batchFrameDone drops frames while it is false.
     */
    private var readyForNextFrame = true
    private var successCount = 0
    private var batchScanning = false
    private lateinit var preference: SharedPreferences
    private lateinit var uniqueid: String
    /**
     * Failure-driven zoom in trackScanEvent only steps up while the linear zoom is below this
     * value.
     */
    private val zoomThreshold = 0.8
    /**
     * Set by performOneTouchClick; it switches the no-detection branch from auto zoom to the
     * one-touch zoom steps.
     */
    private var oneTouchRequested: Boolean = false
    /**
     * scaleX and scaleY multiply ML Kit batch coordinates in handleBatchCodeResult.
     */
    private var scaleX = 1.0f
    private var scaleY = 1.0f
    private var oneToManyMode = false
    private lateinit var internetManager: InternetManager
    /**
     * The licence fields start as defaults and are overwritten by the LicenseViewModel observers
     * set up in initialize.
     */
    private var licenceDays = 30
    private var licenceKey: String = ""
    private var licenceMessage =
        "The scanner SDK licence validation failed. Your licence key has expired!"
    /**
     * Updated on every PASS event; resetScanIfIdle measures idle time from it.
     */
    private var lastScanTime = System.currentTimeMillis()
    private var scanRetryIntervalMs = 2000L // overlays are cleared when nothing was decoded for this long
    /**
     * Current one-of-many selection; contains and remove rely on the equals and hashCode of
     * OneOFManyCodesScanResults.
     */
    private var selectedCodes = HashSet<OneOFManyCodesScanResults>()
    // A throw in a coroutine ends the frame it was reading, so the gate is reopened for the next one.
    override val exceptionHandler = CoroutineExceptionHandler { _, exception -> exception.printStackTrace(); readyForNextFrame = true }
    /**
     * Replaced by the constructor argument in init before initialize reads it.
     */
    private var decodeConfig = DecodeConfig.ANY
    /**
     * Declared above the init block, so Kotlin has created it by the time init sets CREATED.
     */
    private val lifecycleRegistry = LifecycleRegistry(this)
    /**
     * Both gesture listeners are built once and fed by the detectors in setupTouchListener.
     */
    private val scaleListener = PinchZoomListener(this)
    private val gestureListener = DoubleTapZoomListener(this)
    override lateinit var sharedPreferenceViewModel: LicenseViewModel
    /**
     * Null unless the context is a FragmentActivity.
     */
    override val fragmentActivity: FragmentActivity?
        get() = appContext as? FragmentActivity

    /**
     * Sets CREATED before initialize, whose LiveData observers need an owner that is not
     * DESTROYED; they only receive values once the state reaches STARTED in bindCameraUseCases.
     */
    init {
        lifecycleRegistry.currentState = Lifecycle.State.CREATED
        // The OpenCV native library must be loaded before any Mat is created in the frame
        // pipeline.
        System.loadLibrary("opencv_java4")
        this.appContext = activity
        this.mLifecycleOwner = this
        this.mContext = activity
        this.mActivity = activity
        this.decodeConfig = decodeConfig
        this.mSFCameraView = sfCameraView
        this.mPreviewView = sfCameraView.getPreviewView()
        this.linearZoom = setPreZoom
        initialize()
    }

    enum class ScanPhase {
        INITIAL,
        SUCCESS,
        LONG_DISTANCE,
        TILT,
        DAMAGED,
        FAILED
    }

    /**
     * Runs once from init. It sets scanType and the mode flags from decodeConfig, then sets up
     * preferences, licence observers, the device id, the models, the touch handling, the target
     * size, the beep player and the light sensor.
     */
    fun initialize() {
        bindArOverlay(mSFCameraView.getArOverlayView())
        // Only BATCH_INVENTORY and ONE_OF_MANY turn on batchScanning; PIVOT_VIEW turns on the
        // centre-only split view; other values keep the field defaults.
        when (decodeConfig) {
            DecodeConfig.QRCODE -> {
                scanType = "qr_code";
                batchScanning = false
            }

            DecodeConfig.BARCODE -> {
                scanType = "bar_code";
                batchScanning = false
            }

            DecodeConfig.ANY -> {
                scanType = "any";
                batchScanning = false
            }

            DecodeConfig.BATCH_INVENTORY -> {
                scanType = "any";
                batchScanning = true
            }

            DecodeConfig.ONE_OF_MANY -> {
                scanType = "any";
                batchScanning = true;
                oneToManyMode = true
            }

            DecodeConfig.PIVOT_VIEW -> {
                scanType = "any";
                batchScanning = false;
                splitViewEnabled = true
            }

            else -> {
            }
        }
        // Restarts the count of single results that notifySingleResult logs.
        successCount = 0
        internetManager = InternetManager(mContext)
        preference = mActivity.getSharedPreferences("RalbeDex_pref", Context.MODE_PRIVATE)
        val licenceKeyPref = mContext.getSharedPreferences("ralbedex_datastore", Context.MODE_PRIVATE)
        // The three observers keep licenceKey, licenceMessage and licenceDays in step with stored
        // values; until the lifecycle is STARTED they hold their defaults.
        sharedPreferenceViewModel = LicenseViewModel().apply { initPreferences(licenceKeyPref) }
        sharedPreferenceViewModel.DS_EXP_DATE.observe(this) { licenceKey = it }
        sharedPreferenceViewModel.DS_EXP_MESSAGE.observe(this) { licenceMessage = it }
        sharedPreferenceViewModel.DS_DEFAULT_EXPDAY.observe(this) { licenceDays = it }
        oneOfManyBeepPlayer = BeepPlayer(mContext, R.raw.oneofmany_beep).apply {
            vibrateEnabled = false
            beepEnabled = true
        }
        // A missing id reads as an empty string, which triggers a new random id; commit writes it
        // synchronously so the id survives the next start.
        uniqueid = preference.getString("uniqueid", "").toString()
        if (uniqueid.isEmpty()) {
            uniqueid = "DEV_" + UUID.randomUUID()
            val uniqueIdSaver = preference.edit()
            uniqueIdSaver.putString("uniqueid", uniqueid)
            uniqueIdSaver.commit()
        }
        boundingBoxOverlay = BoundingBoxOverlay(mContext)

        // Turns on every log call gated by AppState.enabled.
        AppState.enabled = true
        try {
            val activityManager = mContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val configurationInfo = activityManager.deviceConfigurationInfo
            if (AppState.enabled) Log.v(
                TAG,
                "ConfigurationInfo glEsVersion : " + configurationInfo.glEsVersion
            )
            // The GLES version string is parsed as a number, e.g. "3.2" gives 3.2 > 3.1, which is
            // true; the result is only logged.
            val supportsGpu = configurationInfo.glEsVersion.toFloat() > 3.1
            if (AppState.enabled) Log.v(
                TAG,
                "ConfigurationInfo isGpu : $supportsGpu"
            )
            // The detector runs on 4 threads; if model setup throws an IOException, tfliteDetector
            // stays null and frames find no detections.
            tfliteDetector =
                if (mContext.assets != null) TfObjectDetector(ModelLoader.prepareModel(mContext)!!) else null
            tfliteDetector?.setNumThreads(4)
            // The super-resolution model is created once and used by handleDetectedResult for far
            // QR codes.
            if (superResolutionModel == null) {
                val enhancement = Enhancement(true)
                superResolutionModel = enhancement
                enhancement.init(
                    mContext,
                    "SuperResolution",
                    Device.CPU,
                    4
                )
            }
        } catch (e: IOException) {
            e.printStackTrace()
            if (AppState.enabled) Log.v(
                TAG,
                "Classifier could not be initialized"
            )
        }
        setupTouchListener()
        val displayMetrics = mContext.getResources()?.getDisplayMetrics()
        val screenWidth = displayMetrics?.widthPixels ?: 480
        val screenHeight = displayMetrics?.heightPixels ?: 640
        // Sets the size from the screen's short side using 4:3 or 16:9 with integer division. For
        // example, 1080x2400 has a ratio of 0.45, which is at most 0.7, so it becomes
        // 1080x(120*16) = 1080x1920. A 1200x1600 screen has a ratio of 0.75 and becomes 1200x1600.
        targetSize = if (screenWidth < screenHeight) {
            if ((screenWidth / screenHeight.toFloat()) > 0.7) Size(
                screenWidth,
                (screenWidth / 3) * 4
            ) else Size(screenWidth, (screenWidth / 9) * 16)
        } else {
            if ((screenHeight / screenWidth.toFloat()) > 0.7) Size(
                (screenHeight / 3) * 4,
                screenHeight
            ) else Size((screenHeight / 9) * 16, screenHeight)
        }
        if (AppState.enabled) Log.v(
            TAG,
            String.format(
                "DisplayMetrics : %dx%d",
                screenWidth,
                screenHeight
            )
        )
        if (AppState.enabled) Log.v(
            TAG,
            "TargetSize: $targetSize"
        )
        // beepSoundResource is still null here; setBeepSoundResource later closes and
        // re-initialises this player with the chosen sound.
        beepPlayer = BeepPlayer(mContext, beepSoundResource)
        // The sensor starts at once and reports through onLightLevel, which does nothing until
        // bindFlashlightView supplies a view.
        flashlightController = LowLightSensor(mContext).also {
            it.startListening()
            it.setListener(this)
        }
        // For the demo package the expiry check in processFrame is skipped.
        isDemoBuild = appContext?.getPackageName().equals("com.ralbedex.demo.barcode")
    }

    /**
     * Creates one bounding-box overlay and renders it when the AR view has a valid size. It also
     * installs the tap handler that toggles one-of-many selections. Returns this for chaining.
     */
    fun bindArOverlay(view: ArOverlayView?): BarcodeReader {
        val boundingBoxArOverlay = BoundingBoxArOverlay(
            appContext!!,
            false
        )
        arOverlayView = view
        // Runs for each value posted by startCameraProvider.
        arOverlayData.observe(this) { arOverlay ->
            if (ViewCompat.isLaidOut(arOverlay) && !arOverlay.isLayoutRequested) {
                overlayRenderer
                    .withBounds(
                        OverlayBounds(
                            arOverlay.width,
                            arOverlay.height
                        )
                    )
                    .withTiming(OverlayTiming())
                    .render(boundingBoxArOverlay)
            } else {
                arOverlay.addOnLayoutChangeListener(object : OnLayoutChangeListener {
                    override fun onLayoutChange(
                        view: View,
                        left: Int,
                        top: Int,
                        right: Int,
                        bottom: Int,
                        oldLeft: Int,
                        oldTop: Int,
                        oldRight: Int,
                        oldBottom: Int
                    ) {
                        // The listener removes itself first so the renderer is configured once per
                        // emission.
                        view.removeOnLayoutChangeListener(this)
                        overlayRenderer
                            .withBounds(OverlayBounds(view.width, view.height))
                            .withTiming(OverlayTiming())
                            .render(boundingBoxArOverlay)
                    }
                })
            }
            arOverlay.add(boundingBoxArOverlay)
        }
        view?.setOnTouchListener(object : OnTouchListener {
            override fun onTouch(
                view: View?,
                motionEvent: MotionEvent?
            ): Boolean {
                // Taps are only handled on ACTION_DOWN in one-of-many mode; other events just pass
                // through to the view.
                if (motionEvent?.action != null && motionEvent.action == MotionEvent.ACTION_DOWN && oneToManyMode) {
                    val touchedX = motionEvent.x
                    val touchedY = motionEvent.y
                    // Check if touched point is within any detection box
                    val touchedIndex = overlayResults.indexOfFirst { detection ->
                        Log.d("TAG", "mappedRecognitions ${detection.location}")
                        Log.d("TAG", "touched_x: $touchedX touched_y: $touchedY")
                        detection.location.contains(touchedX, touchedY)
                    }
                    val selectedItem: OneOFManyCodesScanResults? =
                        if (touchedIndex >= 0) overlayResults[touchedIndex].codeResult else null

                    if (touchedIndex >= 0 && selectedItem != null) {
                        // A tap on a selected code removes it. A tap on any other code adds it,
                        // clearing the set first when keepCurrentOneOfMany is set, so only one
                        // code stays selected.
                        if (selectedCodes.contains(selectedItem)) {
                            selectedCodes.remove(selectedItem)
                            scanResultCallback?.onOneofManyCodeRemoved(selectedItem)
                        } else {
                            if (keepCurrentOneOfMany) selectedCodes = HashSet()
                            oneOfManyBeepPlayer?.alert()
                            selectedCodes.add(selectedItem)
                            scanResultCallback?.onOneofManyCodeSelected(selectedItem)
                        }
                        // The callback gets the whole set after each change, not just the changed
                        // item.
                        scanResultCallback?.onOneOfManyCodeResult(selectedCodes)
                    }
                }
                // Forwarding keeps the view's own touch handling working.
                return view?.onTouchEvent(motionEvent) ?: false
            }
        })
        return this
    }

    @SuppressLint("ClickableViewAccessibility")
    fun setupTouchListener() {
        val scaleGestureDetector = ScaleGestureDetector(mContext, scaleListener)
        val gestureDetector =
            GestureDetector(mContext, gestureListener)
        // One listener feeds both the double-tap detector and the pinch detector, plus the tap and
        // drag logic in handleCameraTouch.
        mPreviewView.setOnTouchListener { v, event ->
            handleCameraTouch(gestureDetector, this, scaleGestureDetector, v, event)
        }
    }

    /**
     * Returns the pinch detector's result so pinch gestures keep getting events. The double-tap
     * detector sees every event first.
     */
    fun handleCameraTouch(
        gestureDetector: GestureDetector,
        barcodeCameraScanner: BarcodeCameraScanner,
        scaleGestureDetector: ScaleGestureDetector,
        v: View?,
        event: MotionEvent
    ): Boolean {
        gestureDetector.onTouchEvent(event)
        // Only single-finger events drive focus and exposure, so a pinch does not also move
        // exposure.
        if (event.pointerCount == 1) {
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    tapToFocusPending = true
                    touchDownX = event.x
                    touchDownY = event.y
                    lastTouchTime = System.currentTimeMillis()
                }

                MotionEvent.ACTION_MOVE -> {
                    // Any move beyond 20 px from the down point cancels the pending tap.
                    tapToFocusPending =
                        distance(touchDownX, touchDownY, event.x, event.y) < 20f
                    val deltaY: Float = Math.abs((touchDownY - event.y))
                    val deltaX: Float = Math.abs((touchDownX - event.x))
                    // A vertical drag of over 20 px with less than 80 px of sideways drift changes
                    // exposure by one step per MOVE event, measured from the down point, so
                    // holding the drag keeps stepping.
                    if (deltaY > 20f && deltaX < 80f) {
                        if (touchDownY < event.y)
                            adjustSliderValue(true)    //moving down
                        else if (touchDownY > event.y)
                            adjustSliderValue(false)   //moving up
                    }
                }

                MotionEvent.ACTION_UP -> {
                    // Lifting the finger always hides the exposure slider.
                    exposureSlider?.visibility = View.GONE
                    // A tap means the finger went up within 150 ms of the down event without
                    // moving; an up at 120 ms focuses, an up at 200 ms does not.
                    if (tapToFocusPending && (lastTouchTime + 150) > System.currentTimeMillis()) {
                        val x = event.x
                        val y = event.y
                        if (camera != null) {
                            // The factory converts view coordinates into a normalised metering
                            // point for the sensor.
                            val factory = mPreviewView.meteringPointFactory
                            val point = factory.createPoint(x, y)
                            camera?.getCameraControl()
                                ?.startFocusAndMetering(FocusMeteringAction.Builder(point).build())
                            if (AppState.enabled)
                                Log.v(TAG, "StartFocusAndMetering (x,y): $x,$y")
                        }
                    }
                }
            }
        }
        return scaleGestureDetector.onTouchEvent(event)
    }

    /**
     * Only acts when a slider is bound and auto exposure is off. Dragging down passes true, which
     * subtracts a step; dragging up adds one; both are clamped to 0..maxExposure.
     */
    fun adjustSliderValue(increase: Boolean) {
        val slider = exposureSlider
        if (slider != null && !autoExposure) {
            slider.visibility = View.VISIBLE
            val currentValue = slider.value
            // With maxExposure 12 the step is 0.12, so a value of 6.0 becomes 5.88 and the index
            // sent is 5 after truncation.
            if (currentValue in 0f..maxExposure) {
                // the slider value and the exposure index are both clamped to 0..maxExposure
                val newValue = if (increase) {
                    (currentValue - exposureStep).coerceAtLeast(0f)
                } else {
                    (currentValue + exposureStep).coerceAtMost(maxExposure)
                }
                slider.value = newValue
                setExposureCompensation(newValue.toInt())
            }
        }
    }

    /**
     * Runs only when no key has been stored. It saves default licence data on the IO dispatcher;
     * one package name gets 365 days and every other package 30.
     */
    override fun validateLicence() {
        if (licenceKey.isEmpty()) {
            mLifecycleOwner.lifecycle.coroutineScope.launch(context = Dispatchers.IO + exceptionHandler) {
                val licenceDetails = Data(
                    "",
                    "The scanner SDK licence validation failed. Your licence key has expired!",
                    "",
                    true
                )
                licenceDays =
                    if (this@BarcodeCameraScanner.appContext?.packageName.equals("com.usec.containermanagement")) 365 else 30
                sharedPreferenceViewModel.savePackageData(licenceDetails, licenceDays)
            }
        }
    }

    /**
     * Entry point for both camera frames and captured bitmaps. When the licence is expired it
     * shows the message and keeps the gate open, so each later frame repeats the check.
     */
    fun processFrame(rgbBitmap: Bitmap, rotationDegrees: Int) {
        if (readyForNextFrame) {
            if (!isDemoBuild && DateChecker.isExpired(mContext, licenceDays, licenceKey)) {
                readyForNextFrame = true
                mSFCameraView.setExpiredVisibility(true, licenceMessage)
                return
            }
            scanFrame(rgbBitmap, rotationDegrees)
        }
    }

    /**
     * The frame after the licence check: brightness and exposure, detection, then the decode of
     * one code (or, in batch mode, of every code at once).
     */
    internal fun scanFrame(rgbBitmap: Bitmap, rotationDegrees: Int) {
        if (AppState.enabled) Log.v(
            TAG,
            "Checking Low Light and image updated - Started"
        )
        // Brightness is the mean of channel 1 after the HLS conversion, on a 0 to 255 scale. The
        // block returns null for very dark frames, otherwise the bitmap to decode and the
        // low-light flag.
        val lowLightResponse = synchronized(this@BarcodeCameraScanner) {
            Log.v("brightness", "brightness Started")
            val rgba = Mat()
            Utils.bitmapToMat(rgbBitmap, rgba)
            Imgproc.cvtColor(rgba, rgba, Imgproc.COLOR_BGR2HLS)
            val hlsMean = Core.mean(rgba)
            rgba.release()
            Log.v("brightness", hlsMean.`val`[1].toString())
            val brightness: Int = hlsMean.`val`[1].toInt()
            if (AppState.enabled) Log.v(
                TAG,
                "Is Low light Image : Brightness : " + brightness
            )
            // At 15 or below the frame is skipped entirely.
            if (brightness <= 15) null
            else {
                // Below 80 counts as low light; such frames get the gamma table further down.
                val isLowLight: Boolean = brightness < 80
                val expRange = getExposureRange()
                val localCamera = camera
                if (autoExposure && (expRange != null && localCamera != null)) {
                    val exposure = localCamera.cameraInfo.exposureState.exposureCompensationIndex
                    if (AppState.enabled) Log.v(
                        "ScanLog: setAutoExposureValue",
                        "Brightness: $brightness EXPOSURE: $exposure"
                    )
                    // Auto exposure steps by brightness. Below 40 it goes to the range maximum; 41
                    // to 79 gives half the maximum with integer division (12 gives 6); 81 to 179
                    // with a negative index resets to 0. Above 200 it goes to the minimum from 0,
                    // or from the maximum back to 0. Exactly 40 or 80, and 180 to 200, change
                    // nothing.
                    if (brightness < 40 && expRange.upper != exposure) setExposureCompensation(
                        expRange.upper
                    ) else if (brightness in 41..79 && expRange.upper / 2 != exposure) setExposureCompensation(
                        expRange.upper / 2
                    ) else if (brightness in 81..179 && exposure < 0) setExposureCompensation(
                        0
                    ) else if (brightness > 200 && (expRange.lower != exposure) && (exposure == 0)) setExposureCompensation(
                        expRange.lower
                    ) else if (brightness > 200 && expRange.upper == exposure) setExposureCompensation(
                        0
                    )
                }
                val processedBitmap =
                    if (isLowLight) {
                        val mat = Mat()
                        val lutOutput = Mat()
                        Utils.bitmapToMat(rgbBitmap, mat)
                        val lookUpTable: Mat = Mat(1, 256, CvType.CV_8U)
                        val p = ByteArray((lookUpTable.total() * lookUpTable.channels()).toInt())

                        // Brightens with out = 255*(in/255)^0.4, e.g. 64 maps to 146 and 0 and 255
                        // stay put.
                        val gamma = 0.4 //< 1 => lighter, > 1 => darker
                        for (i in 0 until lookUpTable.cols()) {
                            // toByte wraps 146 to -110, but the CV_8U table reads the same bits
                            // back as 146.
                            p[i] = ((Math.pow(i / 255.0, gamma) * 255.0).toInt()).toByte()
                        }
                        lookUpTable.put(0, 0, p)
                        Core.LUT(mat, lookUpTable, lutOutput)
                        // The brightened copy is RGB_565; the batch canvas later takes this
                        // bitmap's config.
                        val output = Bitmap.createBitmap(
                            lutOutput.size().width.toInt(),
                            lutOutput.size().height.toInt(),
                            Bitmap.Config.RGB_565
                        )
                        Utils.matToBitmap(lutOutput, output)
                        // The native Mats are released at once, since their memory lives outside
                        // the Java heap.
                        mat.release(); lutOutput.release(); lookUpTable.release()
                        output
                    } else {
                        rgbBitmap
                    }
                // Carries the bitmap to decode and the low-light flag, which later goes to
                // analytics.
                LowLightResponse(processedBitmap, isLowLight)
            }
        }

        // A skipped dark frame reopens the gate right away and may clear a stale overlay.
        if (lowLightResponse == null) {
            readyForNextFrame = true
            resetScanIfIdle()
            return
        }

        if (AppState.enabled) Log.v(
            TAG,
            "Checking Low Light and image updated - Completed"
        )
        // Closed before the coroutine starts, so batchFrameDone drops frames until a decode or
        // failure path reopens it.
        readyForNextFrame = false
        // Runs on IO within the owner's lifecycle scope; exceptionHandler reopens the gate if the
        // coroutine throws.
        mLifecycleOwner.lifecycle.coroutineScope.launch(context = Dispatchers.IO + exceptionHandler) {
            synchronized(this@BarcodeCameraScanner) {
                // These are read on the IO thread under the same lock as detection;
                // resolveScanPhase uses them as percentage denominators.
                previewWidth = mPreviewView.measuredWidth
                previewHeight = mPreviewView.measuredHeight
                if (AppState.enabled) Log.i(
                    TAG,
                    String.format("PreviewMetrics: %dx%d", previewWidth, previewHeight)
                )
            }
            if (AppState.enabled) Log.v(
                TAG,
                "image resize to 416 - Started"
            )
            // The detector input is 448 square, which matches the 448x448 mapping built in
            // mapFrame.
            val resizedBitmap =
                BitmapResizer.resize(lowLightResponse.bitmap, 448)
            if (AppState.enabled) Log.v(
                TAG,
                "image resize to 416 - Completed"
            )
            if (resizedBitmap != null) {
                if (AppState.enabled) Log.v(
                    TAG,
                    "416 image to model - Started"
                )
                // Detection runs under the object lock, and mappedRecognitions is cleared here, so
                // boxes from earlier frames are dropped before new ones are added.
                val detections = synchronized(this@BarcodeCameraScanner) {
                    val filteredResults = ArrayList<Detector.DetectionResult>()
                    tfliteDetector?.let { detector ->
                        val imageDetectionResults = detector.recognize(resizedBitmap)
                        if (AppState.enabled) Log.d(
                            TAG,
                            "TFLite Model results Size: ${imageDetectionResults.size} Result:  $imageDetectionResults"
                        )
                        mappedRecognitions.clear()
                        if (imageDetectionResults.size == 0) {
                            resizedBitmap.recycle()
                        } else {
                            imageDetectionResults.forEach {
                                val wantedType = scanType ?: ""
                                // With the default threshold 0.2 and scanType "qr_code", a
                                // "bar_code" box at 0.9 is dropped, and so is a "qr_code" box at
                                // 0.15.
                                if (it.confidence >= confidenceThreshold && (it.label == wantedType || wantedType == "any")) {
                                    filteredResults.add(it)
                                }
                            }
                        }
                    }
                    filteredResults
                }
                if (AppState.enabled) Log.v(
                    TAG,
                    "416 image to model - Completed " + detections.size
                )
                // The classic overlay is emptied before decoding; updateBoundingBoxes refills it
                // with the boxes of a success.
                boundingBoxOverlay?.updateBoxes(LinkedList())
                // With nothing detected the gate reopens and, if enabled, zoom creeps forward to
                // look for smaller codes.
                if (detections.size < 1) {
                    resetScanIfIdle()
                    readyForNextFrame = true
                    if (autoZoom) {
                        val currentZoom = camera?.cameraInfo?.zoomState?.value?.linearZoom
                        val zoomRatio = camera?.cameraInfo?.zoomState?.value?.zoomRatio!!
                        val maxZoomRatio = camera?.cameraInfo?.zoomState?.value?.maxZoomRatio!!
                        if (currentZoom != null) {
                            if (zoomRatio != maxZoomRatio && !zoomLimitReached) {
                                // zoomStep grows before each use, so the 15 requests target the
                                // current zoom plus 0.02 up to 0.16. Later requests replace
                                // earlier ones; from 0.30 the last is 0.46. Values are formatted
                                // with Locale.US so the decimal point parses back.
                                var zoomStep = 0.01f
                                val maxLinearZoom = 1.0f
                                repeat(15) {
                                    zoomStep += 0.01f
                                    val zoomFormat = String.format(Locale.US, "%.2f", currentZoom + zoomStep)
                                    if (zoomFormat.toFloat() <= maxLinearZoom) {
                                        camera?.cameraControl?.setLinearZoom(zoomFormat.toFloat())
                                    }
                                }
                            } else if (zoomRatio >= maxZoomRatio && !zoomLimitReached) {
                                zoomLimitReached = true
                                mLifecycleOwner.lifecycle.coroutineScope.launch(context = Dispatchers.IO + exceptionHandler) {
                                    camera?.cameraControl?.setLinearZoom(0f)
                                    zoomLimitReached = false
                                }
                            }
                        }
                    } else if (oneTouchRequested && !zoomLimitReached) {
                        val currentZoom = camera?.cameraInfo?.zoomState?.value?.linearZoom
                        val zoomRatio = camera?.cameraInfo?.zoomState?.value?.zoomRatio!!
                        val maxZoomRatio = camera?.cameraInfo?.zoomState?.value?.maxZoomRatio!!
                        var zoomStep = 0.01f
                        if (currentZoom != null) {
                            if (currentZoom < 1.0f) {
                                zoomStep = 0.01f
                                repeat(25) {
                                    zoomStep += 0.01f
                                    val zoomFormat = String.format(Locale.US, "%.2f", currentZoom + zoomStep)
                                    val maxLinearZoom = 1.0f
                                    if (zoomFormat.toFloat() <= maxLinearZoom) {
                                        camera?.cameraControl?.setLinearZoom(zoomFormat.toFloat())
                                    } else {
                                        camera?.cameraControl?.setLinearZoom(maxLinearZoom)
                                    }
                                }
                            } else if (zoomRatio >= maxZoomRatio && !zoomLimitReached) {
                                oneTouchRequested = false
                                zoomLimitReached = true
                                mLifecycleOwner.lifecycle.coroutineScope.launch(context = Dispatchers.IO + exceptionHandler) {
                                    camera?.cameraControl?.setLinearZoom(currentZoom - zoomStep)
                                    zoomLimitReached = false
                                }
                            }
                        }
                    }
                } else if (!batchScanning || detections.size <= 1) {
                    if (splitViewEnabled) {
                        // Boxes are still in 448 model space here, so (224, 224) is the frame
                        // centre; only a code covering the centre is decoded.
                        val centerResult =
                            detections.firstOrNull { it.location.contains(224.0f, 224.0f) }
                        if (centerResult == null) {
                            readyForNextFrame = true;resetScanIfIdle()
                        } else {
                            handleDetectedResult(centerResult, lowLightResponse, rotationDegrees)
                        }
                    } else {
                        handleDetectedResult(
                            detections[0],
                            lowLightResponse,
                            rotationDegrees
                        )
                    }
                } else {
                    // Batch path: each box is mapped to frame pixels and cropped with margin. The
                    // crops are painted onto a white canvas the size of the frame, so ML Kit sees
                    // only the detected areas at their original positions.
                    val bitmapList = ArrayList<Pair<Bitmap, RectF>>()
                    detections.forEach { detection ->
                        // mapRect changes the detection's own location in place. Later code
                        // reads the updated rect through both detection and
                        // mappedRecognitions.
                        imageToPreviewMatrix!!.mapRect(detection.location)
                        mappedRecognitions.add(detection)
                        val croppedBitmap = cropAroundRect(lowLightResponse.bitmap, detection.location)
                        if (croppedBitmap != null) {
                            bitmapList.add(croppedBitmap to detection.location)
                        }
                    }
                    if (bitmapList.size > 0) {
                        val outputBitmap = Bitmap.createBitmap(
                            lowLightResponse.bitmap.width,
                            lowLightResponse.bitmap.height,
                            lowLightResponse.bitmap.config!!
                        )
                        outputBitmap.eraseColor(Color.WHITE)
                        val canvas = Canvas(outputBitmap)
                        for ((bitmap, box) in bitmapList) {
                            // Each crop is kept with its own box, so a crop that failed
                            // shifts no other crop.
                            canvas.drawBitmap(bitmap, box.left, box.top, null)
                        }
                        // A 1.0 factor keeps the composite at frame size, so ML Kit boxes stay in
                        // frame pixels for handleBatchCodeResult.
                        val enhancedBitmap = ImageEnhancer.upscale(outputBitmap, 1.0)
                        if (enhancedBitmap != null) {
                            // The composite is never treated as far, so batch coordinates are not
                            // divided by 2.
                            processBatch(
                                enhancedBitmap,
                                detections,
                                false,
                                lowLightResponse.isLowLight,
                                rotationDegrees
                            )
                        }
                    } else {
                        readyForNextFrame = true
                        resetScanIfIdle()
                    }
                }
            }
        }
    }

    /**
     * Maps the detection to frame pixels, crops it and picks the decode path. For QR labels it
     * tries OpenCV, with super-resolution when far; for other labels it goes straight to ML Kit,
     * upscaled 2x when far.
     */
    fun handleDetectedResult(
        result: Detector.DetectionResult,
        lowLightResponse: LowLightResponse,
        rotationDegrees: Int
    ) {
        // Mutates result.location, so mapCornerPoints and the overlay later use frame-pixel
        // coordinates.
        imageToPreviewMatrix?.mapRect(result.location)
        if (AppState.enabled) Log.i(
            TAG,
            "Result Location: $result.location"
        )
        val croppedBitmap = cropAroundRect(lowLightResponse.bitmap, result.location)
        if (croppedBitmap != null) {
            if (result.label == "qr_code") {
                val initialType = ScanPhase.INITIAL
                val type =
                    resolveScanPhase(
                        initialType,
                        croppedBitmap,
                        result.label
                    )
                if (type == ScanPhase.LONG_DISTANCE) {
                    if (AppState.enabled) Log.v(TAG, "Is Long Distance Image : true")
                    if (AppState.enabled) Log.v(
                        TAG,
                        "Super Resolution & Gamma Correction applied - Started"
                    )
                    // The far QR crop is upscaled by 2 and gamma-corrected with 0.6 on each
                    // channel; cornerScale 2 then halves OpenCV's corners back to crop scale.
                    val frame = ImageEnhancer.enhance(superResolutionModel, 0, croppedBitmap, 2.0)?.frames?.get(0)
                    val zoomBitmap = frame!!.bitmaps[0]
                    val resNormal = ImageEnhancer.gammaCorrect(zoomBitmap, 0.6, 0.6, 0.6)
                    if (AppState.enabled) Log.v(
                        TAG,
                        "Super Resolution & Gamma Correction applied"
                    )
                    // zoomBitmap is recycled once gammaCorrect has produced resNormal from it.
                    zoomBitmap.recycle()
                    decodeWithOpenCv(resNormal, result, type, true, 2, result.label, lowLightResponse.isLowLight, rotationDegrees)
                } else {
                    if (AppState.enabled) Log.v(TAG, "Is Long Distance Image : false")
                    decodeWithOpenCv(croppedBitmap, result, initialType, false, 1, result.label, lowLightResponse.isLowLight, rotationDegrees)
                }
            } else {
                val type =
                    resolveScanPhase(
                        ScanPhase.INITIAL,
                        croppedBitmap,
                        result.label
                    )
                if (type == ScanPhase.LONG_DISTANCE) {
                    // The 2x upscale is undone in handleSingleCodeResult through isLongDistance
                    // true, which divides the ML Kit corners by 2.
                    processWithMlKit(ImageEnhancer.upscale(croppedBitmap, 2.0), result, true, 1, result.label, lowLightResponse.isLowLight, rotationDegrees)
                } else
                    processWithMlKit(croppedBitmap, result, false, 1, result.label, lowLightResponse.isLowLight, rotationDegrees)
            }
        } else {
            readyForNextFrame = true
            resetScanIfIdle()
        }
    }

    /**
     * Crops with a 25 px margin on every side when both left and top can step back 25 px and stay
     * positive, otherwise exactly the box. A box (100,60,200,160) gives a crop at (75,35) of
     * 150x150. Any rectangle outside the bitmap makes createBitmap throw, and the method returns
     * null, which callers treat as a failed frame.
     */
    fun cropAroundRect(bitmap: Bitmap?, boundingBox: RectF): Bitmap? {
        var rawLeft = boundingBox.left
        // A left edge of 10 stays 10, yet if the top can move the crop still widens by 50, so the
        // whole margin falls on the right.
        rawLeft = if (rawLeft - 25f <= 0.0f) rawLeft else rawLeft - 25f
        var rawTop = boundingBox.top
        rawTop = if (rawTop - 25f <= 0.0f) rawTop else rawTop - 25f
        try {
            return if (rawLeft > 0.0f && rawTop > 0.0f) Bitmap.createBitmap(
                bitmap!!,
                rawLeft.toInt(),
                rawTop.toInt(),
                boundingBox.width().toInt() + 50,
                boundingBox.height().toInt() + 50
            ) else Bitmap.createBitmap(
                bitmap!!,
                boundingBox.left.toInt(),
                boundingBox.top.toInt(),
                boundingBox.width().toInt(),
                boundingBox.height().toInt()
            )
        } catch (ignore: Exception) {
        }
        return null
    }

    /**
     * Advances a phase by one step: INITIAL goes to LONG_DISTANCE or TILT, LONG_DISTANCE goes to
     * TILT, TILT and DAMAGED go to FAILED, and others are returned unchanged.
     */
    fun resolveScanPhase(
        type: ScanPhase,
        croppedBitmap: Bitmap,
        barcodeFormat: String
    ): ScanPhase {
        var phase = type
        when (phase) {
            ScanPhase.INITIAL -> {
                // A code counts as far when the crop is small compared with the preview. For QR
                // this means under 13% of the width or 9% of the height, so 130 px of 1080 (12.0%)
                // is far. For other codes the limits are 64% and 16%, so a 600 px crop (55.6%) is
                // far.
                val isLongDistance: Boolean = if (barcodeFormat == "qr_code") {
                    (croppedBitmap.width / previewWidth.toFloat()) * 100 < 13 || (croppedBitmap.height / previewHeight.toFloat()) * 100 < 9
                } else {
                    (croppedBitmap.width / previewWidth.toFloat()) * 100 < 64 || (croppedBitmap.height / previewHeight.toFloat()) * 100 < 16
                }
                if (AppState.enabled) Log.v(TAG, "IsLongDistanceImage: $isLongDistance")
                phase = if (isLongDistance) ScanPhase.LONG_DISTANCE else ScanPhase.TILT
            }
            ScanPhase.LONG_DISTANCE -> {
                phase = ScanPhase.TILT
            }
            ScanPhase.TILT, ScanPhase.DAMAGED -> {
                phase = ScanPhase.FAILED
            }
            else -> {
            }
        }
        return phase
    }

    /**
     * Decodes a QR crop with the WeChat decoder and collects four corners when
     * CodeScanners.detector finds them. On success it dispatches by mode, beeps, maps corners,
     * posts the overlay, logs PASS and returns SUCCESS. Otherwise it logs FAIL and hands the crop
     * to ML Kit.
     */
    fun decodeWithOpenCv(
        croppedBitmap: Bitmap,
        result: Detector.DetectionResult,
        type: ScanPhase,
        isLongDistance: Boolean,
        cornerScale: Int,
        barcodeType: String,
        isLowLight: Boolean,
        rotationDegrees: Int
    ): ScanPhase {
        var phase = type
        val label = result.label
        val frame = Mat()
        Utils.bitmapToMat(croppedBitmap, frame)
        var decodedResult: ScanResult2? = null
        var finalPoints = ArrayList<PointF>()
        if (label == "qr_code") {
            try {
                val points = ArrayList<Mat>()
                CodeScanners.points = points
                val decodedTexts = weChatQRCodeDetector.detectAndDecode(frame, points)
                // Only the first decoded text is used.
                val text = if (decodedTexts.size > 0) decodedTexts[0] else null
                if (decodedTexts.size > 0) {
                    CodeScanners.corners = Mat()
                    if (CodeScanners.detector.detect(frame, CodeScanners.corners)) {
                        finalPoints = ArrayList()
                        // The corners are read from row 0, columns 0 to 3, in the order
                        // mapCornerPoints expects: top-left, top-right, bottom-right, bottom-left.
                        finalPoints.add(
                            PointF(
                                CodeScanners.corners.get(0, 0)[0].toFloat(),
                                CodeScanners.corners.get(0, 0)[1].toFloat()
                            )
                        )
                        finalPoints.add(
                            PointF(
                                CodeScanners.corners.get(0, 1)[0].toFloat(),
                                CodeScanners.corners.get(0, 1)[1].toFloat()
                            )
                        )
                        finalPoints.add(
                            PointF(
                                CodeScanners.corners.get(0, 2)[0].toFloat(),
                                CodeScanners.corners.get(0, 2)[1].toFloat()
                            )
                        )
                        finalPoints.add(
                            PointF(
                                CodeScanners.corners.get(0, 3)[0].toFloat(),
                                CodeScanners.corners.get(0, 3)[1].toFloat()
                            )
                        )
                    }
                }
                // Built even when nothing decoded; its null text then sends the flow to the ML Kit
                // fallback.
                decodedResult = ScanResult2(text, null, null, BarcodeFormat.QR_CODE, System.currentTimeMillis())
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // Released on both paths, including after an exception in the decoder.
        frame.release()
        val qrResult = ResultCoordinates(decodedResult, null, isLongDistance, finalPoints, label)
        val qrCode = qrResult.result
        val qrText = qrCode?.text
        if (qrCode != null && qrText != null) {
            // Plain batch mode wraps the code in a one-item batch list. One-of-many adds it to the
            // selection and fires both callbacks. Every other mode sends a single result.
            if (batchScanning && !oneToManyMode) {
                val scanResults = ArrayList<ScanResult>()
                scanResults.add(
                    ScanResult(
                        qrText,
                        null,
                        0,
                        null,
                        ScanBarcodeFormat.valueOf(qrCode.format.name),
                        System.currentTimeMillis()
                    )
                )
                scanResultCallback?.onBatchScanResultSuccess(scanResults)
            } else if (batchScanning && oneToManyMode) {
                val oneOfManyScanResult = OneOFManyCodesScanResults(qrText, qrCode.format.name)
                selectedCodes.add(oneOfManyScanResult)
                scanResultCallback?.onOneOfManyCodeResult(selectedCodes)
                scanResultCallback?.onOneofManyCodeSelected(oneOfManyScanResult)
                if (keepCurrentOneOfMany) selectedCodes = HashSet()
            } else
                notifySingleResult(qrCode)

            beepPlayer?.alert()
            mapCornerPoints(result, qrResult, cornerScale)
            // A new list is built so the renderer never sees a list while it is being changed; the
            // set call is posted because the renderer works with views.
            overlayResults = ArrayList()
            overlayResults.add(
                OverlayBox(
                    qrText,
                    result.mapToView(viewMatrix, result.location),
                    targetResolution,
                    0,
                    Color.parseColor("#1ab3fb")
                )
            )
            mainHandler.post { overlayRenderer.setResults(overlayResults) }
            mappedRecognitions.add(result)
            if (AppState.enabled) Log.v(TAG, "Opencv decode succeed in mode: $phase")
            trackScanEvent(
                ScanEventModel(
                    barcodeType,
                    isLowLight,
                    isLongDistance,
                    "${croppedBitmap.height}*${croppedBitmap.width}",
                    "D1"
                ),
                "PASS",
                croppedBitmap
            )
            // Continuous scanning reopens the gate through updateBoundingBoxes; single-shot mode
            // starts the zoom hide timer instead.
            if (continuousScan) updateBoundingBoxes() else restartZoomTimer(rotationDegrees)
            phase = ScanPhase.SUCCESS
            // The crop is recycled after trackScanEvent, which reads its size.
            croppedBitmap.recycle()
        } else {
            if (AppState.enabled) Log.v(TAG, "Opencv decode failed in mode: $phase")
            trackScanEvent(
                ScanEventModel(
                    barcodeType,
                    isLowLight,
                    isLongDistance,
                    "${croppedBitmap.height}*${croppedBitmap.width}",
                    "D1"
                ),
                "FAIL",
                croppedBitmap
            )
            // handleSingleCodeResult already halves the corners of a far code, so mapCornerPoints
            // must not divide them again.
            processWithMlKit(croppedBitmap, result, isLongDistance, 1, barcodeType, isLowLight, rotationDegrees)
        }
        return phase
    }

    /**
     * The crop is padded at the bottom and passed with rotation 0, since batchFrameDone has
     * already turned the frame upright. The Task listener runs on the main thread.
     */
    fun processWithMlKit(
        croppedBitmap: Bitmap,
        result: Detector.DetectionResult,
        isLongDistance: Boolean,
        cornerScale: Int,
        barcodeType: String,
        isLowLight: Boolean,
        rotationDegrees: Int
    ) {
        val image = InputImage.fromBitmap(BitmapPadding.addPaddingBottom(croppedBitmap), 0)
        barcodeScanner.process(image).addOnCompleteListener { task ->
            handleSingleCodeResult(
                isLongDistance,
                result,
                cornerScale,
                barcodeType,
                isLowLight,
                croppedBitmap,
                rotationDegrees,
                task
            )
        }
    }

    /**
     * Success needs at least one barcode with a raw value. It then mirrors decodeWithOpenCv:
     * dispatch by mode, beep, corners, overlay, PASS event, and the next frame or the timer. A
     * failure logs FAIL and reopens the gate.
     */
    fun handleSingleCodeResult(
        isLongDistance: Boolean,
        result: Detector.DetectionResult,
        cornerScale: Int,
        barcodeType: String,
        isLowLight: Boolean,
        croppedBitmap: Bitmap,
        rotationDegrees: Int,
        task: Task<List<Barcode>>
    ) {
        if (task.isSuccessful && task.result.size > 0 && task.result[0].rawValue != null) {
            val formatValue = task.result[0].format
            // Only the first barcode is used. One without a raw value (binary content) takes the
            // failure path below.
            val scanValue = task.result[0].rawValue!!
            // Unknown ML Kit formats come back as CODE_128.
            val format: BarcodeFormat = toBarcodeFormat(formatValue)
            val qrResult = ScanResult2(
                scanValue,
                null,
                null,
                format,
                System.currentTimeMillis()
            )

            if (batchScanning && !oneToManyMode) {
                val scanResults = ArrayList<ScanResult>()
                val mlkitSuccessScanResult = ScanResult(
                    scanValue,
                    null,
                    0,
                    null,
                    ScanBarcodeFormat.valueOf(format.name),
                    System.currentTimeMillis()
                )
                scanResults.add(mlkitSuccessScanResult)
                scanResultCallback?.onBatchScanResultSuccess(scanResults)
            } else if (batchScanning && oneToManyMode) {
                val oneOfManyScanResult = OneOFManyCodesScanResults(scanValue, format.name)
                selectedCodes.add(oneOfManyScanResult)
                scanResultCallback?.onOneOfManyCodeResult(selectedCodes)
                scanResultCallback?.onOneofManyCodeSelected(oneOfManyScanResult)
                if (keepCurrentOneOfMany) selectedCodes = HashSet()
            } else
                notifySingleResult(qrResult)

            beepPlayer?.alert()
            val cornerPoints = ArrayList<PointF>()
            // Point uses integer division, so for a 2x crop a corner at x = 81 becomes 40.
            val scaleFactor = if (isLongDistance) 2 else 1
            if (task.result[0].cornerPoints != null) {
                cornerPoints.add(
                    PointF(
                        Point(
                            task.result[0].cornerPoints!![0].x / scaleFactor,
                            task.result[0].cornerPoints!![0].y / scaleFactor
                        )
                    )
                )
                cornerPoints.add(
                    PointF(
                        Point(
                            task.result[0].cornerPoints!![1].x / scaleFactor,
                            task.result[0].cornerPoints!![1].y / scaleFactor
                        )
                    )
                )
                cornerPoints.add(
                    PointF(
                        Point(
                            task.result[0].cornerPoints!![2].x / scaleFactor,
                            task.result[0].cornerPoints!![2].y / scaleFactor
                        )
                    )
                )
                cornerPoints.add(
                    PointF(
                        Point(
                            task.result[0].cornerPoints!![3].x / scaleFactor,
                            task.result[0].cornerPoints!![3].y / scaleFactor
                        )
                    )
                )
            }
            // cornerScale is 1 from both callers, since any 2x has already been removed above.
            mapCornerPoints(
                result,
                ResultCoordinates(
                    qrResult,
                    null,
                    isLongDistance,
                    cornerPoints,
                    result.label
                ),
                cornerScale
            )
            overlayResults = ArrayList()
            overlayResults.add(
                OverlayBox(
                    scanValue,
                    result.mapToView(viewMatrix, result.location),
                    targetResolution,
                    0,
                    Color.parseColor("#1ab3fb")
                )
            )
            mainHandler.post { overlayRenderer.setResults(overlayResults) }
            trackScanEvent(
                ScanEventModel(
                    barcodeType,
                    isLowLight,
                    isLongDistance,
                    "${croppedBitmap.height}*${croppedBitmap.width}",
                    "D2"
                ),
                "PASS",
                croppedBitmap
            )
            // The detection is added after the overlay is posted; updateBoundingBoxes then draws
            // it.
            mappedRecognitions.add(result)
            if (continuousScan) updateBoundingBoxes() else restartZoomTimer(rotationDegrees)
            croppedBitmap.recycle()
        } else {
            trackScanEvent(
                ScanEventModel(
                    barcodeType,
                    isLowLight,
                    isLongDistance,
                    "${croppedBitmap.height}*${croppedBitmap.width}",
                    "D2"
                ),
                "FAIL",
                croppedBitmap
            )
            // The failed crop is recycled by trackScanEvent because this is the D2 decoder.
            readyForNextFrame = true
        }
    }

    /**
     * Decodes the batch composite with ML Kit; an exception while building the input or starting
     * the task is only printed.
     */
    fun processBatch(
        croppedBitmap: Bitmap,
        detections: ArrayList<Detector.DetectionResult>,
        isLongDistance: Boolean,
        isLowLight: Boolean,
        rotationDegrees: Int
    ) {
        try {
            val image = InputImage.fromBitmap(
                BitmapPadding.addPaddingBottom(croppedBitmap),
                0
            )
            barcodeScanner.process(image)
                .addOnCompleteListener { task ->
                    handleBatchCodeResult(
                        croppedBitmap,
                        isLowLight,
                        isLongDistance,
                        rotationDegrees,
                        detections,
                        task
                    )
                }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Turns each decoded barcode into a scan result and an overlay box. The box is placed from the
     * detector box whose area holds the barcode's centre, or from the ML Kit box when none does.
     * The bitmap is recycled and the gate reopened once the results are posted.
     */
    fun handleBatchCodeResult(
        croppedBitmap: Bitmap,
        isLowLight: Boolean,
        isLongDistance: Boolean,
        rotationDegrees: Int,
        detections: ArrayList<Detector.DetectionResult>,
        task: Task<List<Barcode>>
    ) {
        // An empty result list counts as a failure.
        if (task.isSuccessful && task.result.size > 0) {
            try {
                val batchResult = ArrayList<ScanResult>()
                overlayResults = ArrayList()
                mappedRecognitions.clear()
                // A barcode without a raw value throws, and the catch below reopens the gate,
                // dropping the rest of that frame's results.
                task.result.forEach { res: Barcode ->
                    val barcodeValue = res.rawValue!!
                    val format: BarcodeFormat =
                        toBarcodeFormat(res.format)
                    val scanResult = ScanResult(
                        barcodeValue,
                        null,
                        0,
                        null,
                        ScanBarcodeFormat.valueOf(format.name),
                        System.currentTimeMillis()
                    )
                    batchResult.add(scanResult)
                    val scaleFactor = if (isLongDistance) 2 else 1
                    // The box is divided by 2 for far input, scaled by scaleX and scaleY, then
                    // shifted by -30 at the top-left and -20 at the bottom-right.
                    // (200,300,400,360) at scale 1 becomes (170,270,380,340), centred at
                    // (275,305).
                    val scaledBoundingBox = RectF(
                        res.boundingBox!!.left / scaleFactor.toFloat() * scaleX - 30,
                        res.boundingBox!!.top / scaleFactor.toFloat() * scaleY - 30,
                        res.boundingBox!!.right / scaleFactor.toFloat() * scaleX - 20,
                        res.boundingBox!!.bottom / scaleFactor.toFloat() * scaleY - 20
                    )
                    val matchedRecognition = detections.firstOrNull {
                        it.location.contains(
                            scaledBoundingBox.centerX(),
                            scaledBoundingBox.centerY()
                        )
                    }
                    val boundingBox = matchedRecognition?.location ?: scaledBoundingBox

                    // When a detection matched, obj shares its RectF, so the height tweak below
                    // also enlarges that detection's box.
                    val obj = Detector.DetectionResult(
                        barcodeValue,
                        format.name,
                        0.5f,
                        boundingBox
                    )
                    //condition to adjust height of final rect
                    if (obj.location.height() < 50f) {
                        obj.location.bottom += 25f
                        obj.location.right += 25f
                    }
                    if (res.rawValue != null) {
                        val oneOfManyCodeResult = OneOFManyCodesScanResults(
                            barcodeValue,
                            format.name
                        )
                        // In one-of-many mode unselected codes are white and selected ones blue;
                        // other modes always draw blue.
                        val overlayBoxColorCode = if (oneToManyMode && !selectedCodes.contains(
                                oneOfManyCodeResult
                            )
                        )
                            Color.WHITE
                        else Color.parseColor("#1ab3fb")
                        obj.color = overlayBoxColorCode
                        overlayResults.add(
                            OverlayBox(
                                // final coordinates after mapping
                                barcodeValue,
                                obj.mapToView(viewMatrix, obj.location),
                                targetResolution,
                                0,
                                obj.color,
                                oneOfManyCodeResult
                            )
                        )
                    }
                    mappedRecognitions.add(obj)
                }
                // One-of-many mode waits for taps instead of reporting the batch.
                if (!oneToManyMode)
                    scanResultCallback?.onBatchScanResultSuccess(batchResult)
                mainHandler.post { overlayRenderer.setResults(overlayResults) }
                // The bitmap is recycled before trackScanEvent, which only reads its
                // size.
                croppedBitmap.recycle()
                // The gate is reopened before the PASS event and the continuous-scan step.
                readyForNextFrame = true
                trackScanEvent(
                    ScanEventModel(
                        "BATCH",
                        isLowLight,
                        isLongDistance,
                        "${croppedBitmap.height}*${croppedBitmap.width}",
                        "D3"
                    ),
                    "PASS",
                    croppedBitmap
                )
                if (continuousScan) updateBoundingBoxes() else restartZoomTimer(rotationDegrees)
            } catch (e: Exception) {
                e.printStackTrace()
                // An error part way through keeps whatever overlay entries were already built but
                // reopens the gate.
                readyForNextFrame = true
            }
        } else {
            readyForNextFrame = true
            trackScanEvent(
                ScanEventModel(
                    "BATCH",
                    isLowLight,
                    isLongDistance,
                    "${croppedBitmap.height}*${croppedBitmap.width}",
                    "D3"
                ),
                "FAIL",
                croppedBitmap
            )
        }
    }

    /**
     * Sends a PASS or FAIL analytics event with the scan properties. On PASS it records
     * lastScanTime. On FAIL it may clear an idle overlay, zooms in when one-touch or auto zoom
     * calls for it, and recycles D2 crops.
     */
    fun trackScanEvent(
        scanEventModel: ScanEventModel,
        resultEvent: String,
        bitmap: Bitmap
    ) {
        // The ID is a millisecond timestamp, so two events in the same millisecond share it.
        val uniqueKey = System.currentTimeMillis().toString()
        val properties = HashMap<String, String>()
        properties["ID"] = uniqueKey
        properties["TYPE"] = scanEventModel.type
        properties["LOW_LIGHT"] = if (scanEventModel.lowLight) "TRUE" else "FALSE"
        properties["LONG_DISTANCE"] = if (scanEventModel.longDistance) "TRUE" else "FALSE"
        properties["HEIGHT*WIDTH"] = scanEventModel.heightWidth
        properties["DECODER"] = scanEventModel.decoder
        Analytics.trackEvent(resultEvent, properties)
        if (resultEvent == "FAIL") {
            resetScanIfIdle()
            CoroutineScope(Dispatchers.IO + exceptionHandler).launch {
                // Zoom steps on failure only during one-touch, or in auto zoom for far codes or
                // one-of-many mode.
                if (oneTouchRequested || (autoZoom && scanEventModel.longDistance) || (autoZoom && oneToManyMode)) {
                    val availableZoom = camera?.cameraInfo?.zoomState?.value?.linearZoom
                    if (availableZoom != null && availableZoom < zoomThreshold) {
                        var zoomStep = 0.01f
                        repeat(10) {
                            zoomStep += 0.01f
                            // This string uses the default locale only for the log; the Locale.US
                            // copy is the one parsed.
                            val zoomValue = String.format("%.2f", availableZoom + zoomStep)
                            if (AppState.enabled) Log.v("ScanLog: ZOOM FORMAT", zoomValue)
                            val zoomFormat = String.format(Locale.US, "%.2f", availableZoom + zoomStep)
                            // Ten requests from plus 0.02 to plus 0.11, so 0.50 ends at 0.61.
                            camera?.cameraControl?.setLinearZoom(zoomFormat.toFloat())
                        }
                    }
                }
                // Only D2 failures recycle here; D1 failures have passed the same crop on to ML
                // Kit, which still needs it.
                if (scanEventModel.decoder == "D2") {
                    bitmap.recycle()
                }
            }
        } else
            lastScanTime = System.currentTimeMillis()
    }

    /**
     * The format is matched by enum name, so valueOf throws if ScanBarcodeFormat lacks a constant
     * with the same name. Text is asserted non-null, which the callers guarantee.
     */
    fun toScanResult(result: ScanResult2?): ScanResult? {
        if (result == null) return null
        val format = ScanBarcodeFormat.valueOf(result.format.name)
        return ScanResult(result.text!!, null, result.numBits, null, format, result.timestamp)
    }

    /**
     * Corner points are relative to the crop, and scaled up by cornerScale. Dividing by cornerScale
     * and adding the box origin places them in frame space. For example, a corner at (40, 20) with
     * cornerScale = 2 and the box at (100, 50) ends up at (120, 60).
     */
    fun mapCornerPoints(
        result: Detector.DetectionResult,
        results: ResultCoordinates,
        cornerScale: Int
    ): Detector.DetectionResult {
        // Without corners the result is returned unchanged. Otherwise the four points are assigned
        // top-left, top-right, bottom-right, bottom-left in list order, so a non-empty list needs
        // at least four entries.
        if (results.finalPoints.size > 0) {
            // cornerScale is 1 or 2 on the decode paths; the frame's rotation travels separately
            // as rotationDegrees.
            val scale = cornerScale.toFloat()
            result.topLeft =
                PointF(
                    result.location.left + (results.finalPoints[0].x / scale),
                    result.location.top + (results.finalPoints[0].y / scale)
                )
            result.topRight =
                PointF(
                    result.location.left + (results.finalPoints[1].x / scale),
                    result.location.top + (results.finalPoints[1].y / scale)
                )
            result.bottomRight =
                PointF(
                    result.location.left + (results.finalPoints[2].x / scale),
                    result.location.top + (results.finalPoints[2].y / scale)
                )
            result.bottomLeft =
                PointF(
                    result.location.left + (results.finalPoints[3].x / scale),
                    result.location.top + (results.finalPoints[3].y / scale)
                )
        }
        return result
    }

    /**
     * Synchronized only covers the launch. The timer is made and started on Main so its callbacks
     * run on the main looper, and the previous one is cancelled first so only one runs.
     */
    @Synchronized
    fun restartZoomTimer(rotationDegrees: Int) {
        CoroutineScope(context = Dispatchers.Main + exceptionHandler).launch {
            zoomHideTimer?.cancel()
            zoomHideTimer = ZoomHideTimer(this@BarcodeCameraScanner, rotationDegrees)
            zoomHideTimer?.start()
        }
    }

    /**
     * Clears the AR overlay only after more than 2000 ms without a PASS. With lastScanTime at
     * 10000 ms, a failure at 11500 ms keeps the boxes and one at 12500 ms clears them.
     */
    fun resetScanIfIdle() {
        if (System.currentTimeMillis() - lastScanTime > scanRetryIntervalMs) {
            mainHandler.post {
                overlayRenderer.setResult(null)
                overlayResults = ArrayList()
                overlayRenderer.setResults(overlayResults)
            }
        }
    }

    /**
     * Called after binding, since the range needs a camera. The slider covers 0..upper with a step
     * of a hundredth of upper (12 gives 0.12), or a step of 1 when upper is not positive. Without
     * exposure compensation the slider is hidden and disabled.
     */
    fun configureExposureSlider() {
        val range = getExposureRange()
        if (range == null) {
            exposureSlider?.visibility = View.GONE
            exposureSlider?.isEnabled = false
        } else {
            exposureSlider?.isEnabled = true
            maxExposure = range.upper.toFloat()
            exposureStep = if (maxExposure > 0.0f) maxExposure / 100 else 1.0f
            exposureSlider?.valueFrom = 0f
            exposureSlider?.valueTo = maxExposure
        }
    }

    @SuppressLint("UnsafeOptInUsageError")
    override fun startCameraProvider() {
        arOverlayLiveData.postValue(arOverlayView)
        if (appContext != null) requestLicence(internetManager)
        internetManager.start()
        weChatQRCodeDetector = initWeChatDetector(mContext)
        if (cameraConfig == null) cameraConfig = CameraConfig()
        cameraProviderFuture = ProcessCameraProvider.getInstance(mContext)
        cameraProviderFuture?.addListener(
            { bindCameraUseCases() },
            ContextCompat.getMainExecutor(mContext)
        )
    }

    /**
     * Continuous mode binds preview plus analysis in a UseCaseGroup sharing the PreviewView
     * viewport, so each frame's cropRect matches what the user sees. Otherwise it binds preview
     * plus ImageCapture. An existing binding is undone first. Any failure is logged and swallowed.
     */
    fun bindCameraUseCases() {
        try {
            val preview = cameraConfig?.options(
                Preview.Builder().setTargetResolution(targetResolution)
            )
            val selector = cameraConfig?.options(CameraSelector.Builder())
            preview?.setSurfaceProvider(mPreviewView.getSurfaceProvider())
            if (continuousScan) {
                val onImageAnalysis: ImageAnalysis =
                    cameraConfig!!.options(
                        ImageAnalysis.Builder().setTargetResolution(targetResolution)
                            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    )
                onImageAnalysis.setAnalyzer(analysisExecutor) { imageProxy ->
                    batchFrameDone(imageProxy)
                }
                if (camera != null) cameraProviderFuture!!.get().unbindAll()
                // The viewport needs a laid-out PreviewView, which is why startCamera waits for a
                // non-zero size.
                viewPort = mPreviewView.viewPort!!
                val useCaseGroup = UseCaseGroup.Builder()
                    .addUseCase(preview!!)
                    .addUseCase(onImageAnalysis)
                    .setViewPort(viewPort)
                    .build()
                camera = selector?.let {
                    cameraProviderFuture?.get()?.bindToLifecycle(
                        mLifecycleOwner,
                        selector,
                        useCaseGroup
                    )
                }
                // The camera opens only once its lifecycle owner is at least STARTED; this also
                // activates the licence observers.
                lifecycleRegistry.currentState = Lifecycle.State.STARTED
            } else {
                if (camera != null) cameraProviderFuture?.get()?.unbindAll()
                imageCapture = ImageCapture.Builder().build()
                camera = selector?.let {
                    cameraProviderFuture?.get()?.bindToLifecycle(
                        mLifecycleOwner,
                        selector,
                        preview,
                        imageCapture
                    )
                }
                lifecycleRegistry.currentState = Lifecycle.State.STARTED
            }
            // Applies the constructor's pre-zoom and then sizes the exposure slider from the bound
            // camera.
            camera?.cameraControl?.setLinearZoom(linearZoom)
            configureExposureSlider()
        } catch (exception: Exception) {
            Log.v("Exception", exception.toString())
        }
    }

    /**
     * Runs on analysisExecutor. While the gate is closed the frame is dropped, but the proxy is
     * still closed so CameraX can deliver the next one. Otherwise the bitmap is cropped to the
     * viewport, rotated upright, mapped and processed.
     */
    fun batchFrameDone(imageProxy: ImageProxy) {
        val rotationDegrees = imageProxy.imageInfo.rotationDegrees
        if (!readyForNextFrame) {
            imageProxy.close()
            return
        }
        Log.v("cropRect", imageProxy.cropRect.toString())
        val bitmap: Bitmap? = BitmapConverter.convert(imageProxy)
        val rotatedBitmap = BitmapConverter.rotate(
            Bitmap.createBitmap(
                bitmap!!,
                imageProxy.cropRect.left,
                imageProxy.cropRect.top,
                imageProxy.cropRect.width(),
                imageProxy.cropRect.height()
            ),
            rotationDegrees,
            false,
            false
        )
        mapFrame(rotatedBitmap)
        processFrame(rotatedBitmap, rotationDegrees)
        // Closed after processFrame returns; the async part of the frame works on bitmaps, not on
        // the proxy.
        imageProxy.close()
    }

    /** Sets the mappings between [frame], the 448 square model space and the preview. */
    private fun mapFrame(frame: Bitmap) {
        // Orientation falls back to portrait when there are no resources.
        val orientation = mContext.resources?.configuration?.orientation ?: Configuration.ORIENTATION_PORTRAIT
        previewToImageMatrix = BitmapConverter.matrixFor(
            frame.width, frame.height, 448, 448, orientation,
            false
        )
        // A fresh Matrix receives the inverse, turning model-space boxes back into frame pixels.
        imageToPreviewMatrix = Matrix().also { previewToImageMatrix?.invert(it) }
        viewMatrix = BitmapConverter.matrixFor(
            previewWidth,
            previewHeight,
            frame.width,
            frame.height,
            orientation,
            false
        )
        // Built as preview-to-frame and inverted in place, so it maps frame pixels onto the
        // preview.
        viewMatrix.invert(viewMatrix)
    }

    /**
     * Counts and forwards a single result only when a callback is set and the conversion gives a
     * value.
     */
    fun notifySingleResult(results: ScanResult2) {
        if (scanResultCallback != null) {
            val result = toScanResult(results)
            if (result != null) {
                successCount++
                if (AppState.enabled) Log.v("ScanLog: DefaultCameraScanCount", "SUCCESS $successCount")
                scanResultCallback?.onScanResultSuccess(result)
            }
        }
    }

    @SuppressLint("UnsafeOptInUsageError")
    fun getExposureRange(): Range<Int>? {
        val isCompensationSupported = camera?.cameraInfo?.exposureState?.isExposureCompensationSupported ?: false
        return if (camera != null && isCompensationSupported) {
            camera?.cameraInfo?.exposureState?.exposureCompensationRange
        } else null
    }

    @SuppressLint("UnsafeOptInUsageError")
    fun setExposureCompensation(indexValue: Int) {
        val currentExposureIndex = camera?.cameraInfo?.exposureState?.exposureCompensationIndex
        if (camera != null && currentExposureIndex != indexValue) {
            camera?.cameraControl?.setExposureCompensationIndex(indexValue)
            if (AppState.enabled) Log.v(TAG, "EXPOSURE: $indexValue")
        }
    }

    fun toBarcodeFormat(format: Int): BarcodeFormat {
        return when (format) {
            Barcode.FORMAT_CODE_128 -> BarcodeFormat.CODE_128
            Barcode.FORMAT_CODE_39 -> BarcodeFormat.CODE_39
            Barcode.FORMAT_CODE_93 -> BarcodeFormat.CODE_93
            Barcode.FORMAT_CODABAR -> BarcodeFormat.CODABAR
            Barcode.FORMAT_DATA_MATRIX -> BarcodeFormat.DATA_MATRIX
            Barcode.FORMAT_EAN_13 -> BarcodeFormat.EAN_13
            Barcode.FORMAT_EAN_8 -> BarcodeFormat.EAN_8
            Barcode.FORMAT_ITF -> BarcodeFormat.ITF
            Barcode.FORMAT_QR_CODE -> BarcodeFormat.QR_CODE
            Barcode.FORMAT_UPC_A -> BarcodeFormat.UPC_A
            Barcode.FORMAT_UPC_E -> BarcodeFormat.UPC_E
            Barcode.FORMAT_PDF417 -> BarcodeFormat.PDF_417
            Barcode.FORMAT_AZTEC -> BarcodeFormat.AZTEC
            else -> BarcodeFormat.CODE_128
        }
    }

    /**
     * Ignored until a flashlight view is bound. With auto flashlight, low light turns the torch on
     * and bright light turns it off. Without it, low light just shows the button with its state
     * matching the torch.
     */
    override fun onLightLevel(lowLight: Boolean, lux: Float) {
        val flashlightView = flashlightView ?: return
        if (lowLight) {
            if (autoFlashlight) {
                if (!isTorchEnabled) {
                    enableTorch(true)
                    this.flashlightView?.setSelected(true)
                }
            } else if (flashlightView.visibility != View.VISIBLE) {
                this.flashlightView?.setVisibility(View.VISIBLE)
                this.flashlightView?.setSelected(isTorchEnabled)
            }
        } else if ((flashlightView.visibility == View.VISIBLE && !isTorchEnabled) || autoFlashlight) {
            if (autoFlashlight && isTorchEnabled) {
                enableTorch(false)
                this.flashlightView?.setSelected(false)
            }
        }
    }

    /**
     * Binding needs a sized PreviewView; until then a PreviewLayoutListener is registered on the
     * preview.
     */
    override fun startCamera() {
        if (mPreviewView.width > 0 && mPreviewView.height > 0) {
            startCameraProvider()
        } else {
            mPreviewView.addOnLayoutChangeListener(PreviewLayoutListener(this))
        }
    }

    /**
     * Draws the current mapped boxes, reopens the gate and recycles any bitmap left from
     * captureToScan. Synchronized so two ML Kit callbacks cannot interleave here.
     */
    @Synchronized
    fun updateBoundingBoxes() {
        try {
            boundingBoxOverlay?.updateBoxes(mappedRecognitions)
            if (AppState.enabled) {
                Log.v(TAG, "Bounding Box Updated")
            }
            readyForNextFrame = true
            if (capturedBitmap != null) {
                capturedBitmap?.recycle()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /* BarcodeReader overrides */
    override fun updateConfidenceValue(confidence: Float): BarcodeReader {
        // Takes effect at the next frame's detection filter.
        confidenceThreshold = confidence
        return this
    }

    override fun setVibrate(vibrate: Boolean): BarcodeReader {
        beepPlayer?.vibrateEnabled = vibrate
        return this
    }

    override fun setPlayBeep(playBeep: Boolean): BarcodeReader {
        beepPlayer?.beepEnabled = playBeep
        return this
    }

    /**
     * Stored for later use and applied at once by closing and re-initialising the existing player.
     */
    override fun setBeepSoundResource(beepSoundResource: Int): BarcodeReader {
        this.beepSoundResource = beepSoundResource
        beepPlayer?.apply { close(); this.beepResource = beepSoundResource; initialize() }
        return this
    }

    override fun setIsContinuousScan(isContinuousScan: Boolean): BarcodeReader {
        this.continuousScan = isContinuousScan
        return this
    }

    override fun setIsBatchScanning(isBatchScanning: Boolean): BarcodeReader {
        this.batchScanning = isBatchScanning
        return this
    }

    /**
     * Always turns batch scanning on; passing false leaves plain batch mode.
     */
    override fun setOneToManyCodes(enableOnetoManyCodes: Boolean): BarcodeReader {
        this.batchScanning = true
        this.oneToManyMode = enableOnetoManyCodes
        return this
    }

    override fun setOneToManyCodesKeepCurrent(oneOfManyKeepCurrent: Boolean): BarcodeReader {
        keepCurrentOneOfMany = oneOfManyKeepCurrent
        return this
    }

    override fun resetOneToManyCodes(): BarcodeReader {
        // A new set is created rather than cleared, so a set already handed to a callback is not
        // changed.
        selectedCodes = HashSet()
        return this
    }

    override fun captureToScan() {
        captureBitmapAndRelease()
    }

    /* Grabs the current preview frame on the UI thread and scans it */
    fun captureBitmapAndRelease() {
        val mutex = Semaphore(0)
        (mContext as Activity).runOnUiThread {
            capturedBitmap = mPreviewView.bitmap
            if (AppState.enabled) Log.i(
                TAG,
                "Capture Image processed by click capture button"
            )
            mutex.release()
        }

        try {
            mutex.acquire() // wait for the bitmap to be captured
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // A null preview bitmap, when the view is not ready, ends the capture quietly.
        val bitmap = capturedBitmap ?: return
        // Forced open because a capture must be scanned even while a live frame is still in
        // progress.
        readyForNextFrame = true
        mapFrame(bitmap)
        processFrame(bitmap, 0)
    }

    override fun bindFlashlightView(flashlightView: View?): BarcodeReader {
        this.flashlightView = flashlightView
        // The light sensor is only marked ready while a view is bound.
        flashlightController?.ready =
            flashlightView != null
        return this
    }

    override fun bindSliderView(v: Slider?): BarcodeReader {
        exposureSlider = v
        return this
    }

    override fun setAutoFlashlight(autoFlash: Boolean) =
        apply { autoFlashlight = autoFlash }

    override fun setAutoExposure(autoExposure: Boolean) =
        apply { this.autoExposure = autoExposure }

    override fun setAutoZoom(autoZoom: Boolean) =
        apply { this.autoZoom = autoZoom }

    /**
     * Turning auto zoom off routes the next no-detection frames into the one-touch zoom branch.
     */
    override fun performOneTouchClick(): BarcodeReader {
        this.oneTouchCallback?.onStarted()
        autoZoom = false
        oneTouchRequested = true
        return this
    }

    override fun enableTouchZoom(enableTouchZoom: Boolean): BarcodeReader {
        return this
    }

    override fun enableSplitView(enableSplitView: Boolean): BarcodeReader {
        // Takes effect at the next frame's single-code path.
        this.splitViewEnabled = enableSplitView
        return this
    }

    override fun setQrBarcodeDetection(isQrBarcodeDetection: Boolean): BarcodeReader {
        return this
    }

    override fun setDebugMode(enableDebug: Boolean): BarcodeReader {
        return this
    }

    override fun setOnScanResultCallback(callback: BarcodeReader.OnScanResultCallback): BarcodeReader {
        this.scanResultCallback = callback
        return this
    }

    override fun setOnOneTouchCallback(onOneTouchCallback: BarcodeReader.OnOneTouchCallback): BarcodeReader {
        this.oneTouchCallback = onOneTouchCallback
        return this
    }

    /**
     * Only used by the next bindCameraUseCases.
     */
    override fun setCameraResolution(size: Size) = apply {
        this.targetResolution = size
    }

    /**
     * Shuts things down in order: the sensor and beep, the camera bindings, the analysis executor
     * and ML Kit client, then DESTROYED, which cancels lifecycle-scoped coroutines and removes the
     * LiveData observers.
     */
    override fun release() {
        flashlightView = null
        flashlightController?.stopListening()
        beepPlayer?.close()
        try {
            cameraProviderFuture?.get()?.unbindAll()
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
        analysisExecutor.shutdown()
        barcodeScanner.close()
        lifecycleRegistry.currentState = Lifecycle.State.DESTROYED
    }

    /**
     * Only unbinds the use cases; everything else stays so startCamera can bind again.
     */
    override fun stopCamera() {
        try {
            cameraProviderFuture?.get()?.unbindAll()
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
    }

    companion object {
        /**
         * Tag for the gated log calls in this class.
         */
        private const val TAG = "ScanLog: DefaultCameraScan"
    }
}
