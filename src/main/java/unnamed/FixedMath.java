/*
 * Fixed-point arithmetic on ints with 12 fractional bits, so 4096 stands for 1.0. toFixed and
 * toInt convert between whole numbers and this form, and multiply and divide rescale their results
 * so that operands and result share the same scale. Both take a shortcut when an operand has no
 * fractional bits. Otherwise they work on magnitudes, drop low bits of large operands to keep
 * intermediate values inside 32 bits, and reapply the sign at the end. The class holds no state:
 * every method is static and the private constructor blocks instantiation.
 */
package unnamed;

public abstract class FixedMath
{
    private static final int FIXED_ONE = 4096;
    private static final int FIXED_FRAC_BITS = 12;
    /**
     * Equal to -4096, this mask clears the low 12 bits and keeps only the integer part, still in
     * scaled form; for example 6144 & -4096 gives 4096.
     */
    private static final int FIXED_INT_MASK = -FIXED_ONE;
    /**
     * Keeps only the 12 fractional bits; for example 6144 & 4095 gives 2048, which is one half.
     */
    private static final int FIXED_FRAC_MASK = 4095;

    static
    {
        int[] sineTable = new int[91];
        sineTable[0] = 0;
        sineTable[1] = 71;
        sineTable[2] = 142;
        sineTable[3] = 214;
        sineTable[4] = 285;
        sineTable[5] = 357;
        sineTable[6] = 428;
        sineTable[7] = 499;
        sineTable[8] = 570;
        sineTable[9] = 641;
        sineTable[10] = 711;
        sineTable[11] = 781;
        sineTable[12] = 851;
        sineTable[13] = 921;
        sineTable[14] = 990;
        sineTable[15] = 1060;
        sineTable[16] = 1128;
        sineTable[17] = 1197;
        sineTable[18] = 1265;
        sineTable[19] = 1333;
        sineTable[20] = 1400;
        sineTable[21] = 1468;
        sineTable[22] = 1534;
        sineTable[23] = 1600;
        sineTable[24] = 1665;
        sineTable[25] = 1730;
        sineTable[26] = 1795;
        sineTable[27] = 1859;
        sineTable[28] = 1922;
        sineTable[29] = 1985;
        sineTable[30] = 2048;
        sineTable[31] = 2109;
        sineTable[32] = 2170;
        sineTable[33] = 2230;
        sineTable[34] = 2290;
        sineTable[35] = 2349;
        sineTable[36] = 2407;
        sineTable[37] = 2464;
        sineTable[38] = 2521;
        sineTable[39] = 2577;
        sineTable[40] = 2632;
        sineTable[41] = 2686;
        sineTable[42] = 2740;
        sineTable[43] = 2793;
        sineTable[44] = 2845;
        sineTable[45] = 2896;
        sineTable[46] = 2946;
        sineTable[47] = 2995;
        sineTable[48] = 3043;
        sineTable[49] = 3091;
        sineTable[50] = 3137;
        sineTable[51] = 3183;
        sineTable[52] = 3227;
        sineTable[53] = 3271;
        sineTable[54] = 3313;
        sineTable[55] = 3355;
        sineTable[56] = 3395;
        sineTable[57] = 3434;
        sineTable[58] = 3473;
        sineTable[59] = 3510;
        sineTable[60] = 3547;
        sineTable[61] = 3582;
        sineTable[62] = 3616;
        sineTable[63] = 3649;
        sineTable[64] = 3681;
        sineTable[65] = 3712;
        sineTable[66] = 3741;
        sineTable[67] = 3770;
        sineTable[68] = 3797;
        sineTable[69] = 3823;
        sineTable[70] = 3849;
        sineTable[71] = 3872;
        sineTable[72] = 3895;
        sineTable[73] = 3917;
        sineTable[74] = 3937;
        sineTable[75] = 3956;
        sineTable[76] = 3974;
        sineTable[77] = 3991;
        sineTable[78] = 4006;
        sineTable[79] = 4020;
        sineTable[80] = 4033;
        sineTable[81] = 4045;
        sineTable[82] = 4056;
        sineTable[83] = 4065;
        sineTable[84] = 4073;
        sineTable[85] = 4080;
        sineTable[86] = 4086;
        sineTable[87] = 4090;
        sineTable[88] = 4093;
        sineTable[89] = 4095;
        sineTable[90] = 4096;
    }

    private FixedMath()
    {
    }

    public static int toFixed(int value)
    {
        // Shifting left by 12 multiplies by 4096, so 3 becomes 12288. Whole numbers beyond about
        // ±524287 overflow the int.
        return value << FIXED_FRAC_BITS;
    }

    public static int toInt(int value)
    {
        // Rounds to the nearest whole number, with halves going away from zero, by adding 2048
        // (one half) to the magnitude before shifting. So 6144 (1.5) gives 2, -6144 gives -2 and
        // 6143 gives 1.
        return value >= 0 ? (value + 2048) >> FIXED_FRAC_BITS : -((2048 - value) >> FIXED_FRAC_BITS);
    }

