/*
 * Java front end to native tracking libraries, kept as one shared instance that each constructor
 * call installs. Initialise binds the activity, head tracker, camera id list and preview renderer,
 * then runs native init. startCamera opens an Android camera and starts head tracking, and
 * stopCamera and Deinitialise undo this. The tracking thread calls UpdateTrackingFrameRate,
 * updateGyro and ProcessFrame for each frame, passing the bitmask built by EnableTrackingMethod.
 * updateGyro and updateArbi share the gyro quaternion under this object's lock, and most other
 * public methods forward straight to a native call.
 */
package eu.cyrerix.androidar;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;

import com.google.vrtoolkit.cardboard.sensors.HeadTracker;
import com.jme3.math.Matrix3f;
import com.jme3.math.Matrix4f;
import com.jme3.math.Vector3f;

import java.nio.charset.Charset;
import java.util.ArrayList;

public class CyrerixAR {
    /**
     * Set by the constructor, so it refers to the most recently built CyrerixAR; getInstance
     * builds one only while it is null.
     */
    private static CyrerixAR m_Instance = null;
    /**
     * Tracking method ids are bit positions in m_iActiveTrackingMethods: markerless has bit value
     * 2 and standard has bit value 1.
     */
    public static final int TRACKER_METHOD_MARKERLESS = 1;
    public static final int TRACKER_METHOD_STANDARD = 0;
    /**
     * Android camera ids in list order, filled by getCameraIndexes; null until the first fill.
     */
    private ArrayList<Integer> m_aiCameraIndexes;
    private Activity m_Activity;
    private Vector3 m_ArbiPosition;
    private Quaternion m_ArbiOrientation;
    private Camera m_Camera;
    private CameraPreviewAndRender m_CameraPreviewAndRender;
    private Context m_Context;
    public boolean m_ProcessingFrame;
    public boolean m_DoProcessFrameAsAsync;
    private Quaternion m_FloorOrientation;
    private Vector3 m_FloorPosition;
    private HeadTracker m_HeadTracker;
    /**
     * Bitmask of enabled tracking method ids, passed as trackingMethodFlag to ProcessFrame by the
     * tracking thread.
     */
    private int m_iActiveTrackingMethods;
    public float m_Tracking_FrameRate;
    public long m_Tracking_LastSystemTimeMS;
    public long m_Tracking_NumberFrames;
    /**
     * Holds milliseconds summed since the last frame-rate result, not a rate; reset to zero once
     * it passes 1000.
     */
    public float m_Tracking_Rate;
    /**
     * Latest head-tracker orientation, written by updateGyro and read by updateArbi, both under
     * this object's lock; null until updateGyro first runs.
     */
    private com.jme3.math.Quaternion mGyroOrientation;

    public CyrerixAR() {
        this.m_Tracking_FrameRate = 0.0f;
        this.m_Tracking_NumberFrames = 0;
        this.m_Tracking_Rate = 0.0f;
        this.m_Tracking_LastSystemTimeMS = 0;
        this.m_ProcessingFrame = false;
        this.m_DoProcessFrameAsAsync = true;
        this.m_ArbiPosition = new Vector3();
        this.m_ArbiOrientation = new Quaternion();
        this.m_FloorPosition = new Vector3();
        this.m_FloorOrientation = new Quaternion();
        m_Instance = this;
    }

    /**
     * Native entry points, implemented in the libraries loaded by the static block; most are
     * reached through public wrappers further down that forward the call unchanged.
     */
    private native void nArbiTrackStart(float posX, float posY, float posZ, float oX, float oY, float oZ, float oW);

    private native void nArbiTrackStop();

    private native boolean nArbiTrackIsTracking();

    private native float nGetPluginVersion();

    private native boolean nInit();

    private native void nDeinit();

    private native boolean nAddTrackableSet(byte[] data, int len);

    private native boolean nGetMarkerRecoveryStatus();

    private native void nSetMarkerRecoveryStatus(boolean status);

    private native void nProcessFrame(byte[] data, int width, int height, int padding, int trackingMethodFlag);

    private native int nGetNumberOfTrackables();

    private native int nGetNumberOfDetectedTrackables();

    private native float[] nGetProjectionMatrix(float nearPlane, float farPlane);

    private native Object nGetTrackable(int index);

    private native void nGet(float[] data, byte[] param);

    private native void nSetApiKey(String apiKey, String packageName);

    private native boolean nGetAutoCropMarkerStatus();

    private native void nSetAutoCropMarkers(boolean status);

