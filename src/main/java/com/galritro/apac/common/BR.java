/*
 * Fixed integer ids for data-binding variables: _all is 0, and three named variables take 1 to 3.
 */
package com.galritro.apac.common;

public class BR {
  public static final int _all = 0;

  public static final int TNOnClickHandler = 1;

  public static final int TNRecyclerItem = 2;

  public static final int TNViewModel = 3;
}
