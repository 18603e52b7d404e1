/*
 * Three-float vector with public fields, read directly by Quaternion.fromAngleAxis.
 */
package com.jme3.math;

public final class Vector3f {
    public float x;
    public float y;
    public float z;

    public Vector3f(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
