/*
 * Abstract class holding one public, reassignable static INSTANCE field.
 */
package com.google.gson.internal;

public abstract class a {

  public static a INSTANCE;
}
