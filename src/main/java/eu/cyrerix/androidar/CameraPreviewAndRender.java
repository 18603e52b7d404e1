/*
 * Links an Android camera to a GL external texture and to tracking. SetCamera sets an NV21
 * preview, creates the texture once and registers this object as the preview callback.
 * onPreviewFrame stores the newest frame, flags a new image and refreshes a frame rate about once
 * a second. Update, called from the host's update step, takes each stored frame once and tracks it
 * inline or on a ProcessTrackingFrame thread, and render latches the image into the texture.
 * initialise must run before Update.
 */
package eu.cyrerix.androidar;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.io.IOException;

/**
 * Streams the camera preview into an external OpenGL texture and hands its frames to tracking,
 * either inline or on the ProcessTrackingFrame worker's own thread.
 */
class CameraPreviewAndRender implements Camera.PreviewCallback {
    private Camera m_Camera;
    private float m_Display_FrameRate;
    private long m_Display_LastSystemTimeMS;
    private long m_Display_NumberFrames;
    private float m_Display_ElapsedMS;
    /**
     * Set by onPreviewFrame, then taken and cleared by Update; null means there is no new frame to
     * track.
     */
    private volatile byte[] m_Frame;
    private int m_Height;
    /**
     * Set for each frame and cleared by render, so the texture updates at most once per delivered
     * frame.
     */
    private volatile boolean m_NewImage;
    private ProcessTrackingFrame m_ProcessTrackingFrame;
    private SurfaceTexture m_SurfaceTexture;
    private int m_TextureHandle;
    private Thread m_TrackingThread;
    private int m_Width;

    public void initialise(Context context) {
        this.m_ProcessTrackingFrame = new ProcessTrackingFrame();
    }

    public void deinitialise() {
        StopCamera();
        if (this.m_SurfaceTexture != null) {
            this.m_SurfaceTexture.release();
            this.m_SurfaceTexture = null;
        }
        // GL never names a texture 0, so 0 marks that no texture exists.
        if (this.m_TextureHandle != 0) {
            GLES20.glDeleteTextures(1, new int[]{this.m_TextureHandle}, 0);
            this.m_TextureHandle = 0;
        }
    }

    /**
     * Called after every open attempt; with a null camera nothing is previewed.
     */
    public void SetCamera(Camera camera, int width, int height) {
        this.m_Camera = camera;
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(width, height);
        // An NV21 frame is a width*height Y plane plus half as many chroma bytes, e.g. 64x48 gives
        // 4608 bytes.
        parameters.setPreviewFormat(ImageFormat.NV21);
        camera.setParameters(parameters);
        Camera.Size previewSize = camera.getParameters().getPreviewSize();
        this.m_Width = previewSize.width;
        this.m_Height = previewSize.height;
        // Made on the first call only, then reused by later cameras until deinitialise.
        if (this.m_TextureHandle == 0) {
            int[] textures = new int[1];
            GLES20.glGenTextures(1, textures, 0);
            this.m_TextureHandle = textures[0];
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, this.m_TextureHandle);
            this.m_SurfaceTexture = new SurfaceTexture(this.m_TextureHandle);
        }
        try {
            camera.setPreviewTexture(this.m_SurfaceTexture);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        camera.setPreviewCallback(this);
        camera.startPreview();
    }

    /**
     * Stops the preview and the tracking worker; a second call finds nothing left to stop.
     */
    public void StopCamera() {
        if (this.m_Camera != null) {
            this.m_Camera.setPreviewCallback(null);
            this.m_Camera.stopPreview();
            this.m_Camera = null;
        }
        if (this.m_TrackingThread != null) {
            // Waits for the worker's run to end; on interrupt the flag is restored and the thread
            // is dropped without joining.
            this.m_ProcessTrackingFrame.setRunning(false);
            try {
                this.m_TrackingThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            this.m_TrackingThread = null;
        }
    }

    @Override
    public synchronized void onPreviewFrame(byte[] data, Camera camera) {
        this.m_Frame = data;
        this.m_NewImage = true;
        long currentSystemTimeMS = System.currentTimeMillis();
        if (this.m_Display_LastSystemTimeMS != 0) {
            this.m_Display_ElapsedMS += currentSystemTimeMS - this.m_Display_LastSystemTimeMS;
            this.m_Display_NumberFrames++;
        }
        this.m_Display_LastSystemTimeMS = currentSystemTimeMS;
        if (this.m_Display_ElapsedMS > 1000.0f) {
            this.m_Display_FrameRate = this.m_Display_NumberFrames / (this.m_Display_ElapsedMS * 0.001f);
            this.m_Display_NumberFrames = 0;
            this.m_Display_ElapsedMS = 0.0f;
        }
    }

    public int getWidth() {
        return this.m_Width;
    }

    public int getHeight() {
        return this.m_Height;
    }

    public int getTextureHandle() {
        return this.m_TextureHandle;
    }

    public float getCameraDisplayFrameRate() {
        return this.m_Display_FrameRate;
    }

    /**
     * Hands the newest camera frame, once, to tracking while the host has frame processing on.
     */
    public void Update(CyrerixAR ar) {
        // The unlocked read returns early; the locked re-read and clear hands each frame on once,
        // even when a new one arrives between the two reads.
        byte[] frame = this.m_Frame;
        if (!ar.m_ProcessingFrame || frame == null) {
            return;
        }
        synchronized (this) {
            frame = this.m_Frame;
            this.m_Frame = null;
        }
        ProcessTrackingFrame worker = this.m_ProcessTrackingFrame;
        if (ar.m_DoProcessFrameAsAsync) {
            worker.m_Width = this.m_Width;
            worker.m_Height = this.m_Height;
            synchronized (worker) {
                worker.m_Data = frame;
            }
            // A new thread starts only when none exists or the last run has finished; otherwise
            // the frame just waits in m_Data.
            if (this.m_TrackingThread == null || worker.getFinished()) {
                worker.setupForRun();
                this.m_TrackingThread = new Thread(worker);
                this.m_TrackingThread.start();
            }
        } else if (worker.getTrackingEnabled()) {
            ar.UpdateTrackingFrameRate();
            ar.updateGyro();
            ar.ProcessFrame(frame, this.m_Width, this.m_Height, 0, ar.GetActiveTrackerMedthods());
            worker.UpdateTrackables();
        }
    }

    /**
     * updateTexImage needs the texture's GL context to be current; false means no frame has
     * arrived since the last call.
     */
    public boolean render() {
        if (!this.m_NewImage) {
            return false;
        }
        this.m_NewImage = false;
        this.m_SurfaceTexture.updateTexImage();
        return true;
    }

    public Trackable getTrackable(int index) {
        return this.m_ProcessTrackingFrame.getTrackable(index);
    }

    public void setTrackingEnabled(boolean value) {
        this.m_ProcessTrackingFrame.setTrackingEnabled(value);
    }
}
