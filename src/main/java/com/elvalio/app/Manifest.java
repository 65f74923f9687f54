/*
 * Holds the app's custom C2D_MESSAGE permission name as a string constant for code lookups.
 */
package com.elvalio.app;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.itmp.icardio.app.permission.C2D_MESSAGE";
  }
}
