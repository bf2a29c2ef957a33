package dev.samp.sampphysics.api;

/**
 * A link that turns round one axis. angle(), the limit and the drive all act on that same axis.
 */
public interface HingeLink extends Link {
	/**
	 * The angle of the hinge round its axis now.
	 */
	double angle();

	/**
	 * Keep the angle between these two.
	 */
	void limit(double low, double high);

	/**
	 * Lift the limit.
	 */
	void unlimit();

	/**
	 * Turn the axis towards an angle at this speed, this much force behind it.
	 */
	void driveTo(double speed, double angle, double maxForce);

	/**
	 * Turn the axis at this speed, this much force behind it.
	 */
	void driveAt(double speed, double maxForce);

	/**
	 * Take off whatever was driving the axis.
	 */
	void stopDrive();
}
