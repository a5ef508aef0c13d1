package co.calrotor.app.timeutils;

/**
 * Declares generic time units excluding the nano-second.
 * 
 */
public enum TimeUnit {
	/**
	 * Constants run from smallest to largest unit, so ordinal order matches duration order.
	 */
	MILLISECOND, SECOND, MINUTE, HOUR, DAY, WEEK, MONTH, YEAR
}
