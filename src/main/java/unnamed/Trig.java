package unnamed;

public final class Trig {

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
    public static final byte arcTable[] = {0, 16, 22, 27, 32, 35, 39, 42, 45, 48,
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
    public static final int sin(int i) {
        boolean flag = false;
        boolean flag1 = false;
        int k;
        // Negatives are mirrored with the sign flipped, using sin(-x) = -sin(x).
        if ((k = i) < 0) {
            k = -k;
            flag1 = true;
        }
        if (k >= 360)
            k %= 360;
        // Folds the angle into 0..90: e.g. 300 becomes 60 with the sign flipped, and 120 becomes
        // 60.
        if (k > 180) {
            k = 360 - k;
            flag = true;
        }
        if (k > 90 && k <= 180)
            k = 180 - k;
        int k1;
        int l;
        // Table entries are read unsigned, covering 0..255 over 0..89 degrees; 90 degrees uses 256
        // directly. The shift then scales 256 to 1024, e.g. sin(90) = 1024.
        if ((k1 = k * 90 / 90) < 90)
            l = toUnsigned(sinTable[k1]);
        else
            l = 256;
        if (flag)
            l *= -1;
        if (flag1)
            l *= -1;
        l <<= 2;
        return l;
    }

    public static final int toUnsigned(byte byte0)
    {
        // Maps a byte to 0..255, e.g. -128 to 128.
        return (byte0 + 256) % 256;
    }

    public static final int cos(int i) {
        return sin(i + 90);
    }

    // Integer square root: table estimate, refined by Newton steps for large inputs.
    public static final int sqrt(int i) {
        int j = 0;
        boolean flag = false;
        boolean flag1 = false;
        // Below 256 the table value divided by 16 is the root, e.g. sqrt(16) reads 64 >> 4 = 4.
        // From 256 up to 65535 the scaled table value plus one is taken with no Newton step.
        if (i < 65536) {
            if (i < 256)
                return toUnsigned(arcTable[i]) >> 4;
            if (i >= 4096) {
                if (i >= 16384)
                    j = (toUnsigned(arcTable[i >> 8]) >> 0) + 1;
                else
                    j = (toUnsigned(arcTable[i >> 6]) >> 1) + 1;
            } else if (i >= 1024)
                j = (toUnsigned(arcTable[i >> 4]) >> 2) + 1;
            else
                j = (toUnsigned(arcTable[i >> 2]) >> 3) + 1;
            flag1 = true;
        } else if (i >= 16777216) {
            if (i >= 268435456) {
                if (i >= 1073741824)
                    j = toUnsigned(arcTable[i >> 24]) << 8;
                else
                    j = toUnsigned(arcTable[i >> 22]) << 7;
            } else if (i >= 67108864)
                j = toUnsigned(arcTable[i >> 20]) << 6;
            else
                j = toUnsigned(arcTable[i >> 18]) << 5;
        } else {
            if (i >= 1048576) {
                if (i >= 4194304)
                    j = toUnsigned(arcTable[i >> 16]) << 4;
                else
                    j = toUnsigned(arcTable[i >> 14]) << 3;
            } else if (i >= 262144)
                j = toUnsigned(arcTable[i >> 12]) << 2;
            else
                j = toUnsigned(arcTable[i >> 10]) << 1;
            flag = true;
        }
        // Inputs from 65536 to 16777215 take one Newton step; larger ones take two for the coarser
        // estimate.
        if (!flag1) {
            if (flag) {
                j = j + 1 + i / j >> 1;
            } else {
                int l = j + 1 + i / j >> 1;
                j = l + 1 + i / l >> 1;
            }
        }
        // Corrects a one-too-high estimate so that j*j <= i; negative input is not handled.
        if (j * j > i)
            j--;
        return j;
    }

    public static final boolean solveQuadratic(int ai[], int i, int j, int k) {
        boolean flag = false;
        int l;
        // With no quadratic term it solves b*x + c = 0 and puts the one root in both slots.
        if (i == 0) {
            if ((l = j >> 5) == 0)
                return false;
            ai[0] = ai[1] = -(k << 5) / l;
            return true;
        }
        int i1;
        // The coefficients are shifted down by 5 before squaring to keep the discriminant within
        // int range; the root is shifted back up after.
        if ((i1 = (j >> 5) * (j >> 5) - ((i >> 5) * (k >> 5) << 2)) >= 0) {
            flag = true;
            int j1 = sqrt(i1) << 5;
            // The roots come out scaled by 1024.
            ai[0] = (-j + j1 << 10) / (i << 1);
            ai[1] = (-j - j1 << 10) / (i << 1);
        }
        return flag;
    }

    public static final void setZero(int ai[]) {
        ai[1] = 0;
        ai[0] = 0;
    }

    public static final void set(int ai[], int i, int j) {
        ai[0] = i;
        ai[1] = j;
    }

    public static final void copy(int ai[], int ai1[]) {
        ai[0] = ai1[0];
        ai[1] = ai1[1];
    }

    public static final void add(int ai[], int ai1[], int ai2[]) {
        ai[0] = ai1[0] + ai2[0];
        ai[1] = ai1[1] + ai2[1];
    }

    public static final void subtract(int ai[], int ai1[], int ai2[]) {
        ai[0] = ai1[0] - ai2[0];
        ai[1] = ai1[1] - ai2[1];
    }

    public static final void scale(int ai[], int ai1[], int i) {
        // Fixed point with 1024 = 1.0, so multiplying by 512 halves the vector.
        ai[0] = (ai1[0] * i) >> 10;
        ai[1] = (ai1[1] * i) >> 10;
    }

    public static final void divide(int ai[], int ai1[], int i) {
        // A zero divisor throws ArithmeticException.
        ai[0] = (ai1[0] << 10) / i;
        ai[1] = (ai1[1] << 10) / i;
    }

    public static final void normalize(int ai[], int ai1[]) {
        int i = length(ai1);
        if (i != 0) {
            divide(ai, ai1, i);
        } else {
            ai[1] = 0;
            ai[0] = 0;
        }
    }

    /**
     * ai1 holds a 2x2 matrix in row order and ai2 the vector; ai and ai2 must not be the same
     * array, since ai2[1] is read after ai[0] is written.
     */
    public static final void transform(int ai[], int ai1[], int ai2[]) {
        int i = ai2[0];
        ai[0] = ((ai1[0] * i) >> 10) + ((ai1[1] * ai2[1]) >> 10);
        ai[1] = ((ai1[2] * i) >> 10) + ((ai1[3] * ai2[1]) >> 10);
    }

    public static final int length(int ai[]) {
        int i;
        int j;
        // Components are shifted down by 5 before squaring to avoid overflow, so precision is lost
        // below 32.
        return sqrt((i = ai[0] >> 5) * i + (j = ai[1] >> 5) * j) << 5;
    }

    public static final int dot(int ai[], int ai1[]) {
        return ((ai[0] * ai1[0]) >> 10) + ((ai[1] * ai1[1]) >> 10);
    }
    
        /**
         * Shared scratch arrays: intersect must not run on two threads at once.
         */
        private static final int edge1[] = new int[2];

    private static final int edge2[] = new int[2];

    private static final int offset[] = new int[2];

    public static final boolean intersect(int ai[], int ai1[], int ai2[], int ai3[], int ai4[]) {
        boolean flag = false;
        edge1[0] = ai2[0] - ai1[0];
        edge1[1] = ai2[1] - ai1[1];
        edge2[0] = ai4[0] - ai3[0];
        edge2[1] = ai4[1] - ai3[1];
        int j;
        // A zero cross product means parallel segments; nothing is written and false is returned.
        if ((j = ((edge1[0] * edge2[1]) >> 10) - ((edge1[1] * edge2[0]) >> 10)) != 0) {
            int k;
            offset[0] = ai3[0] - ai1[0];
            offset[1] = ai3[1] - ai1[1];
            // 1048576 is 1024*1024, so k is 1/j in the same fixed point. ai then gets the
            // parameters along the first and second segment, scaled by 1024.
            k = 1048576 / j;
            ai[0] = (((offset[0] * edge2[1]) >> 10) 
                    - ((offset[1] * edge2[0]) >> 10)) * k >> 10;
            ai[1] = (((offset[0] * edge1[1]) >> 10) 
                    - ((offset[1] * edge1[0]) >> 10)) * k >> 10;
            flag = true;
        }
        return flag;
    }
    
    public static final void setRect(int i[], int j, int k, int l, int i1) {
        i[0] = j;
        i[1] = k;
        i[2] = l;
        i[3] = i1;
    }

    public static final int orientation(int p1[], int p2[], int p3[]) {
        return (((p2[0] - p1[0]) * (p3[1] - p1[1])) >> 10) 
                - (((p3[0] - p1[0]) * (p2[1] - p1[1])) >> 10);
    }

    public static final int windingNumber(int point[], int polygon[][], int numCorner) {
        int wn = 0;
        for (int i = 0; i < numCorner; i++) {
            int nextIndex;
            // The last corner wraps back to corner 0 to close the polygon.
            if (i + 1 < numCorner)
                nextIndex = i + 1;
            else
                nextIndex = 0;
            // An upward edge counts +1 when the point lies left of it, and a downward edge counts
            // -1 when it lies right; a nonzero total means the point is inside.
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
