/*
 * Holds a single int constant, NO_FLAG, whose value is zero.
 */
package app.lifecycle.dispose;

public class LifecycleConstants {

    public static final int NO_FLAG = 0x00;

}
