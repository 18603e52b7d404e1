/*
 * Worker loop that takes camera frames handed in through m_Data, runs them through the shared
 * CyrerixAR tracker and mirrors the detected trackables into a synchronized list for readers. A
 * producer sets m_Width, m_Height and m_Data. When tracking is enabled and the size is positive,
 * run updates the frame rate and gyro, processes the frame with the active method mask and
 * refreshes the list. The loop ends on setRunning(false) or when a frame yields at least one
 * trackable, then sets m_Finished; setupForRun readies it for another run.
 */
package eu.cyrerix.androidar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class ProcessTrackingFrame implements Runnable {
    public byte[] m_Data;
    private byte[] m_DataForTracker;
    /**
     * Volatile so that a thread polling getFinished sees the worker's final write.
     */
    private volatile boolean m_Finished;
    public int m_Height;
    private volatile boolean m_Running;
    private volatile boolean m_TrackingEnabled;
    private List<Trackable> m_Trackables = Collections.synchronizedList(new ArrayList<Trackable>());
    public int m_Width;

    public ProcessTrackingFrame() {
        this.m_Finished = false;
        this.m_Running = true;
    }

    public void setupForRun() {
        this.m_Finished = false;
        this.m_Running = true;
    }

    /**
     * Disabling also empties the list, so getTrackable returns Trackable.s_Empty until tracking
     * resumes and finds trackables.
     */
    public void setTrackingEnabled(boolean value) {
        this.m_TrackingEnabled = value;
        if (!this.m_TrackingEnabled) {
            synchronized (this.m_Trackables) {
                this.m_Trackables.clear();
            }
        }
    }

    public boolean getTrackingEnabled() {
        return this.m_TrackingEnabled;
    }

    /**
     * Returns the shared Trackable.s_Empty for any index at or past the list size.
     */
    public Trackable getTrackable(int index) {
        synchronized (this.m_Trackables) {
            if (index < this.m_Trackables.size()) {
                return this.m_Trackables.get(index);
            }
            return Trackable.s_Empty;
        }
    }

    public void setRunning(boolean value) {
        this.m_Running = value;
    }

    public boolean getFinished() {
        return this.m_Finished;
    }

    public void run() {
        while (this.m_Running) {
            int iNumTrackables = 0;
            if (this.m_Data != null) {
                // The frame is taken and m_Data cleared under the lock the producer stores under,
                // so each handed-in frame is tracked once and none is lost in between.
                synchronized (this) {
                    this.m_DataForTracker = this.m_Data;
                    this.m_Data = null;
                }
                if (this.m_TrackingEnabled && this.m_DataForTracker != null && this.m_Width > 0 && this.m_Height > 0) {
                    CyrerixAR.getInstance().UpdateTrackingFrameRate();
                    CyrerixAR.getInstance().updateGyro();
                    CyrerixAR.getInstance().ProcessFrame(this.m_DataForTracker, this.m_Width, this.m_Height, 0,
                            CyrerixAR.getInstance().GetActiveTrackerMedthods());
                    iNumTrackables = UpdateTrackables();
                }
            }
            // On a hit the processed frame is put back into m_Data and the loop ends; otherwise
            // the thread yields and polls again.
            if (iNumTrackables > 0) {
                this.m_Data = this.m_DataForTracker;
                this.m_DataForTracker = null;
                this.m_Running = false;
            } else {
                Thread.yield();
            }
        }
        this.m_Finished = true;
    }

    /**
     * Replaces each entry with the native library's fresh object for that index, cast to
     * Trackable; if the new orientation fails validate, the previous entry's orientation values
     * are copied into it. Surplus entries are then removed from the end, so the returned size
     * equals the detected count. Example: 3 stored and 1 detected means index 0 is replaced, then
     * index 1 is removed twice.
     */
    public int UpdateTrackables() {
        synchronized (this.m_Trackables) {
            int iNumTracked = CyrerixAR.getInstance().GetNumberOfDetectedTrackables();
            for (int i = 0; i < iNumTracked; i++) {
                Trackable trackable = (Trackable) CyrerixAR.getInstance().GetTrackableFromLibrary(i);
                if (i < this.m_Trackables.size()) {
                    Quaternion prevOrientation = this.m_Trackables.get(i).getOrientation();
                    this.m_Trackables.set(i, trackable);
                    if (!trackable.getOrientation().validate()) {
                        this.m_Trackables.get(i).setOrientation(prevOrientation);
                    }
                } else {
                    this.m_Trackables.add(trackable);
                }
            }
            int iNumToRemove = this.m_Trackables.size() - iNumTracked;
            while (iNumToRemove > 0) {
                this.m_Trackables.remove(iNumTracked);
                iNumToRemove--;
            }
            return this.m_Trackables.size();
        }
    }
}
