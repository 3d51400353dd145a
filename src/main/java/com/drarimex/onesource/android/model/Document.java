/*
 * Holds one document entry as Serializable data. JSON keys are mapped through @SerializedName, and
 * the id is an ORMLite field generated on insert. The bookmark and section flags are local state.
 * The last-update value and the data-access value are exposed under other accessor names.
 */
package com.drarimex.onesource.android.model;

import com.google.gson.annotations.SerializedName;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

public class Document implements Serializable {

  @DatabaseField(generatedId = true, unique = true)
  private Long id;

  @SerializedName("Title")
  private String title;

  @SerializedName("lastUpdate")
  private String lastUpdate;

  @SerializedName("select_DataAccess")
  private String dataAccess;

  /**
   * A number here, where Carousel keeps its order as text.
   */
  @SerializedName("int_ShowOrder")
  private int showOrder;

  @SerializedName("category")
  private String category;

  @SerializedName("LinkUrl")
  private String link;

  private boolean isBookmarked;

  private Long bookmarkId;

  /**
   * A local flag set only through setIsSection and read through isSection; it has no JSON key
   * annotation.
   */
  private boolean isSection;

  public Document() {}

  public Long getBookmarkId() {
    return bookmarkId;
  }

  /**
   * Sets the bookmark flag for any argument, including null.
   */
  public void setBookmarkId(Long bookmarkId) {
    this.bookmarkId = bookmarkId;
    this.setBookmarked(true);
  }

  public String getCategory() {
    return category;
  }

  /**
   * Returns the lastUpdate field; setDate writes the same field.
   */
  public String getDate() {
    return lastUpdate;
  }

  public Long getId() {
    return id;
  }

  public String getLink() {
    return link;
  }

  public int getShowOrder() {
    return showOrder;
  }

  public String getTitle() {
    return title;
  }

  /**
   * Lower-case accessor for the dataAccess field; the matching setter names its parameter roles
   * but stores it in the same field.
   */
  public String getdataAccess() {
    return dataAccess;
  }

  public boolean isBookmarked() {
    return isBookmarked;
  }

  public boolean isSection() {
    return isSection;
  }

  public void setBookmarked(boolean bookmarked) {
    isBookmarked = bookmarked;
  }

  public void setCategory(String category) {
    this.category = category;
  }

  public void setDate(String lastUpdate) {
    this.lastUpdate = lastUpdate;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public void setIsSection(boolean section) {
    isSection = section;
  }

  public void setLink(String link) {
    this.link = link;
  }

  public void setShowOrder(int showOrder) {
    this.showOrder = showOrder;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public void setdataAccess(String roles) {
    this.dataAccess = roles;
  }


}
