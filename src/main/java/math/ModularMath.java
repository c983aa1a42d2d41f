package math;

public abstract class ModularMath {
    private static final int positiveMod(int i, int i2) {
        int i3 = i % i2;
        return i3 < 0 ? i3 + i2 : i3;
    }

    private static final int positiveModDiff(int i, int i2, int i3) {
        return positiveMod(positiveMod(i, i3) - positiveMod(i2, i3), i3);
    }

    /**
     * For i < i2 and a positive step, returns the largest value ≤ i2 congruent to i: i=2, i2=10,
     * i3=3 gives 8. A negative step mirrors this upward.
     */
    public static final int alignToStep(int i, int i2, int i3) {
        if (i3 > 0) {
            return i < i2 ? i2 - positiveModDiff(i2, i, i3) : i2;
        }
        if (i3 < 0) {
            return i > i2 ? i2 + positiveModDiff(i, i2, -i3) : i2;
        }
        throw new IllegalArgumentException("Step is zero.");
    }
}
