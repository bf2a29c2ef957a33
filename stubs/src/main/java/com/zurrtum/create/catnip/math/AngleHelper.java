// Stand-in for Create's catnip AngleHelper: angle conversions.
package com.zurrtum.create.catnip.math;

public class AngleHelper {
    public static float deg(double rad) {
        return (float) Math.toDegrees(rad);
    }
}