    public static int divide(int dividend, int divisor)
    {
        boolean negative = false;

        // Dividing by exactly 1.0 returns the dividend unchanged.
        if (divisor == FIXED_ONE)
        {
            return dividend;
        }

        // With a whole-number divisor, plain int division by its integer part already keeps the
        // scale and the sign, truncating toward zero; 12288 (3.0) divided by 8192 (2.0) gives 6144
        // (1.5). A zero divisor also takes this branch and throws ArithmeticException.
        if ((divisor & FIXED_FRAC_MASK) == 0)
        {
            return dividend / (divisor >> FIXED_FRAC_BITS);
        }

        // The general path works on magnitudes, and the flag ends up true only when exactly one
        // operand was negative.
        if (dividend < 0)
        {
            dividend = -dividend;
            negative = true;
        }

        if (divisor < 0)
        {
            divisor = -divisor;
            if (negative)
            {
                negative = false;
            } else
            {
                negative = true;
            }
        }

        // large dividends are scaled down so the shift below does not overflow
        int shift = 0;
        // Each larger threshold raises the shift. A dividend of 500000 gets shift 3, and 5000000
        // gets shift 4, because it passes 4100095 but not 8257535.
        if (dividend > 413695)
        {
            shift = 3;
        }

        if (dividend > 4100095)
        {
            shift = 4;
        }

        if (dividend > 8257535)
        {
            shift = 6;
        }

        if (dividend > 32833535)
        {
            shift = 8;
        }

        if (dividend > 132120575)
        {
            shift = 10;
        }

        if (shift > 0)
        {
            // Subtraction binds tighter than the shift, so this is 1 << shift; shift 3 gives 8. It
            // is added to both operands before their low bits are dropped.
            int rounding = 2 << shift - 1;
            dividend += rounding;
            divisor += rounding;
        }

        // Shifting the dividend left by 12 - shift and the divisor right by shift keeps the
        // quotient on the 4096 scale. For 8192 (2.0) / 6144 (1.5) with shift 0, 33554432 / 6144
        // gives 5461, about 1.333.
        int result = (dividend << FIXED_FRAC_BITS - shift) / (divisor >> shift);
        if (negative)
        {
            return -result;
        }

        return result;
    }

    public static int multiply(int left, int right)
    {
        boolean negative = false;
        // A whole-number left operand times right is already on the right scale; 8192 (2.0) times
        // 6144 (1.5) gives 2 * 6144 = 12288 (3.0).
        if ((left & FIXED_FRAC_MASK) == 0)
        {
            return (left >> FIXED_FRAC_BITS) * right;
        }

        // The same shortcut applies when right is the whole number.
        if ((right & FIXED_FRAC_MASK) == 0)
        {
            return left * (right >> FIXED_FRAC_BITS);
        }

        // Set only when the signs differ; a zero operand leaves it false.
        if (left < 0 && right > 0 || left > 0 && right < 0)
        {
            negative = true;
        }

        if (left < 0)
        {
            left = -left;
        }

        if (right < 0)
        {
            right = -right;
        }

        // large operands are scaled down so the cross products do not overflow
        int shift = 0;
        // Each operand is shifted right by shift in the cross products, and their final shift
        // shrinks by twice as much, so the scale stays the same.
        if (left > 413695 || right > 413695)
        {
            shift = 2;
        }

        if (left > 4100095 || right > 4100095)
        {
            shift = 4;
        }

        if (left > 41025535 || right > 41025535)
        {
            shift = 6;
        }

        if (shift > 0)
        {
            // Again 1 << shift, added to both magnitudes before bits are dropped.
            int rounding = 2 << shift - 1;
            left += rounding;
            right += rounding;
        }

        // The product is split into integer × integer, fraction × fraction and two integer ×
        // fraction cross terms. For 6144 × 6144 (1.5 × 1.5) these give 4096 + 1024 + 2048 + 2048 =
        // 9216, which is 2.25.
        int fractionProduct = (left & FIXED_FRAC_MASK) * (right & FIXED_FRAC_MASK) >> FIXED_FRAC_BITS;
        int result = ((left >> FIXED_FRAC_BITS) * (right >> FIXED_FRAC_BITS) << FIXED_FRAC_BITS)
                + (fractionProduct + (((left & FIXED_INT_MASK) >> shift) * ((right & FIXED_FRAC_MASK) >> shift) >> FIXED_FRAC_BITS - (shift << 1)))
                + (((left & FIXED_FRAC_MASK) >> shift) * ((right & FIXED_INT_MASK) >> shift) >> FIXED_FRAC_BITS - (shift << 1));
        // A negative sum of magnitudes means the int range was passed, so this throws before any
        // sign is applied.
        if (result < 0)
        {
            throw new ArithmeticException("Overflow");
        }

        if (negative)
        {
            return -result;
        }

        return result;
    }

    public static int add(int left, int right)
    {
        // Both operands share the 4096 scale, so plain int addition is exact and wraps on overflow
        // without a check.
        return left + right;
    }

    public static int subtract(int left, int right)
    {
        return left - right;
    }
}
