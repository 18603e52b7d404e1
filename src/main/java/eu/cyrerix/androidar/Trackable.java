/*
 * Value holder for one tracked target: name, width, height, detected flag, position and
 * orientation. s_Empty is a single shared default, built in the static block with zero position
 * and identity orientation, and handed out when no trackable exists at an index. It is mutable, so
 * changes made to it reach every caller that receives it.
 */
package eu.cyrerix.androidar;

public class Trackable {
    private boolean m_Detected;
    private int m_Height;
    private String m_Name;
    private Quaternion m_Orientation;
    private Vector3 m_Position;
    public static Trackable s_Empty;
    private int m_Width;

    /**
     * Calls zero and identity explicitly so the default position and orientation are fixed here.
     */
    public Trackable() {
        this.m_Position = new Vector3();
        this.m_Orientation = new Quaternion();
        this.m_Name = "";
        this.m_Width = 0;
        this.m_Height = 0;
        this.m_Detected = false;
        this.m_Position.zero();
        this.m_Orientation.identity();
    }

    static {
        s_Empty = new Trackable();
    }

    /**
     * The passed position and orientation objects are stored as they are, replacing the ones just
     * created, so later setPosition or setOrientation calls also change the caller's objects. Only
     * the name is copied.
     */
    public Trackable(String name, int width, int height, boolean detected, Vector3 position, Quaternion orientation) {
        this.m_Position = new Vector3();
        this.m_Orientation = new Quaternion();
        this.m_Name = new String(name);
        this.m_Width = width;
        this.m_Height = height;
        this.m_Detected = detected;
        this.m_Position = position;
        this.m_Orientation = orientation;
    }

    public void setName(String name) {
        this.m_Name = new String(name);
    }

    public void setWidth(int width) {
        this.m_Width = width;
    }

    public void setHeight(int height) {
        this.m_Height = height;
    }

    public void setWidthHeight(int width, int height) {
        this.m_Width = width;
        this.m_Height = height;
    }

    public void setDetected(boolean detected) {
        this.m_Detected = detected;
    }

    public void setPosition(float x, float y, float z) {
        this.m_Position.set(x, y, z);
    }

    public void setPosition(Vector3 position) {
        this.m_Position.set(position.x, position.y, position.z);
    }

    public void setOrientation(float x, float y, float z, float w) {
        this.m_Orientation.set(x, y, z, w);
    }

    /**
     * Copies the components rather than keeping the reference, so later changes to the source
     * quaternion do not reach this trackable.
     */
    public void setOrientation(Quaternion orientation) {
        this.m_Orientation.set(orientation.x, orientation.y, orientation.z, orientation.w);
    }

    public String getName() {
        return this.m_Name;
    }

    public int getWidth() {
        return this.m_Width;
    }

    public int getHeight() {
        return this.m_Height;
    }

    public boolean getDetected() {
        return this.m_Detected;
    }

    /**
     * Returns the internal object, so changes made through it alter this trackable.
     */
    public Vector3 getPosition() {
        return this.m_Position;
    }

    public Quaternion getOrientation() {
        return this.m_Orientation;
    }
}
