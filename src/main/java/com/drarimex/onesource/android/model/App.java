/*
 * Holds one app link entry as Serializable data. Annotated fields take the JSON key names given in
 * @SerializedName, while the bookmark state and id are local to the app. Setting a bookmark id
 * also marks the entry as bookmarked.
 */
package com.drarimex.onesource.android.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class App implements Serializable {

  @SerializedName("LinkUrl")
  private String link;

  @SerializedName("select_DataAccess")
  private String dataAccess;

  @SerializedName("category")
  private String category;

  /**
   * Holds the display position as a number, unlike Carousel, which keeps its order as text.
   */
  @SerializedName("int_ShowOrder")
  private int showOrder;

  @SerializedName("Title")
  private String title;

  @SerializedName("lastUpdate")
  private String lastUpdate;

  /**
   * Set to true by setBookmarkId; only setBookmarked can turn it back off, and that leaves
   * bookmarkId in place.
   */
  private boolean isBookmarked;

  private Long id;

  private Long bookmarkId;

  public Long getBookmarkId() {
    return bookmarkId;
  }

  public String getCategory() {
    return category;
  }

  public String getDataAccess() {
    return dataAccess;
  }

  public Long getId() {
    return id;
  }

  public String getLastUpdate() {
    return lastUpdate;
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

  public boolean isBookmarked() {
    return isBookmarked;
  }

  /**
   * Marks the entry bookmarked even when the id passed is null, so isBookmarked can be true while
   * getBookmarkId returns null.
   */
  public void setBookmarkId(Long bookmarkId) {
    this.bookmarkId = bookmarkId;
    this.setBookmarked(true);
  }

  public void setBookmarked(boolean bookmarked) {
    isBookmarked = bookmarked;
  }

  public void setCategory(String category) {
    this.category = category;
  }

  public void setDataAccess(String dataAccess) {
    this.dataAccess = dataAccess;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public void setLastUpdate(String lastUpdate) {
    this.lastUpdate = lastUpdate;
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
}
