package math;

public abstract class ModularMath {
    private static final int positiveMod(int value, int modulus) {
        int remainder = value % modulus;
        return remainder < 0 ? remainder + modulus : remainder;
    }

    private static final int positiveModDiff(int a, int b, int modulus) {
        return positiveMod(positiveMod(a, modulus) - positiveMod(b, modulus), modulus);
    }

    /**
     * For start < end and a positive step, returns the largest value ≤ end congruent to start:
     * start=2, end=10, step=3 gives 8. A negative step mirrors this upward.
     */
    public static final int alignToStep(int start, int end, int step) {
        if (step > 0) {
            return start < end ? end - positiveModDiff(end, start, step) : end;
        }
        if (step < 0) {
            return start > end ? end + positiveModDiff(start, end, -step) : end;
        }
        throw new IllegalArgumentException("Step is zero.");
    }
}