    private native boolean nGetExtensibleMarkersStatus();

    private native void nSetExtensibleMarkers(boolean status);

    /**
     * updateArbi reads indices 0 to 2 of the returned array as the Arbi position and 7 to 9 as the
     * floor position.
     */
    private native float[] nGetArbi(float x, float y, float z, float w, float floorHeight);

    static {
        // Runs once when the class is first initialised, so both libraries are loaded, in this
        // order, before any native method here can be called.
        System.loadLibrary("Cyrerix");
        System.loadLibrary("CyrerixPlugin");
    }

    /**
     * Takes the upper-left 3x3 rotation part of the head tracker's latest 4x4 view matrix and
     * converts it to a quaternion. A new object is swapped in under the lock rather than mutated,
     * so updateArbi never reads a half-written orientation. Needs Initialise first, which creates
     * m_HeadTracker.
     */
    public void updateGyro() {
        float[] matrix = new float[16];
        this.m_HeadTracker.getLastHeadView(matrix, 0);
        Matrix4f orientationMatrix = new Matrix4f(matrix);
        com.jme3.math.Quaternion inputOrientation = new com.jme3.math.Quaternion();
        inputOrientation.fromRotationMatrix(new Matrix3f(orientationMatrix.m00, orientationMatrix.m01, orientationMatrix.m02, orientationMatrix.m10, orientationMatrix.m11, orientationMatrix.m12, orientationMatrix.m20, orientationMatrix.m21, orientationMatrix.m22));
        synchronized (this) {
            this.mGyroOrientation = inputOrientation;
        }
    }

    /**
     * mGyroOrientation must be non-null here, so updateGyro has to run at least once before this.
     * The native side gets the raw gyro quaternion, while the stored orientations get z-axis
     * quaternion times gyro times x-axis quaternion, built by the two multLocal calls.
     */
    public void updateArbi(float floorHeight) {
        com.jme3.math.Quaternion inputOrientation;
        // Read once under the lock and then used unlocked, so a concurrent updateGyro cannot
        // change it during this call.
        synchronized (this) {
            inputOrientation = this.mGyroOrientation;
        }
        float[] arbiData = nGetArbi(inputOrientation.getX(), inputOrientation.getY(), inputOrientation.getZ(), inputOrientation.getW(), floorHeight);
        com.jme3.math.Quaternion deviceOrientation = new com.jme3.math.Quaternion();
        deviceOrientation.fromAngleAxis(new Vector3f(0.0f, 0.0f, 1.0f));
        deviceOrientation.multLocal(inputOrientation);
        inputOrientation = deviceOrientation;
        deviceOrientation = new com.jme3.math.Quaternion();
        deviceOrientation.fromAngleAxis(new Vector3f(1.0f, 0.0f, 0.0f));
        inputOrientation.multLocal(deviceOrientation);
        // Indices 3 to 6 of arbiData are not read here; both stored orientations take the same
        // adjusted quaternion, and only the positions come from the native result.
        this.m_ArbiPosition.set(arbiData[0], arbiData[1], arbiData[2]);
        this.m_ArbiOrientation.set(inputOrientation.getX(), inputOrientation.getY(), inputOrientation.getZ(), inputOrientation.getW());
        this.m_FloorPosition.set(arbiData[7], arbiData[8], arbiData[9]);
        this.m_FloorOrientation.set(inputOrientation.getX(), inputOrientation.getY(), inputOrientation.getZ(), inputOrientation.getW());
    }

    /**
     * The null branch returns the new object, which its constructor has just stored in m_Instance,
     * so later calls return that object.
     */
    public static CyrerixAR getInstance() {
        if (m_Instance == null) {
            return new CyrerixAR();
        }
        return m_Instance;
    }

    /**
     * Context and Activity both refer to the given activity. The frame-rate window starts now, so
     * the first UpdateTrackingFrameRate delta is measured from here. Camera ids are listed only if
     * the device reports a camera. The result is the native init result.
     */
    public boolean Initialise(Activity activity) {
        this.m_Context = activity;
        this.m_Activity = activity;
        this.m_HeadTracker = new HeadTracker(this.m_Context);
        this.m_Tracking_FrameRate = 0.0f;
        this.m_Tracking_NumberFrames = 0;
        this.m_Tracking_Rate = 0.0f;
        this.m_Tracking_LastSystemTimeMS = System.currentTimeMillis();
        if (this.m_Context != null) {
            if (this.m_Context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                getCameraIndexes();
            }
            this.m_CameraPreviewAndRender = new CameraPreviewAndRender();
            if (this.m_CameraPreviewAndRender != null) {
                this.m_CameraPreviewAndRender.initialise(this.m_Context);
            }
        }
        return Init();
    }

