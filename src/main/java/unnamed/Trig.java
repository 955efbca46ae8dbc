/*
 * Integer-only math in fixed point, where 1024 stands for 1.0. It covers table-driven sine and
 * cosine in whole degrees, an integer square root, a quadratic solver, 2D vector helpers on int[2]
 * arrays, segment intersection and a point-in-polygon winding count. Products of two fixed point
 * values are shifted right by 10 to stay in scale, and several routines first shift inputs right
 * by 5 so that squares fit in an int. The vector helpers write into an out array supplied by the
 * caller, and intersect works through shared static scratch arrays.
 */
package unnamed;

public final class Trig {

    /**
     * Has 90 entries, for angles 0 to 89, read back through toUnsigned; sin supplies the value for
     * 90 degrees itself.
     */
    public static final byte sinTable[] = {
        0, 4, 8, 13, 17, 22, 26, 31, 35, 40,
        44, 48, 53, 57, 61, 66, 70, 74, 79, 83,
        87, 91, 95, 100, 104, 108, 112, 116, 120, 124,
        -128, -125, -121, -117, -113, -110, -106, -102, -99, -95,
        -92, -89, -85, -82, -79, -75, -72, -69, -66, -63,
        -60, -58, -55, -52, -49, -47, -44, -42, -39, -37,
        -35, -33, -30, -28, -26, -24, -23, -21, -19, -18,
        -16, -14, -13, -12, -10, -9, -8, -7, -6, -5,
        -4, -4, -3, -2, -2, -1, -1, -1, -1, -1
    };
    /**
     * Indexed by values 0 to 255 through toUnsigned; sqrt shifts larger inputs down into this
     * range and scales the result back up.
     */
    public static final byte sqrtTable[] = {0, 16, 22, 27, 32, 35, 39, 42, 45, 48,
        50, 53, 55, 57, 59, 61, 64, 65, 67, 69,
        71, 73, 75, 76, 78, 80, 81, 83, 84, 86,
        87, 89, 90, 91, 93, 94, 96, 97, 98, 99,
        101, 102, 103, 104, 106, 107, 108, 109, 110, 112,
        113, 114, 115, 116, 117, 118, 119, 120, 121, 122,
        123, 124, 125, 126, -128, -128, -127, -126, -125, -124,
        -123, -122, -121, -120, -119, -118, -117, -116, -115, -114,
        -113, -112, -112, -111, -110, -109, -108, -107, -106, -106,
        -105, -104, -103, -102, -101, -101, -100, -99, -98, -97,
        -96, -96, -95, -94, -93, -93, -92, -91, -90, -89,
        -89, -88, -87, -86, -86, -85, -84, -83, -83, -82,
        -81, -80, -80, -79, -78, -78, -77, -76, -75, -75,
        -74, -73, -73, -72, -71, -71, -70, -69, -69, -68,
        -67, -67, -66, -65, -64, -64, -63, -63, -62, -61,
        -61, -60, -59, -59, -58, -57, -57, -56, -55, -55,
        -54, -53, -53, -52, -52, -51, -50, -50, -49, -48,
        -48, -47, -47, -46, -45, -45, -44, -44, -43, -42,
        -42, -41, -41, -40, -39, -39, -38, -38, -37, -37,
        -36, -35, -35, -34, -34, -33, -32, -32, -31, -31,
        -30, -30, -29, -29, -28, -27, -27, -26, -26, -25,
        -25, -24, -24, -23, -22, -22, -21, -21, -20, -20,
        -19, -19, -18, -18, -17, -16, -16, -15, -15, -14,
        -14, -13, -13, -12, -12, -11, -11, -10, -10, -9,
        -9, -8, -8, -7, -7, -6, -6, -5, -5, -4,
        -4, -3, -3, -2, -2, -1
    };

    // Sine of an angle in degrees, as fixed point with 1024 = 1.0.
    public static final int sin(int degrees) {
        // The angle is folded into 0 to 90 by symmetry, with one sign flag per reflection. For
        // -270 it becomes 270 with negateInput set, then 90 with negateFold set. 90 gives 256, the
        // two negations cancel, and the shift returns 1024, which is 1.0.
        boolean negateFold = false;
        boolean negateInput = false;
        int angle = degrees;
        if (angle < 0) {
            angle = -angle;
            negateInput = true;
        }
        if (angle >= 360)
            angle %= 360;
        if (angle > 180) {
            angle = 360 - angle;
            negateFold = true;
        }
        // Angles from 91 to 180 mirror onto 89 down to 0.
        if (angle > 90 && angle <= 180)
            angle = 180 - angle;
        int value;
        if (angle < 90)
            value = toUnsigned(sinTable[angle]);
        else
            value = 256;
        if (negateFold)
            value *= -1;
        if (negateInput)
            value *= -1;
        // Scales the 256-based range up to 1024-based fixed point.
        value <<= 2;
        return value;
    }

