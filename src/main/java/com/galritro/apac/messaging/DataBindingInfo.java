/*
 * Declares an empty public class with no fields, methods or constructors.
 */
package com.galritro.apac.messaging;

public class DataBindingInfo {
}
