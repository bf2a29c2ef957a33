// Stand-in for Create's catnip Iterate: small constant arrays to loop over.
package com.zurrtum.create.catnip.data;

public class Iterate {
    public static final boolean[] trueAndFalse = {true, false};
    public static final int[] positiveAndNegative = {1, -1};
}
