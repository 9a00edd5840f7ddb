/*
 * Mutable float 3D point; upperDistanceTo returns the sum of absolute coordinate differences.
 */
package com.torrarix.kahalagame;

final class Point3D {

	float x, y, z;

	Point3D() {
		x = 0;
		y = 0;
		z = 0;
	}

	Point3D(float a, float b, float c) {
		x = a;
		y = b;
		z = c;
	}

	float upperDistanceTo(Point3D p) {
		return Math.abs(x - p.x) + Math.abs(y - p.y) + Math.abs(z - p.z);
	}
}
