/*
 * Holds a 3x3 float matrix in nine fields named mRC for row R and column C; the constructor sets
 * them once and Quaternion.fromRotationMatrix reads them directly.
 */
package com.jme3.math;

public final class Matrix3f {
    protected float m00, m01, m02;
    protected float m10, m11, m12;
    protected float m20, m21, m22;

    /**
     * Takes the nine entries row by row.
     */
    public Matrix3f(float m00, float m01, float m02, float m10, float m11, float m12, float m20, float m21, float m22) {
        this.m00 = m00;
        this.m01 = m01;
        this.m02 = m02;
        this.m10 = m10;
        this.m11 = m11;
        this.m12 = m12;
        this.m20 = m20;
        this.m21 = m21;
        this.m22 = m22;
    }
}