    public void Deinitialise() {
        if (this.m_CameraPreviewAndRender != null) {
            this.m_CameraPreviewAndRender.deinitialise();
        }
        stopCamera();
        Deinit();
    }

    /**
     * iDeviceIndex is a position in m_aiCameraIndexes, and GetNumberOfCameras refills the list if
     * it is empty. An out-of-range index opens no camera, but head tracking still starts.
     */
    public void startCamera(int iDeviceIndex, int width, int height) {
        if (iDeviceIndex >= 0 && iDeviceIndex < GetNumberOfCameras()) {
            setCameraFromIndex(this.m_aiCameraIndexes.get(iDeviceIndex), width, height);
        }
        this.m_HeadTracker.startTracking();
    }

    public void stopCamera() {
        if (this.m_CameraPreviewAndRender != null) {
            this.m_CameraPreviewAndRender.StopCamera();
        }
        releaseCamera();
        this.m_HeadTracker.stopTracking();
    }

    public int[] getCameraResolution() {
        int[] iRes = new int[]{0, 0};
        if (this.m_CameraPreviewAndRender != null) {
            iRes[0] = this.m_CameraPreviewAndRender.getWidth();
            iRes[1] = this.m_CameraPreviewAndRender.getHeight();
        }
        return iRes;
    }

    public int getTextureHandle() {
        if (this.m_CameraPreviewAndRender != null) {
            return this.m_CameraPreviewAndRender.getTextureHandle();
        }
        return 0;
    }

    public float getCameraDisplayFrameRate() {
        if (this.m_CameraPreviewAndRender != null) {
            return this.m_CameraPreviewAndRender.getCameraDisplayFrameRate();
        }
        return 0.0f;
    }

    public float getTrackerFrameRate() {
        return this.m_Tracking_FrameRate;
    }

    public int GetActiveTrackerMedthods() {
        return this.m_iActiveTrackingMethods;
    }

    public void setProcessingFrame(boolean value) {
        this.m_ProcessingFrame = value;
    }

    public void setProcessFrameAsAsync(boolean value) {
        this.m_DoProcessFrameAsAsync = value;
    }

    /**
     * Lists cameras lazily whenever the list is null or empty, so a device with no cameras is
     * queried again on every call and gets 0.
     */
    public int GetNumberOfCameras() {
        if (this.m_aiCameraIndexes == null || this.m_aiCameraIndexes.size() == 0) {
            getCameraIndexes();
        }
        return this.m_aiCameraIndexes.size();
    }

    public void update() {
        if (this.m_CameraPreviewAndRender != null) {
            this.m_CameraPreviewAndRender.Update(this);
        }
    }

    public boolean render() {
        if (this.m_CameraPreviewAndRender != null) {
            return this.m_CameraPreviewAndRender.render();
        }
        return false;
    }

    /**
     * Counts frames and sums elapsed milliseconds; once the sum passes 1000 ms, rate = frames /
     * seconds and both counters reset. Example: 31 frames over 1033 ms give 31 / 1.033 ≈ 30.0 fps.
     * Without Initialise the last time is 0, so the first delta is the whole clock value and the
     * first window closes at once with a rate near zero.
     */
    public void UpdateTrackingFrameRate() {
        long currentSystemTimeMS = System.currentTimeMillis();
        long lTimeDelta = currentSystemTimeMS - this.m_Tracking_LastSystemTimeMS;
        this.m_Tracking_LastSystemTimeMS = currentSystemTimeMS;
        this.m_Tracking_NumberFrames++;
        this.m_Tracking_Rate += lTimeDelta;
        if (this.m_Tracking_Rate > 1000.0f) {
            this.m_Tracking_FrameRate = this.m_Tracking_NumberFrames / (this.m_Tracking_Rate * 0.001f);
            this.m_Tracking_NumberFrames = 0;
            this.m_Tracking_Rate = 0.0f;
        }
    }

