/*
 * Holds a 4x4 float matrix in sixteen public fields named mRC for row R and column C, filled from
 * a flat row-major array.
 */
package com.jme3.math;

public final class Matrix4f {
    public float m00, m01, m02, m03;
    public float m10, m11, m12, m13;
    public float m20, m21, m22, m23;
    public float m30, m31, m32, m33;

    /**
     * Takes the sixteen entries row by row: m00 = matrix[0], m01 = matrix[1], ..., m10 = matrix[4].
     */
    public Matrix4f(float[] matrix) {
        // The array needs at least sixteen entries, or indexing throws
        // ArrayIndexOutOfBoundsException; any later entries are ignored.
        m00 = matrix[0];
        m01 = matrix[1];
        m02 = matrix[2];
        m03 = matrix[3];
        m10 = matrix[4];
        m11 = matrix[5];
        m12 = matrix[6];
        m13 = matrix[7];
        m20 = matrix[8];
        m21 = matrix[9];
        m22 = matrix[10];
        m23 = matrix[11];
        m30 = matrix[12];
        m31 = matrix[13];
        m32 = matrix[14];
        m33 = matrix[15];
    }
}
