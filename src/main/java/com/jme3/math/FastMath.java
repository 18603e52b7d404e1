/*
 * Float helpers over java.lang.Math: a shared Random seeded from the clock, a float square root,
 * and sine and cosine of one fixed angle.
 */
package com.jme3.math;

import java.util.Random;

public final class FastMath {
    public static final Random rand = new Random(System.currentTimeMillis());

    public static float cos() {
        return (float) Math.cos(1.5707963705062866d);
    }

    public static float sin() {
        return (float) Math.sin(1.5707963705062866d);
    }

    public static float sqrt(float fValue) {
        return (float) Math.sqrt(fValue);
    }
}
