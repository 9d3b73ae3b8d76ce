/*
 * Holds a shared count of live activities, raised and lowered by CommonActivity.
 */
package util.android.support;

public class ActivityCounter {

	public static int count = 0;
}
