/*
 * Mutable three-float vector with public fields; a new one starts at (0, 0, 0), and zero resets
 * it.
 */
package eu.cyrerix.androidar;

public class Vector3 {
    public float x;
    public float y;
    public float z;

    public void set(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void zero() {
        set(0.0f, 0.0f, 0.0f);
    }
}
