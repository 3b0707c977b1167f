/*
 * Integer ids for data-binding variables, the same ids that DataBinderMapperImpl's InnerBrLookup
 * maps back to names.
 */
package com.galritro.apac.messaging;

public class BR {
  public static final int _all = 0;

  public static final int TNOnClickHandler = 1;

  public static final int TNRecyclerItem = 2;

  public static final int TNViewModel = 3;
}
