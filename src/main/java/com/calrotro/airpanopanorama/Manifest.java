package com.calrotro.airpanopanorama;

/**
 * Holds permission name strings as constants, so code can refer to them without literals.
 */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="ru.trinitydigital.airpano.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="com.calrotro.airpanopanorama.permission.MAPS_RECEIVE";
    }
}
