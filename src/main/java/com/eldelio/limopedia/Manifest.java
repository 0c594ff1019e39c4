/*
 * Holds a single permission name string as a compile-time constant.
 */
package com.eldelio.limopedia;

public final class Manifest {
  public static final class permission {
    public static final String MAPS_RECEIVE="com.eldelio.robusta.permission.MAPS_RECEIVE";
  }
}
