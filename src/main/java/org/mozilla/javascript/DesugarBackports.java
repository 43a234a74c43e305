/*
 * Narrows a BigInteger to an int, throwing ArithmeticException rather than truncating when the
 * value falls outside int range.
 */
package org.mozilla.javascript;

import java.math.BigInteger;

public final class DesugarBackports {
    private DesugarBackports() {}

    public static int intValueExact(BigInteger bigInt) {
        long longVal = bigInt.longValue();
        // longValue keeps only the low 64 bits, so 2^64+5 gives 5; the equality check catches such
        // wrapped values.
        if (longVal < Integer.MIN_VALUE ||
                longVal > Integer.MAX_VALUE ||
                !bigInt.equals(BigInteger.valueOf(longVal))) {
            throw new ArithmeticException("BigInteger out of int range");
        }
        return (int) longVal;
    }
}