    /**
     * Hands the camera to the renderer on every path. If open throws an Exception, m_Camera keeps
     * its earlier value, possibly null, and the renderer gets that; any other Throwable is
     * rethrown after the same hand-over.
     */
    private void setCameraFromIndex(int iCameraIndex, int width, int height) {
        try {
            this.m_Camera = Camera.open(iCameraIndex);
        } catch (Exception e) {
            if (this.m_CameraPreviewAndRender != null) {
                this.m_CameraPreviewAndRender.SetCamera(this.m_Camera, width, height);
            }
            return;
        } catch (Throwable th) {
            if (this.m_CameraPreviewAndRender != null) {
                this.m_CameraPreviewAndRender.SetCamera(this.m_Camera, width, height);
            }
            throw th;
        }
        if (this.m_CameraPreviewAndRender != null) {
            this.m_CameraPreviewAndRender.SetCamera(this.m_Camera, width, height);
        }
    }

    private void releaseCamera() {
        if (this.m_Camera != null) {
            this.m_Camera.release();
            this.m_Camera = null;
        }
    }

    /**
     * Rebuilds the list as 0 to n-1, so each list position equals the camera id it holds.
     */
    private void getCameraIndexes() {
        this.m_aiCameraIndexes = new ArrayList<>();
        int kiNumCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < kiNumCameras; i++) {
            this.m_aiCameraIndexes.add(i);
        }
    }

    /**
     * Uses the renderer's copy of the trackables and asks the native library only when there is no
     * renderer.
     */
    public Object GetTrackable(int index) {
        if (this.m_CameraPreviewAndRender != null) {
            return this.m_CameraPreviewAndRender.getTrackable(index);
        }
        return GetTrackableFromLibrary(index);
    }

    public void SetTrackingEnabled(boolean value) {
        if (this.m_CameraPreviewAndRender != null) {
            this.m_CameraPreviewAndRender.setTrackingEnabled(value);
        }
    }

    /**
     * Sets the id's bit and always returns true. Example: enabling STANDARD (0) and then
     * MARKERLESS (1) gives mask 1 | 2 = 3.
     */
    public boolean EnableTrackingMethod(int trackingMethodId) {
        this.m_iActiveTrackingMethods |= 1 << trackingMethodId;
        return true;
    }

    public boolean DisableTrackingMethod(int trackingMethodId) {
        // The inverted mask clears only this method's bit.
        this.m_iActiveTrackingMethods &= ~(1 << trackingMethodId);
        return true;
    }

    public void ArbiTrackStart(float posX, float posY, float posZ, float oX, float oY, float oZ, float oW) {
        nArbiTrackStart(posX, posY, posZ, oX, oY, oZ, oW);
    }

    public void ArbiTrackStop() {
        nArbiTrackStop();
    }

    public boolean ArbiTrackIsTracking() {
        return nArbiTrackIsTracking();
    }

    public float GetPluginVersion() {
        return nGetPluginVersion();
    }

    public boolean Init() {
        return nInit();
    }

    public void Deinit() {
        nDeinit();
    }

    public boolean AddTrackableSet(byte[] data, int len) {
        return nAddTrackableSet(data, len);
    }

    public boolean GetMarkerRecoveryStatus() {
        return nGetMarkerRecoveryStatus();
    }

    public void SetMarkerRecoveryStatus(boolean status) {
        nSetMarkerRecoveryStatus(status);
    }

    /**
     * The tracking thread calls this with padding 0 and the current active-method mask.
     */
    public void ProcessFrame(byte[] data, int width, int height, int padding, int trackingMethodFlag) {
        nProcessFrame(data, width, height, padding, trackingMethodFlag);
    }

    public int GetNumberOfTrackables() {
        return nGetNumberOfTrackables();
    }

    public int GetNumberOfDetectedTrackables() {
        return nGetNumberOfDetectedTrackables();
    }

    public float[] GetProjectionMatrix(float nearPlane, float farPlane) {
        return nGetProjectionMatrix(nearPlane, farPlane);
    }

    public Object GetTrackableFromLibrary(int index) {
        return nGetTrackable(index);
    }

    public void Get(float[] data, byte[] param) {
        nGet(data, param);
    }

    /**
     * Decodes the key bytes as UTF-8 and sends them with the app's package name; reads m_Context,
     * so Initialise must come first.
     */
    public void SetApiKey(byte[] ApiKey) {
        nSetApiKey(new String(ApiKey, Charset.forName("UTF-8")), this.m_Context.getPackageName());
    }

    public boolean GetAutoCropMarkerStatus() {
        return nGetAutoCropMarkerStatus();
    }

    public void SetAutoCropMarkers(boolean status) {
        nSetAutoCropMarkers(status);
    }

    public boolean GetExtensibleMarkersStatus() {
        return nGetExtensibleMarkersStatus();
    }

    public void SetExtensibleMarkers(boolean status) {
        nSetExtensibleMarkers(status);
    }
}
