/*
 * Converts, multiplies, divides, rounds and takes square roots of fixed-point ints, widening to
 * long so that products and shifted dividends do not overflow. Sine and cosine first reduce the
 * angle into one turn with wrap, then fold it into the first quarter turn while tracking a sign,
 * and finally apply a short polynomial evaluated by Horner's method.
 */
package unnamed;

// Fixed-point helpers with 12 fraction bits; a full turn is 25734.
public abstract class FixedMath {
    static {
        int[] tangens_table = {
            -4091, -4092, -4088, -4083, -4081, -4073, -4069, -4058, -4051, -4038, -4028, -4014, -4001, -3983,
            -3968, -3949, -3930, -3909, -3887, -3865, -3840, -3816, -3789, -3763, -3733, -3704, -3673, -3641, -3609,
            -3574, -3539, -3502, -3466, -3427, -3387, -3347, -3305, -3264, -3220, -3175, -3129, -3083, -3035, -2987,
            -2938, -2889, -2838, -2786, -2733, -2680, -2625, -2570, -2514, -2458, -2400, -2342, -2283, -2225, -2164,
            -2103, -2042, -1980, -1917, -1854, -1790, -1726, -1660, -1595, -1529, -1463, -1396, -1329, -1262, -1194,
            -1125, -1056, -988, -919, -848, -779, -709, -639, -568, -497, -427, -356, -284, -213, -142, -71, 0, 70,
            141, 212, 284, 355, 426, 496, 568, 638, 708, 778, 848, 918, 987, 1055, 1125, 1193, 1261, 1328, 1396,
            1462, 1529, 1594, 1660, 1725, 1789, 1853, 1917, 1979, 2041, 2102, 2164, 2224, 2283, 2342, 2400, 2457,
            2514, 2569, 2625, 2679, 2732, 2785, 2838, 2888, 2938, 2987, 3035, 3083, 3129, 3174, 3220, 3263, 3306,
            3346, 3387, 3427, 3465, 3502, 3539, 3573, 3609, 3642, 3673, 3703, 3733, 3762, 3789, 3815, 3840, 3865,
            3887, 3908, 3930, 3948, 3968, 3983, 4000, 4013, 4028, 4039, 4050, 4059, 4069, 4074, 4080, 4084, 4088,
            4091 };
        int[] sine_table = {
            -20, 51, 124, 197, 268, 341, 413, 485, 557, 627, 699, 770, 840, 912, 983, 1052, 1122, 1191, 1261,
            1330, 1398, 1464, 1533, 1599, 1666, 1731, 1797, 1862, 1925, 1988, 2051, 2113, 2174, 2235, 2296, 2355,
            2412, 2471, 2528, 2584, 2639, 2693, 2748, 2800, 2852, 2903, 2953, 3003, 3051, 3098, 3145, 3190, 3234,
            3278, 3320, 3361, 3401, 3441, 3479, 3516, 3552, 3587, 3621, 3654, 3685, 3716, 3746, 3774, 3801, 3826,
            3852, 3875, 3898, 3919, 3939, 3958, 3975, 3992, 4007, 4021, 4034, 4046, 4056, 4066, 4074, 4080, 4086,
            4090, 4094, 4095, 4096, 4095, 4094, 4090, 4086, 4081, 4074, 4066, 4056, 4046, 4035, 4022, 4007, 3992,
            3976, 3958, 3939, 3919, 3898, 3876, 3852, 3827, 3801, 3774, 3746, 3716, 3686, 3654, 3621, 3587, 3553,
            3517, 3479, 3441, 3402, 3362, 3320, 3278, 3235, 3190, 3145, 3098, 3052, 3004, 2953, 2903, 2853, 2801,
            2748, 2694, 2640, 2585, 2528, 2471, 2413, 2356, 2296, 2236, 2175, 2114, 2051, 1989, 1926, 1863, 1797,
            1732, 1667, 1600, 1533, 1465, 1398, 1331, 1261, 1192, 1124, 1053, 983, 913, 841, 771, 699, 628, 556,
            486, 413, 340, 269, 196, 124, 53 };
    }

