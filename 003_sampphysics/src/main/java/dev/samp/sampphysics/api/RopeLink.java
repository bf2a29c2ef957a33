package dev.samp.sampphysics.api;

/**
 * A rope link. length() is the length it was given, and span() is the distance between the two
 * now.
 */
public interface RopeLink extends Link {
	/**
	 * The rope's length.
	 */
	double length();

	/**
	 * Set the rope's length.
	 */
	void setLength(double length);

	/**
	 * Slack and stretch of the rope.
	 *
	 * @param slack   how far past its length the rope may go
	 * @param stretch how much the rope stretches
	 */
	void setGive(double slack, double stretch);

	/**
	 * The span between the two now.
	 */
	double span();

	/**
	 * The pull the rope is holding now.
	 */
	double pull();
}
