// Stand-in for CameraX's CameraInfo: reports the state the stand-in CameraControl was given.
package androidx.camera.core;

import androidx.lifecycle.LiveData;

public final class CameraInfo {
    /** LiveData whose value is current at once on any thread; observers get it posted. */
    static final class State<T> extends LiveData<T> {
        private volatile T value;
        State(T value) { super(value); this.value = value; }
        @Override public T getValue() { return value; }
        void set(T v) { value = v; postValue(v); }
    }

    final State<ZoomState> zoom = new State<>(new ZoomState(ZoomState.MIN, 0f));
    final State<Integer> torch = new State<>(TorchState.OFF);
    final ExposureState exposure = new ExposureState();

    public LiveData<ZoomState> getZoomState() { return zoom; }
    public LiveData<Integer> getTorchState() { return torch; }
    public ExposureState getExposureState() { return exposure; }
    /**
     * Always true, unlike CameraX, where it depends on the device.
     */
    public boolean hasFlashUnit() { return true; }
}
