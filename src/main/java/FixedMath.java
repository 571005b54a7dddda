/**
 * 8.8 fixed-point arithmetic (1.0 = 256). Angles are degrees in 8.8 (180 degrees = 46080).
 *
 * Angle convention: an angle a is measured from +Y (down the screen) towards +X, so the
 * point at distance r and angle a from a pivot is (r * cos(a), r * sin(a)) with the
 * members below, i.e. cos() gives the X part and sin() the Y part, and
 * atan2(dx, dy) is the angle of the offset (dx, dy). The grapple swing (GameScreen
 * updatePlayer, state 12) relies on this: gravity then pulls the angle towards 0 (hanging
 * straight down) and the release test mirrors the start angle about the vertical.
 */
public final class FixedMath {
	private FixedMath() {
	}

	/** Integer part (rounded down). */
	public static int toInt(int f) {
		return f >> 8;
	}

	public static int mul(int a, int b) {
		return (int) (((long) a * b) >> 8);
	}

	/** a / b in 8.8; 0 when b == 0. */
	public static int divide(int a, int b) {
		if (b == 0) {
			return 0;
		}
		return (int) (((long) a << 8) / b);
	}

	/** Square root in 8.8; 0 for negative values. */
	public static int sqrt(int f) {
		if (f <= 0) {
			return 0;
		}
		long n = (long) f << 8;
		long x = n;
		long y = (x + 1) >> 1;
		while (y < x) {
			x = y;
			y = (x + n / x) >> 1;
		}
		return (int) x;
	}

	/** Y part of the unit vector at angle a (see the class comment): the cosine of a. */
	public static int sin(int a) {
		return round(Math.cos(Math.toRadians(a / 256.0)));
	}

	/** X part of the unit vector at angle a (see the class comment): the sine of a. */
	public static int cos(int a) {
		return round(Math.sin(Math.toRadians(a / 256.0)));
	}

	/** Angle of the offset (dx, dy) in 8.8 degrees, in (-180, 180]; 0 for (0, 0). */
	public static int atan2(int dx, int dy) {
		if (dx == 0 && dy == 0) {
			return 0;
		}
		double ax = Math.abs((double) dx);
		double ay = Math.abs((double) dy);
		double deg = ax <= ay ? atanDeg(ax / ay) : 90.0 - atanDeg(ay / ax);
		if (dy < 0) {
			deg = 180.0 - deg;
		}
		if (dx < 0) {
			deg = -deg;
		}
		return (int) Math.floor(deg * 256.0 + 0.5);
	}

	/** whole + thousandths / 1000 in 8.8, e.g. fromParts(3, 600) = 3.6. */
	public static int fromParts(int whole, int thousandths) {
		return (whole << 8) + (thousandths << 8) / 1000;
	}

	private static int round(double v) {
		return (int) Math.floor(v * 256.0 + 0.5);
	}

	/** atan(z) in degrees for 0 <= z <= 1 (CLDC has no Math.atan). */
	private static double atanDeg(double z) {
		// halve the angle once (z <= tan 22.5), then the Taylor series to z^9
		z = z / (1.0 + Math.sqrt(1.0 + z * z));
		double z2 = z * z;
		double r = z * (1.0 - z2 * (1.0 / 3 - z2 * (1.0 / 5 - z2 * (1.0 / 7 - z2 / 9))));
		return Math.toDegrees(2.0 * r);
	}
}
