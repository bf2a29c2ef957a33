// Stand-in for Create's catnip Pointing: which way an on-screen hint arrow points.
package com.zurrtum.create.catnip.math;

public enum Pointing {
    UP, LEFT, DOWN, RIGHT
}
