// Stand-in for CameraX's Camera: the one camera of the stand-in device.
package androidx.camera.core;

public final class Camera {
    private final CameraInfo info = new CameraInfo();
    private final CameraControl control = new CameraControl(info);
    public CameraControl getCameraControl() { return control; }
    public CameraInfo getCameraInfo() { return info; }
}
