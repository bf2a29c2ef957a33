// Stand-in for Create's catnip LerpedFloat: a value that chases a target a little each tick.
package com.zurrtum.create.catnip.animation;

public class LerpedFloat {
    private float value;
    private float target;
    private float speed;
    private Chaser chaser = Chaser.EXP;

    public static LerpedFloat linear() {
        return new LerpedFloat();
    }

    public LerpedFloat startWithValue(double v) {
        value = target = (float) v;
        return this;
    }

    public void chase(double target, double speed, Chaser chaser) {
        this.target = (float) target;
        this.speed = (float) speed;
        this.chaser = chaser;
    }

    public void tickChaser() {
        value = chaser.step(value, speed, target);
    }

    public float getValue() {
        return value;
    }

    public enum Chaser {
        EXP;

        /** One step of exponential approach: moves by speed times the remaining gap. */
        float step(float value, float speed, float target) {
            return value + (target - value) * speed;
        }
    }
}