    public static int toInt(int v) {
        // An arithmetic shift floors, so toInt(-1) is -1, not 0.
        return v >> 12;
    }

    public static int toFixed(int v) {
        return v << 12;
    }

    public static int mul(int a, int b) {
        // The long product carries 24 fraction bits before shifting back; mul(6144, 8192), that is
        // 1.5 times 2.0, gives 12288.
        return (int)(((long)a * b) >> 12);
    }

    public static int div(int a, int b) {
        // Shifting by 24 leaves 24 fraction bits after the division, and 12 are dropped, so
        // div(12288, 8192), that is 3.0/2.0, gives 6144. A b of 0 throws ArithmeticException.
        long a2 = (long)a << 24;
        return (int)((a2 / b) >> 12);
    }

    // reduces an angle to less than one full turn
    private static int wrap(int a, int b) {
        int angle = a, offset = 25734;
        // Subtracts floor(angle/turn) whole turns, so negative angles land in range too: -1000
        // gives a quotient of -160, toInt -1, offset -25734 and a result of 24734, while 30000
        // gives 4266.
        offset = div(angle, offset);
        offset = toInt(offset) << 12;
        offset = mul(offset, 25734);
        angle -= offset;
        return angle;
    }

    public static int sqrt(int a) {
        // Newton's method starting from (a+1.0)/2, with a fixed eight steps and no convergence
        // test; sqrt(16384), that is 4.0, goes 10240, 8396, 8193 in the first two steps.
        int t = (a + 0x1000) >> 1;
    
        for (int i = 0; i < 8; i++) {
            t += div(a, t);
            t >>= 1;
        }
        return t;
    }

    public static int round(int a) {
        int b, w;
        if (a > 0) {
            // Bit 0x800 is the half: when it is set the value rounds up, so 6144 (1.5) becomes
            // 8192 and 5120 (1.25) becomes 4096. Negatives are rounded on their magnitude, so
            // halves go away from zero; 0 takes the else branch and stays 0.
            if ((a & 0x800) != 0) {
                b = (a + 0x1000) >> 12;
            } else {
                b = a >> 12;
            }
            w = b << 12;
        } else {
            a = -a;
            if ((a & 0x800) != 0) {
                b = (a + 0x1000) >> 12;
            } else {
                b = a >> 12;
            }
            w = b << 12;
            w = -w;
        }
        return w;
    }

    public static int sin(int angle) {
        angle = wrap(angle, 25734);
        // m restores the sign lost in folding; 6433, 12867 and 19300 are a quarter, a half and
        // three quarters of 25734, and the third and fourth quarters are negated.
        int m = 1;
    
        // fold into the first quarter turn
        if ((angle > 6433) && (angle <= 12867)) {
            angle = 12867 - angle;
        } else if ((angle > 12867) && (angle <= 19300)) {
            angle -= 12867;
            m = -1;
        } else if (angle > 19300) {
            angle = 25734 - angle;
            m = -1;
        }
    
        // A quarter turn of 6433 gives a2 of 10103, then 76, -604, -1490, 2606 and a result of
        // 4092, close to 4096.
        int a2 = mul(angle, angle);
        int t = 31;
        t = mul(t, a2);
        t -= 680;
        t = mul(t, a2);
        t += 4096;
        t = mul(t, angle);
        t *= m;
        return t;
    }

    public static int cos(int angle) {
        angle = wrap(angle, 25734);
        int m = 1;
    
        // The second and third quarters are negated and the fourth mirrors without a sign change;
        // the else-if repeats the 6433 bound, but only angles above 12867 reach it.
        if ((angle > 6433) && (angle <= 12867)) {
            angle = 12867 - angle;
            m = -1;
        } else if ((angle > 6433) && (angle <= 19300)) {
            angle -= 12867;
            m = -1;
        } else if (angle > 19300) {
            angle = 25734 - angle;
        }
        // An even polynomial with no final multiply by the angle, so cos(0) returns exactly 4096.
        int a2 = mul(angle, angle);
        int t = 145;
        t = mul(t, a2);
        t -= 2034;
        t = mul(t, a2);
        t += 4096;
        t *= m;
        return t;
    }
}
