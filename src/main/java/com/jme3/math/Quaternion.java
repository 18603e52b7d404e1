/*
 * Mutable rotation quaternion that stays at the identity (0, 0, 0, 1) until it is set. It can be
 * set from a rotation matrix or an axis and combined with another quaternion in place by Hamilton
 * product. Every method overwrites this object and returns it, so calls can be chained.
 */
package com.jme3.math;

public final class Quaternion {
    protected float x;
    protected float y;
    protected float z;
    protected float w = 1.0f;

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getZ() {
        return z;
    }

    public float getW() {
        return w;
    }

    /**
     * Sets this to the rotation of the given rotation matrix, by the trace method.
     */
    public Quaternion fromRotationMatrix(Matrix3f m) {
        float trace = m.m00 + m.m11 + m.m22;
        // Picks the branch whose square-root argument is largest, so s stays away from zero before
        // the divisions; e.g. the identity has trace 3, giving s = 2, w = 1 and x = y = z = 0.
        if (trace >= 0) {
            float s = FastMath.sqrt(trace + 1);
            w = 0.5f * s;
            s = 0.5f / s;
            x = (m.m21 - m.m12) * s;
            y = (m.m02 - m.m20) * s;
            z = (m.m10 - m.m01) * s;
        } else if (m.m00 > m.m11 && m.m00 > m.m22) {
            float s = FastMath.sqrt(1 + m.m00 - m.m11 - m.m22);
            x = 0.5f * s;
            s = 0.5f / s;
            y = (m.m10 + m.m01) * s;
            z = (m.m02 + m.m20) * s;
            w = (m.m21 - m.m12) * s;
        } else if (m.m11 > m.m22) {
            float s = FastMath.sqrt(1 + m.m11 - m.m00 - m.m22);
            y = 0.5f * s;
            s = 0.5f / s;
            x = (m.m10 + m.m01) * s;
            z = (m.m21 + m.m12) * s;
            w = (m.m02 - m.m20) * s;
        } else {
            float s = FastMath.sqrt(1 + m.m22 - m.m00 - m.m11);
            z = 0.5f * s;
            s = 0.5f / s;
            x = (m.m02 + m.m20) * s;
            y = (m.m21 + m.m12) * s;
            w = (m.m10 - m.m01) * s;
        }
        return this;
    }

    /**
     * Sets this to the rotation by pi about the given axis, which need not be normalised.
     */
    public Quaternion fromAngleAxis(Vector3f axis) {
        // The axis is divided by its length, so the vector part has length FastMath.sin() whatever
        // the axis length.
        float sin = FastMath.sin() / FastMath.sqrt(axis.x * axis.x + axis.y * axis.y + axis.z * axis.z);
        x = axis.x * sin;
        y = axis.y * sin;
        z = axis.z * sin;
        w = FastMath.cos();
        return this;
    }

    /**
     * this = this * q; returns this.
     */
    public Quaternion multLocal(Quaternion q) {
        // New x, y and z go into temporaries, and w is written before x, y and z, so every product
        // uses the old values; this also makes q == this give the square.
        float nx = w * q.x + x * q.w + y * q.z - z * q.y;
        float ny = w * q.y - x * q.z + y * q.w + z * q.x;
        float nz = w * q.z + x * q.y - y * q.x + z * q.w;
        w = w * q.w - x * q.x - y * q.y - z * q.z;
        x = nx;
        y = ny;
        z = nz;
        return this;
    }
}
