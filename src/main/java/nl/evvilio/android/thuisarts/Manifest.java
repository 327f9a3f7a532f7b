/*
 * Declares the app's own C2D_MESSAGE permission name as a string constant.
 */
package nl.evvilio.android.thuisarts;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="nl.evvilio.android.thuisarts.permission.C2D_MESSAGE";
    }
}
