/*
 * Holds one contact as Serializable data. JSON keys are mapped through @SerializedName, and the id
 * is an ORMLite field generated by the database on insert. The image URL and bookmark fields carry
 * no JSON mapping. Setting a bookmark id also marks the contact as bookmarked.
 */
package com.drarimex.onesource.android.model;

import com.google.gson.annotations.SerializedName;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

public class Contact implements Serializable {

  /**
   * generatedId makes ORMLite assign this value when the row is inserted, so a contact not yet
   * stored has a null id.
   */
  @DatabaseField(generatedId = true, unique = true)
  private Long id;

  @SerializedName("lastName")
  private String lastName;

  /**
   * The two forms of each name come from different JSON keys ("lastName" and "LastName1",
   * "firstName" and "FirstName1") and are stored side by side; nothing here chooses between them.
   */
  @SerializedName("LastName1")
  private String lastName1;

  @SerializedName("firstName")
  private String firstName;

  @SerializedName("FirstName1")
  private String firstName1;

  @SerializedName("fullName")
  private String fullName;

  @SerializedName("phoneNumber")
  private String phoneNumber;

  @SerializedName("email")
  private String email;

  @SerializedName("category")
  private String category;

  // Business Unit
  @SerializedName("BU")
  private String BU;



  private String imgUrl;
  private boolean isBookmarked;
  private Long bookmarkId;

  public Long getBookmarkId() {
    return bookmarkId;
  }

  /**
   * Flags the contact as bookmarked even when the id is null, so a caller must check the id as
   * well as the flag.
   */
  public void setBookmarkId(Long bookmarkId) {
    this.bookmarkId = bookmarkId;
    this.setBookmarked(true);
  }



  /**
   * ORMLite builds rows through a no-argument constructor; all fields start null or false.
   */
  public Contact() {}

  public String getBU() {
    return BU;
  }

  public String getCategory() {
    return category;
  }

  public String getEmail() {
    return email;
  }

  public String getFirstName() {
    return firstName;
  }

  public String getFirstName1() {
    return firstName1;
  }

  public String getFullName() {
    return fullName;
  }

  public Long getId() {
    return id;
  }

  public String getImgUrl() {
    return imgUrl;
  }

  public String getLastName() {
    return lastName;
  }

  public String getLastName1() {
    return lastName1;
  }

  public String getPhoneNumber() {
    return phoneNumber;
  }

  public boolean isBookmarked() {
    return isBookmarked;
  }

  public void setBU(String BU) {
    this.BU = BU;
  }

  /**
   * Clears or sets only the flag; bookmarkId keeps its previous value.
   */
  public void setBookmarked(boolean bookmarked) {
    isBookmarked = bookmarked;
  }

  public void setCategory(String category) {
    this.category = category;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  public void setFirstName(String firstName) {
    this.firstName = firstName;
  }

  public void setFirstName1(String firstName1) {
    this.firstName1 = firstName1;
  }

  public void setFullName(String fullName) {
    this.fullName = fullName;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public void setImgUrl(String imgUrl) {
    this.imgUrl = imgUrl;
  }

  public void setLastName(String lastName) {
    this.lastName = lastName;
  }

  public void setLastName1(String lastName1) {
    this.lastName1 = lastName1;
  }

  public void setPhoneNumber(String phoneNumber) {
    this.phoneNumber = phoneNumber;
  }
}
