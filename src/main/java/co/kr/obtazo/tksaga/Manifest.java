/*
 * Declares the app's custom cloud-to-device messaging permission name as a constant.
 */
package co.kr.obtazo.tksaga;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="co.kr.obtazo.tksaga.permission.C2D_MESSAGE";
    }
}
