/*
 * Runs the whole host flow under Robolectric and supplies helpers that CyrerixARTest shares. run
 * reads width, height, a trackable-set path and comma-separated frame paths from system
 * properties. It then initialises the CyrerixAR singleton, tracks each frame inline and prints the
 * detections. Finally it starts markerless tracking from the first detected pose and feeds one
 * rotation event. startDevice must run before turn, which uses the sensor manager and sensor that
 * startDevice keeps in static fields. field reads private CyrerixAR fields by reflection, and
 * capture fires the shadow camera's preview callback and then runs ar.update.
 */
package eu.cyrerix.androidar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;

/**
 * The start: plays the game engine's part (README). Robolectric is the Android host; the input
 * comes as the system properties set, frames, width and height.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    static SensorManager s_Sensors;
    static Sensor s_Rotation;

    /** The device: one back camera, its feature, a rotation-vector sensor. */
    static Activity startDevice() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Only camera 0 is registered, so other indices open nothing.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        s_Sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // Added to the shadow manager so that a lookup of the rotation-vector type can find it.
        s_Rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(s_Sensors).addSensor(s_Rotation);
        return activity;
    }

    /** The device turns: one rotation-vector event. */
    static void turn(float... rotationVector) {
        // Only listeners registered at that moment receive the event.
        shadowOf(s_Sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(s_Rotation).setValues(rotationVector).build());
    }

    /** Reads a field by name, as the engine does. */
    static Object field(CyrerixAR ar, String name) throws Exception {
        Field field = CyrerixAR.class.getDeclaredField(name);
        // Needed for private fields; a wrong name throws NoSuchFieldException.
        field.setAccessible(true);
        return field.get(ar);
    }

    /** The camera delivers a frame; the engine's next frame updates. */
    static void capture(CyrerixAR ar, byte[] frame) throws Exception {
        // Needs a started camera, since m_Camera is read from the host.
        shadowOf((Camera) field(ar, "m_Camera")).invokePreviewCallback(frame);
        ar.update();
    }

    private static String pose(Vector3 p, Quaternion q) {
        return String.format("position (%.2f, %.2f, %.2f) orientation (%.3f, %.3f, %.3f, %.3f)", p.x, p.y, p.z, q.x, q.y, q.z, q.w);
    }

    @Test
    public void run() throws Exception {
        // Integer.getInteger gives null for a missing property, and unboxing that null into int
        // throws NullPointerException.
        int width = Integer.getInteger("width");
        int height = Integer.getInteger("height");
        Activity activity = startDevice();
        CyrerixAR ar = CyrerixAR.getInstance();
        System.out.println("Initialise: " + ar.Initialise(activity));
        ar.SetApiKey("example-key".getBytes(StandardCharsets.UTF_8));
        System.out.println("cameras: " + ar.GetNumberOfCameras());
        byte[] set = Files.readAllBytes(Paths.get(System.getProperty("set")));
        // A refused set is not fatal; the frames are still captured.
        if (!ar.AddTrackableSet(set, set.length)) {
            System.out.println("trackable set refused: going on with no markers");
        }
        ar.EnableTrackingMethod(CyrerixAR.TRACKER_METHOD_STANDARD);
        ar.setProcessFrameAsAsync(false);
        ar.setProcessingFrame(true);
        ar.SetTrackingEnabled(true);
        ar.startCamera(0, width, height);
        Trackable first = null;
        // frames is split on commas, and each path is read whole as one frame.
        for (String frame : System.getProperty("frames").split(",")) {
            capture(ar, Files.readAllBytes(Paths.get(frame)));
            ar.render();
            int detected = ar.GetNumberOfDetectedTrackables();
            System.out.println(frame + ": " + detected + " detected");
            for (int i = 0; i < detected; i++) {
                Trackable t = (Trackable) ar.GetTrackable(i);
                // Keeps the first trackable seen across all frames.
                first = first == null ? t : first;
                System.out.println("  " + t.getName() + " " + t.getWidth() + "x" + t.getHeight() + " " + pose(t.getPosition(), t.getOrientation()));
            }
        }
        System.out.println("camera resolution: " + Arrays.toString(ar.getCameraResolution()) + ", texture " + ar.getTextureHandle());
        System.out.println("tracker fps: " + ar.getTrackerFrameRate() + ", camera fps: " + ar.getCameraDisplayFrameRate());
        System.out.println("projection: " + Arrays.toString(ar.GetProjectionMatrix(0.1f, 100.0f)));

        // With no detection, a new Trackable supplies the start pose.
        first = first == null ? new Trackable() : first;
        Vector3 p = first.getPosition();
        Quaternion q = first.getOrientation();
        ar.ArbiTrackStart(p.x, p.y, p.z, q.x, q.y, q.z, q.w);
        // The device turns a quarter turn about its Z axis.
        float half = (float) Math.sqrt(0.5);
        turn(0, 0, half, half);
        ar.updateGyro();
        ar.updateArbi(1.5f);
        System.out.println("arbi: " + pose((Vector3) field(ar, "m_ArbiPosition"), (Quaternion) field(ar, "m_ArbiOrientation")));
        System.out.println("floor: " + pose((Vector3) field(ar, "m_FloorPosition"), (Quaternion) field(ar, "m_FloorOrientation")));
        ar.ArbiTrackStop();
        ar.Deinitialise();
    }
}