    public static final int toUnsigned(byte value)
    {
        // Maps -128..-1 to 128..255 and leaves 0..127 unchanged, so -128 gives 128.
        return (value + 256) % 256;
    }

    public static final int cos(int degrees) {
        // Shifting by 90 degrees turns sine into cosine, so cos(0) is sin(90), which is 1024.
        return sin(degrees + 90);
    }

    // Integer square root: table estimate, refined by Newton steps for large inputs.
    public static final int sqrt(int value) {
        // Inputs below 256 come straight from the table, divided by 16. Up to 65535, a shifted
        // table lookup plus one is the estimate. Above that, the table value is scaled up and
        // refined by one Newton step up to 16777215, and by two steps beyond.
        int root = 0;
        boolean oneNewtonStep = false;
        boolean estimateOnly = false;
        if (value < 65536) {
            if (value < 256)
                return toUnsigned(sqrtTable[value]) >> 4;
            if (value >= 4096) {
                if (value >= 16384)
                    root = toUnsigned(sqrtTable[value >> 8]) + 1;
                else
                    root = (toUnsigned(sqrtTable[value >> 6]) >> 1) + 1;
            } else if (value >= 1024)
                root = (toUnsigned(sqrtTable[value >> 4]) >> 2) + 1;
            else
                root = (toUnsigned(sqrtTable[value >> 2]) >> 3) + 1;
            estimateOnly = true;
        } else if (value >= 16777216) {
            if (value >= 268435456) {
                if (value >= 1073741824)
                    root = toUnsigned(sqrtTable[value >> 24]) << 8;
                else
                    root = toUnsigned(sqrtTable[value >> 22]) << 7;
            } else if (value >= 67108864)
                root = toUnsigned(sqrtTable[value >> 20]) << 6;
            else
                root = toUnsigned(sqrtTable[value >> 18]) << 5;
        } else {
            if (value >= 1048576) {
                if (value >= 4194304)
                    root = toUnsigned(sqrtTable[value >> 16]) << 4;
                else
                    root = toUnsigned(sqrtTable[value >> 14]) << 3;
            } else if (value >= 262144)
                root = toUnsigned(sqrtTable[value >> 12]) << 2;
            else
                root = toUnsigned(sqrtTable[value >> 10]) << 1;
            oneNewtonStep = true;
        }
        if (!estimateOnly) {
            if (oneNewtonStep) {
                // Parsed as (root + 1 + value / root) >> 1, the Newton mean of root and value /
                // root, rounded up.
                root = root + 1 + value / root >> 1;
            } else {
                int first = root + 1 + value / root >> 1;
                root = first + 1 + value / first >> 1;
            }
        }
        // Corrects a one-too-high estimate so that root*root <= value; negative input is not
        // handled.
        if (root * root > value)
            root--;
        return root;
    }

    public static final boolean solveQuadratic(int roots[], int a, int b, int c) {
        boolean solved = false;
        int linear;
        if (a == 0) {
            if ((linear = b >> 5) == 0)
                return false;
            // With a zero a the equation is linear, and both slots get -c/b in fixed point; a b
            // below 32 counts as zero and returns false.
            roots[0] = roots[1] = -(c << 5) / linear;
            return true;
        }
        int discriminant;
        // Coefficients are divided by 32 before multiplying so the products fit an int. The
        // discriminant is therefore (b*b - 4ac) / 1024, and its root shifted left by 5 is back in
        // the scale of b.
        if ((discriminant = (b >> 5) * (b >> 5) - ((a >> 5) * (c >> 5) << 2)) >= 0) {
            solved = true;
            int root = sqrt(discriminant) << 5;
            // For x*x - 1 (a 1024, b 0, c -1024), the discriminant is 4096, whose root 64 shifted
            // by 5 is 2048, so the roots are 1024 and -1024, plus and minus 1.0. A negative
            // discriminant returns false and leaves roots untouched.
            roots[0] = (-b + root << 10) / (a << 1);
            roots[1] = (-b - root << 10) / (a << 1);
        }
        return solved;
    }

    public static final void setZero(int vector[]) {
        vector[1] = 0;
        vector[0] = 0;
    }

    public static final void set(int vector[], int x, int y) {
        vector[0] = x;
        vector[1] = y;
    }

    public static final void copy(int out[], int vector[]) {
        out[0] = vector[0];
        out[1] = vector[1];
    }

    public static final void add(int out[], int a[], int b[]) {
        out[0] = a[0] + b[0];
        out[1] = a[1] + b[1];
    }

    public static final void subtract(int out[], int a[], int b[]) {
        out[0] = a[0] - b[0];
        out[1] = a[1] - b[1];
    }

    public static final void scale(int out[], int vector[], int factor) {
        // factor is fixed point, so 512 halves the vector and 2048 doubles it.
        out[0] = (vector[0] * factor) >> 10;
        out[1] = (vector[1] * factor) >> 10;
    }

