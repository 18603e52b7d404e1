/*
 * Mutable quaternion with public parts, starting at the identity (0, 0, 0, 1); validate rejects
 * NaN or infinite parts and the all-zero value, which stands for no rotation.
 */
package eu.cyrerix.androidar;

public class Quaternion {
    public float x;
    public float y;
    public float z;
    public float w;

    public Quaternion() {
        identity();
    }

    public void set(float x, float y, float z, float w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
    }

    public void identity() {
        set(0.0f, 0.0f, 0.0f, 1.0f);
    }

    /**
     * True when all four parts are finite and not all zero.
     */
    public boolean validate() {
        // Float.isFinite is false for NaN and for both infinities.
        return Float.isFinite(this.x) && Float.isFinite(this.y) && Float.isFinite(this.z) && Float.isFinite(this.w)
                && (this.x != 0.0f || this.y != 0.0f || this.z != 0.0f || this.w != 0.0f);
    }
}
