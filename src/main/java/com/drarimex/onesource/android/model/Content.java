/*
 * Wraps a single Content text value with a getter and setter.
 */
package com.drarimex.onesource.android.model;

public class Content {

  private String Content;

  public String getContent() {
    return Content;
  }

  public void setContent(String Content) {
    this.Content = Content;
  }
}
