/*
 * Mutable 2D float vector whose add methods change it in place, while the other methods read it
 * and return a float.
 */
package com.torrarix.utils;

public final class PointVector {

    public float x;
    public float y;

    public PointVector() {
        this.x = 0;
        this.y = 0;
    }

    public PointVector(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public PointVector(PointVector vector) {
        this.x = vector.x;
        this.y = vector.y;
    }

    public void add(PointVector vector) {
        this.x += vector.x;
        this.y += vector.y;
    }

    /**
     * Adds vector scaled by multiply, e.g. (1,2) plus (3,4) at 0.5 gives (2.5,4).
     */
    public void add(PointVector vector, float multiply) {
        this.x += vector.x * multiply;
        this.y += vector.y * multiply;
    }

    public float radius() {
        return (float) Math.sqrt(x * x + y * y);
    }

    public float distanceTo(final PointVector vector) {
        return (float) Math.sqrt((vector.x - x) * (vector.x - x) + (vector.y - y) * (vector.y - y));
    }

    /**
     * Polar angle of (x, y) in radians from Math.atan2, between -pi and pi.
     */
    public float argument() {
        return (float) Math.atan2(y, x);
    }

    /**
     * Angle of the direction from vector to this point: this (0,1) and vector (0,0) give atan2(1,
     * 0) = pi/2.
     */
    public float angleTo(final PointVector vector) {
        return (float) Math.atan2(y - vector.y, x - vector.x);
    }
}
