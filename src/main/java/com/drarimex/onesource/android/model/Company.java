/*
 * Holds a company's root URL and display name plus branding values: slider and news flags kept as
 * text, and a logo URL. It is Serializable, so instances can be stored and passed whole.
 */
package com.drarimex.onesource.android.model;

import java.io.Serializable;

// Company data model
public class Company implements Serializable {

  private String rootURL;
  private String companyName;
  /**
   * Store the raw text parts taken from the config response; no parsing into booleans happens
   * here.
   */
  private String showSlider;
  private String showNews;
  private String imgUrl;

  /**
   * Takes the name first and the URL second, and fills the three branding fields with empty
   * strings rather than null.
   */
  public Company(String name, String rootURL) {
    this(name, rootURL, "", "", "");
  }

  public Company(String name, String rootURL, String showSlider, String showNews, String imgUrl) {
    this.rootURL = rootURL;
    this.companyName = name;
    this.showSlider = showSlider;
    this.showNews = showNews;
    this.imgUrl = imgUrl;
  }

  //region getters and setters

  public String getCompanyName() {
    return companyName;
  }

  public String getImgUrl() {
    return imgUrl;
  }

  public String getRootURL() {
    return rootURL;
  }

  public String getShowNews() {
    return showNews;
  }

  public String getShowSlider() {
    return showSlider;
  }

  public void setCompanyName(String companyName) {
    this.companyName = companyName;
  }

  public void setImgUrl(String imgUrl) {
    this.imgUrl = imgUrl;
  }


  public void setRootURL(String rootURL) {
    this.rootURL = rootURL;
  }

  public void setShowNews(String showNews) {
    this.showNews = showNews;
  }

  public void setShowSlider(String showSlider) {
    this.showSlider = showSlider;
  }
  //endregion

  public Company() {}
}
