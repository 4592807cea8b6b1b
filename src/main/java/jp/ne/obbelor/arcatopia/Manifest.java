/*
 * Holds one permission name string constant, nested under a permission class.
 */
package jp.ne.obbelor.arcatopia;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "jp.ne.obbelor.arcatopia.permission.C2D_MESSAGE";

    }
}
