package com.torrarix.utils;

/**
 * A mutable 2D vector; the add methods change this instance in place.
 */
public final class PointVector_Unused {

    public float x;
    public float y;

    public PointVector_Unused() {
        this.x = 0;
        this.y = 0;
    }

    public PointVector_Unused(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public PointVector_Unused(PointVector_Unused vector) {
        this.x = vector.x;
        this.y = vector.y;
    }

    public void add(PointVector_Unused vector) {
        this.x += vector.x;
        this.y += vector.y;
    }

    /**
     * Adds vector scaled by moultiply, e.g. (1,2) plus (3,4) at 0.5 gives (2.5,4).
     */
    public void add(PointVector_Unused vector, float moultiply) {
        this.x += vector.x * moultiply;
        this.y += vector.y * moultiply;
    }

    public float radius() {
        return (float) Math.sqrt(x * x + y * y);
    }

    public float distanceTo(final PointVector_Unused vector) {
        return (float) Math.sqrt((vector.x - x) * (vector.x - x) + (vector.y - y) * (vector.y - y));
    }

    public float argument() {
        return (float) Math.atan2(y, x);
    }

    public float angleTo(final PointVector_Unused vector) {
        // Direction from vector to this point, in radians in (-π, π].
        return (float) Math.atan2(y - vector.y, x - vector.x);
    }
}
