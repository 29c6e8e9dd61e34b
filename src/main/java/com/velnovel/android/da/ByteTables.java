package com.velnovel.android.da;

/**
 * Hard-coded byte tables used as key material.
 */
public final class ByteTables {
  // Placeholder key bytes
  public final static byte[] keyTableA = new byte[48];

  // Placeholder key bytes
  public final static byte[] keyTableB = new byte[38];

  // Placeholder key bytes
  public final static byte[] keyTableC = new byte[47];

  // Placeholder key bytes
  public final static byte[] keyTableD = new byte[47];

  // Placeholder key bytes
  public final static byte[] keyTableE = new byte[48];
}
