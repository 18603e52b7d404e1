/*
 * Robolectric tests that drive CyrerixAR on HostExample's emulated device. Each test initialises
 * the singleton first and deinitialises it afterwards, so no state may carry over between tests. A
 * marker set is an ASCII header "name width height" and a newline, followed by width*height pixel
 * bytes; a frame is an NV21 buffer of W*H*3/2 bytes with markers stamped into its Y plane. The
 * expected poses put x at the marker's centre column minus W/2, y at H/2 minus its centre row, z
 * at -W, and the orientation at the identity.
 */
package eu.cyrerix.androidar;

import static eu.cyrerix.androidar.HostExample.capture;
import static eu.cyrerix.androidar.HostExample.field;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CyrerixARTest {
    private static final int W = 64;
    private static final int H = 48;
    // alpha: 4x4, pixels 1..16; beta: 6x3, pixels 50..67.
    private static final byte[] SET = concat(marker("alpha", 4, 4, 1), marker("beta", 6, 3, 50));

    private CyrerixAR ar;

    @Before
    public void startHost() {
        ar = CyrerixAR.getInstance();
        assertTrue(ar.Initialise(HostExample.startDevice()));
    }

    @After
    public void stopHost() {
        ar.Deinitialise();
    }

    /**
     * write(int) keeps only the low eight bits, so pixel values wrap past 255; alpha becomes the
     * header "alpha 4 4", a newline, then bytes 1 to 16.
     */
    private static byte[] marker(String name, int width, int height, int seed) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes((name + " " + width + " " + height + "\n").getBytes(StandardCharsets.US_ASCII));
        for (int i = 0; i < width * height; i++) {
            out.write(seed + i);
        }
        return out.toByteArray();
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] both = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, both, a.length, b.length);
        return both;
    }

    /** An NV21 frame with each {seed, width, height, x, y} marker drawn into its Y plane. */
    private static byte[] frame(int[]... markers) {
        byte[] frame = new byte[W * H * 3 / 2];
        for (int[] m : markers) {
            for (int i = 0; i < m[1] * m[2]; i++) {
                // Row i / width and column i % width are counted from the marker's corner, e.g.
                // alpha at (10, 20) with i = 5 lands at 21 * 64 + 11 = 1355 with value 6; the
                // chroma bytes stay zero.
                frame[(m[4] + i / m[1]) * W + m[3] + i % m[1]] = (byte) (m[0] + i);
            }
        }
        return frame;
    }

    /**
     * Everything is configured before startCamera, so the first captured frame is already tracked.
     */
    private void startTracking(boolean async) {
        assertTrue(ar.AddTrackableSet(SET, SET.length));
        ar.EnableTrackingMethod(CyrerixAR.TRACKER_METHOD_STANDARD);
        ar.setProcessFrameAsAsync(async);
        ar.setProcessingFrame(true);
        ar.SetTrackingEnabled(true);
        ar.startCamera(0, W, H);
    }

    private static void assertPose(Object trackable, String name, float x, float y) {
        Trackable t = (Trackable) trackable;
        assertEquals(name, t.getName());
        // z is -W for every marker, and only w of the orientation is checked.
        assertArrayEquals(new float[]{x, y, -W, 1}, new float[]{t.getPosition().x, t.getPosition().y, t.getPosition().z, t.getOrientation().w}, 1e-6f);
    }

    @Test
    public void deinitialiseDropsTheTrackerState() {
        assertTrue(ar.AddTrackableSet(SET, SET.length));
        assertEquals(2, ar.GetNumberOfTrackables());
        ar.Deinitialise();
        assertEquals(0, ar.GetNumberOfTrackables());
    }

    @Test
    public void cameraPreviewFillsTheTexture() throws Exception {
        // A device without the camera feature lists its cameras when one starts.
        ar.Deinitialise();
        ar = new CyrerixAR();
        Activity device = HostExample.startDevice();
        shadowOf(device.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
        assertTrue(ar.Initialise(device));
        ar.startCamera(0, W, H);
        assertEquals(1, ar.GetNumberOfCameras());
        assertArrayEquals(new int[]{W, H}, ar.getCameraResolution());
        assertNotEquals(0, ar.getTextureHandle());
        // false before any frame, true once after a capture, then false until the next capture.
        assertFalse(ar.render());
        capture(ar, frame());
        assertTrue(ar.render());
        assertFalse(ar.render());
        // The first capture only records its time; the second adds about 1100 ms over one frame,
        // past the 1000 ms threshold, so the rate is about 1 / 1.1, with 0.3 of slack for timing.
        Thread.sleep(1100);
        capture(ar, frame());
        assertEquals(1 / 1.1f, ar.getCameraDisplayFrameRate(), 0.3f);
    }

    @Test
    public void tracksMarkersInline() throws Exception {
        startTracking(false);
        capture(ar, frame(new int[]{1, 4, 4, 10, 20}, new int[]{50, 6, 3, 40, 5}));
        assertEquals(2, ar.GetNumberOfDetectedTrackables());
        // alpha at (10, 20), 4x4, centres at (12, 22), so x = -20 and y = 2; beta at (40, 5), 6x3,
        // centres at (43, 6.5).
        assertPose(ar.GetTrackable(0), "alpha", 12 - 32, 24 - 22);
        assertEquals(4, ((Trackable) ar.GetTrackable(0)).getWidth());
        assertPose(ar.GetTrackable(1), "beta", 43 - 32, 24 - 6.5f);
    }

    @Test
    public void tracksMarkersOnTheWorkerThread() throws Exception {
        startTracking(true);
        capture(ar, frame(new int[]{50, 6, 3, 0, 0}));
        long deadline = System.currentTimeMillis() + 5000;
        // Polls the worker thread for up to 5 s; the empty sentinel, not null, marks that nothing
        // is detected.
        while (ar.GetTrackable(0) == Trackable.s_Empty && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        // beta placed at the origin centres at (3, 1.5).
        assertPose(ar.GetTrackable(0), "beta", 3 - 32, 24 - 1.5f);
    }

    @Test
    public void markerlessPosesFollowTheGyro() throws Exception {
        ar.startCamera(0, W, H);
        ar.ArbiTrackStart(1, 2, 3, 0, 0, 0, 1);
        assertTrue(ar.ArbiTrackIsTracking());
        float a = (float) Math.sqrt(0.5);
        // The rotation vector (0, 0, sin 45°, cos 45°) is a quarter turn about Z; the expected
        // position (2, -1, 3) is (1, 2, 3) with (x, y) mapped to (y, -x).
        HostExample.turn(0, 0, a, a);
        ar.updateGyro();
        ar.updateArbi(1.5f);
        Vector3 arbi = (Vector3) field(ar, "m_ArbiPosition");
        Vector3 floor = (Vector3) field(ar, "m_FloorPosition");
        Quaternion q = (Quaternion) field(ar, "m_ArbiOrientation");
        Quaternion floorQ = (Quaternion) field(ar, "m_FloorOrientation");
        assertArrayEquals(new float[]{2, -1, 3, -1.5f, 0, 0}, new float[]{arbi.x, arbi.y, arbi.z, floor.x, floor.y, floor.z}, 1e-5f);
        // Z half-turn on the left, X half-turn on the right: the other order gives (-a, -a, 0, 0).
        assertArrayEquals(new float[]{-a, a, 0, 0, -a, a, 0, 0}, new float[]{q.x, q.y, q.z, q.w, floorQ.x, floorQ.y, floorQ.z, floorQ.w}, 1e-5f);
        ar.ArbiTrackStop();
        assertFalse(ar.ArbiTrackIsTracking());
        // arbi is the same object that was read earlier, so this check holds only if the position
        // is reset in place rather than replaced.
        ar.updateArbi(1.5f);
        assertEquals(0.0f, arbi.x, 0.0f);
    }

    @Test
    public void projectionFollowsTheLastFrame() {
        // All zeros before any frame. With near 1 and far 3, p[10] = -(3+1)/(3-1) = -2, p[11] = -1
        // and p[14] = -2*3*1/(3-1) = -3, as in the OpenGL column-major perspective; p[5] / p[0] is
        // W/H.
        assertArrayEquals(new float[16], ar.GetProjectionMatrix(1, 3), 0.0f);
        ar.ProcessFrame(frame(), W, H, 0, 0);
        float[] p = ar.GetProjectionMatrix(1, 3);
        assertArrayEquals(new float[]{2, 2.0f * W / H, -2, -1, -3}, new float[]{p[0], p[5], p[10], p[11], p[14]}, 1e-6f);
    }

    @Test
    public void trackerSettingsAreKept() {
        assertFalse(ar.GetMarkerRecoveryStatus() || ar.GetAutoCropMarkerStatus() || ar.GetExtensibleMarkersStatus());
        ar.SetMarkerRecoveryStatus(true);
        ar.SetAutoCropMarkers(true);
        ar.SetExtensibleMarkers(true);
        assertTrue(ar.GetMarkerRecoveryStatus() && ar.GetAutoCropMarkerStatus() && ar.GetExtensibleMarkersStatus());
        assertTrue(ar.GetPluginVersion() > 0);
        ar.SetApiKey("key".getBytes(StandardCharsets.UTF_8));
        assertTrue(ar.AddTrackableSet(SET, SET.length));
        // Here the mask is passed as a bit, 1 << TRACKER_METHOD_STANDARD, whereas
        // EnableTrackingMethod takes the method number.
        ar.ProcessFrame(frame(new int[]{1, 4, 4, 0, 0}), W, H, 0, 1 << CyrerixAR.TRACKER_METHOD_STANDARD);
        float[] pose = new float[7];
        ar.Get(pose, "alpha".getBytes(StandardCharsets.UTF_8));
        // Get writes the position and then the orientation x, y, z, w; alpha at the origin centres
        // at (2, 2).
        assertArrayEquals(new float[]{2 - 32, 24 - 2, -W, 0, 0, 0, 1}, pose, 0.0f);
    }

    @Test
    public void trackingMethodsAreBitsOfTheMask() {
        // Both are cleared first, so the test does not rest on the default mask; STANDARD is bit
        // value 1 and MARKERLESS is 2.
        ar.DisableTrackingMethod(CyrerixAR.TRACKER_METHOD_STANDARD);
        ar.DisableTrackingMethod(CyrerixAR.TRACKER_METHOD_MARKERLESS);
        assertEquals(0, ar.GetActiveTrackerMedthods());
        ar.EnableTrackingMethod(CyrerixAR.TRACKER_METHOD_STANDARD);
        ar.EnableTrackingMethod(CyrerixAR.TRACKER_METHOD_MARKERLESS);
        assertEquals(3, ar.GetActiveTrackerMedthods());
        ar.DisableTrackingMethod(CyrerixAR.TRACKER_METHOD_STANDARD);
        assertEquals(2, ar.GetActiveTrackerMedthods());
    }

    @Test
    public void trackablesFollowEachFrameUntilTrackingIsDisabled() throws Exception {
        startTracking(false);
        capture(ar, frame(new int[]{1, 4, 4, 10, 20}, new int[]{50, 6, 3, 40, 5}));
        // Results are rebuilt for each frame: beta moves to index 0 and index 1 becomes empty;
        // disabling tracking empties index 0 too.
        capture(ar, frame(new int[]{50, 6, 3, 40, 5}));
        assertPose(ar.GetTrackable(0), "beta", 43 - 32, 24 - 6.5f);
        assertSame(Trackable.s_Empty, ar.GetTrackable(1));
        ar.SetTrackingEnabled(false);
        assertSame(Trackable.s_Empty, ar.GetTrackable(0));
    }

    @Test
    public void workerStopsOnDetectionWithTheFrameLeft() {
        startTracking(true);
        // run is called on the test thread and no thread is started.
        ProcessTrackingFrame worker = new ProcessTrackingFrame();
        worker.setTrackingEnabled(true);
        worker.m_Width = W;
        worker.m_Height = H;
        byte[] frame = frame(new int[]{1, 4, 4, 0, 0});
        worker.m_Data = frame;
        worker.run();
        assertTrue(worker.getFinished());
        assertSame(frame, worker.m_Data);
        assertEquals("alpha", worker.getTrackable(0).getName());
    }

    @Test
    public void trackingFrameRateIsRefreshedPastOneSecond() {
        // The fields are set directly: 500 ms alone stays below the 1000 ms refresh; 533 ms more
        // makes 1033 ms with 29 + 1 = 30 frames, so the rate is 30 / 1.033 ≈ 29 and the count
        // resets.
        ar.m_Tracking_LastSystemTimeMS = System.currentTimeMillis() - 500;
        ar.UpdateTrackingFrameRate();
        assertEquals(0.0f, ar.getTrackerFrameRate(), 0.0f);
        ar.m_Tracking_LastSystemTimeMS = System.currentTimeMillis() - 533;
        ar.m_Tracking_NumberFrames = 29;
        ar.UpdateTrackingFrameRate();
        assertEquals(30 / 1.033f, ar.getTrackerFrameRate(), 0.5f);
        assertEquals(0, ar.m_Tracking_NumberFrames);
    }

    @Test
    public void badInputOpensNothingAndAddsNothing() {
        // Only camera 0 exists, so index 1 opens nothing.
        ar.startCamera(1, W, H);
        assertArrayEquals(new int[]{0, 0}, ar.getCameraResolution());
        assertEquals(0, ar.getTextureHandle());
        byte[] cut = marker("cut", 4, 4, 1);
        // A set missing its last byte is refused whole, as are empty input and a header with no
        // newline or pixels; no trackable is left behind.
        assertFalse(ar.AddTrackableSet(concat(SET, cut), SET.length + cut.length - 1));
        assertFalse(ar.AddTrackableSet(new byte[0], 0));
        assertFalse(ar.AddTrackableSet("alpha 4 4".getBytes(StandardCharsets.US_ASCII), 9));
        assertEquals(0, ar.GetNumberOfTrackables());
    }
}