    public static final void divide(int out[], int vector[], int divisor) {
        // Shifting left first keeps the quotient in fixed point; a divisor of 0 throws
        // ArithmeticException.
        out[0] = (vector[0] << 10) / divisor;
        out[1] = (vector[1] << 10) / divisor;
    }

    public static final void normalize(int out[], int vector[]) {
        // Dividing by the length yields a vector of length about 1024; a zero vector gives zero
        // instead of a division by zero.
        int length = length(vector);
        if (length != 0) {
            divide(out, vector, length);
        } else {
            out[1] = 0;
            out[0] = 0;
        }
    }

    /**
     * matrix holds a 2x2 matrix in row order; out and vector must not be the same array, since
     * vector[1] is read after out[0] is written.
     */
    public static final void transform(int out[], int matrix[], int vector[]) {
        int x = vector[0];
        out[0] = ((matrix[0] * x) >> 10) + ((matrix[1] * vector[1]) >> 10);
        out[1] = ((matrix[2] * x) >> 10) + ((matrix[3] * vector[1]) >> 10);
    }

    public static final int length(int vector[]) {
        // Components are divided by 32 before squaring so the sum fits an int for larger vectors;
        // the result is scaled back and loses the low 5 bits.
        int x = vector[0] >> 5;
        int y = vector[1] >> 5;
        return sqrt(x * x + y * y) << 5;
    }

    public static final int dot(int a[], int b[]) {
        // Each product is shifted on its own, so the sum stays in 1024 scale.
        return ((a[0] * b[0]) >> 10) + ((a[1] * b[1]) >> 10);
    }
    
        /**
         * Scratch arrays reused by every intersect call, so calls from different threads share
         * them.
         */
        private static final int edge1[] = new int[2];

    private static final int edge2[] = new int[2];

    private static final int offset[] = new int[2];

    public static final boolean intersect(int params[], int start1[], int end1[], int start2[], int end2[]) {
        boolean found = false;
        edge1[0] = end1[0] - start1[0];
        edge1[1] = end1[1] - start1[1];
        edge2[0] = end2[0] - start2[0];
        edge2[1] = end2[1] - start2[1];
        int cross;
        // cross is zero for parallel or zero-length segments; then false is returned and params is
        // left untouched.
        if ((cross = ((edge1[0] * edge2[1]) >> 10) - ((edge1[1] * edge2[0]) >> 10)) != 0) {
            int inverse;
            offset[0] = start2[0] - start1[0];
            offset[1] = start2[1] - start1[1];
            // 1048576 is 1024*1024, so inverse is 1/cross in the same fixed point. params then
            // gets the parameters along the first and second segment, scaled by 1024.
            inverse = 1048576 / cross;
            // A parameter from 0 to 1024 places the crossing between that segment's start and end.
            params[0] = (((offset[0] * edge2[1]) >> 10) 
                    - ((offset[1] * edge2[0]) >> 10)) * inverse >> 10;
            params[1] = (((offset[0] * edge1[1]) >> 10) 
                    - ((offset[1] * edge1[0]) >> 10)) * inverse >> 10;
            found = true;
        }
        return found;
    }
    
    public static final void setRect(int rect[], int a, int b, int c, int d) {
        rect[0] = a;
        rect[1] = b;
        rect[2] = c;
        rect[3] = d;
    }

    public static final int orientation(int p1[], int p2[], int p3[]) {
        // Cross product of p1→p2 and p1→p3 in fixed point: zero when the points are collinear,
        // with opposite signs for the two sides of the line.
        return (((p2[0] - p1[0]) * (p3[1] - p1[1])) >> 10) 
                - (((p3[0] - p1[0]) * (p2[1] - p1[1])) >> 10);
    }

    /**
     * Counts edges that cross the horizontal line through the point. An upward edge with the point
     * on its nonnegative side adds one, and a downward edge with the point on its nonpositive side
     * subtracts one. A nonzero total means the point is inside. Only the first numCorner corners
     * are used, and the last one joins corner 0.
     */
    public static final int windingNumber(int point[], int polygon[][], int numCorner) {
        int wn = 0;
        for (int i = 0; i < numCorner; i++) {
            int nextIndex;
            if (i + 1 < numCorner)
                nextIndex = i + 1;
            else
                nextIndex = 0;
            // Edges are half-open in y, so a corner exactly at the point's height is counted on
            // one edge only.
            if (polygon[i][1] <= point[1]) {
                if (polygon[nextIndex][1] > point[1]) {
                    if (orientation(polygon[i], polygon[nextIndex], point) >= 0)
                        wn++;
                }
            } else if (polygon[nextIndex][1] <= point[1]) {
                if (orientation(polygon[i], polygon[nextIndex], point) <= 0)
                    wn--;
            }
        }
        return wn;
    }

}
