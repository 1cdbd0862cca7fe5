package jp.ralvinor.myschedule.woc2014;

/**
 * The Class Manifest. Dummy class to provide manifest permissions fields
 */
public final class Manifest {

    /**
     * The Class permission.
     */
    public static final class permission {

        /**
         * Permission to receive base Google Maps.
         */
        static public final String MAPS_RECEIVE = "jp.ralvinor.myschedule.woc2014.permission.MAPS_RECEIVE";

        /**
         * Permission to receive or send push notifications.
         */
        static public final String C2D_MESSAGE = "jp.ralvinor.myschedule.woc2014.permission.C2D_MESSAGE";
    }
}
