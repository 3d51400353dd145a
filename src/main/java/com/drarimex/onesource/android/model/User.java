/*
 * Session user kept as one process-wide instance. getInstance lazily creates an empty User.
 * updateUser replaces that instance with a filled one after encrypting its token through
 * SecurePrefs and saving it under the key "user". The token field therefore holds the encrypted
 * form, and getToken decrypts it on every read. reset drops the shared reference, so the next
 * getInstance yields a fresh empty user.
 */
package com.drarimex.onesource.android.model;

import com.drarimex.onesource.android.util.SecurePrefs;

public class User {

    /**
     * Shared instance returned by getInstance; null before first use and after reset.
     */
    private static User usr;
    private String firstName;
    private String lastName;
    private String id;
    private String imgUrl;
    private String token;
    private String company;
    private boolean connected;
    private String password;
    private String email;
    private String companyName;
    private String notificationToken;
    private String NotificationChannels;
    private String Position;
    private String Category;
    private String BU;
    private String DataAccessList;
    private String Phone;
    private String RSSList;
    private String showSlider;
    private String showNews;
    private String homeFeatureRole;
    private boolean bool_quickSwitch;

    /**
     * Creates the instance on first call; later calls return the same object until reset or
     * updateUser replaces it.
     */
    public static User getInstance() {
        if(usr == null) {
            usr = new User();
        }
        return usr;
    }

    /**
     * u.token must hold the plain token on entry, because it is encrypted in place before the
     * object becomes the shared instance. The saved copy then carries the encrypted token, which
     * getToken can decrypt. A null u throws NullPointerException on the first line.
     */
    public static void updateUser(User u) {
        u.token = SecurePrefs.encrypt(u.token);
        usr = u;
        SecurePrefs.saveSecureObject("user", usr);
    }

    /**
     * Only ever sets the flag to true; no method sets it back to false, so an unconnected state
     * comes only from a new instance.
     */
    public void connect() {
        connected = true;
    }

    public String getBU() {
        return BU;
    }

    public String getCategory() {
        return Category;
    }

    public String getCompany() {
        return company;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getDataAccessList() {
        return DataAccessList;
    }

    public String getEmail() {
        return email;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getHomeFeatureRole() {
        return homeFeatureRole;
    }

    public String getId() {
        return id;
    }

    public String getImg() {
        return imgUrl;
    }

    public String getLastName() {
        return lastName;
    }

    public String getNotificationChannels() {
        return NotificationChannels;
    }

    public String getNotificationToken() {
        return notificationToken;
    }

    public String getPasswd() {
        return password;
    }

    public String getPhone() {
        return Phone;
    }

    public String getPosition() {
        return Position;
    }

    public String getRSSList() {
        return RSSList;
    }

    public String getShowNews() {
        return showNews;
    }

    public String getShowSlider() {
        return showSlider;
    }

    /**
     * Decrypts on each call, so the field must hold the form produced by updateUser.
     */
    public String getToken() {
        return SecurePrefs.decrypt(token);
    }

    public boolean isQuickswitch() {
        return bool_quickSwitch;
    }

    /**
     * A null list gives true; otherwise this is a substring test, so "Admin,Session-No-Timeout"
     * gives false and "Admin" gives true.
     */
    public boolean isTimeoutEnabled() {
        if (getDataAccessList() == null)
            return true;
        return !getDataAccessList().contains("Session-No-Timeout");
    }

    /**
     * Stores the argument in company, which getCompany returns.
     */
    public void putCompanyUrl(String companyURL) {
        this.company = companyURL;
    }

    /**
     * Clears only the static reference; this object, and anyone else holding it, keeps its fields.
     */
    public void reset() {
        usr = null;
    }

    public void setBU(String bU) {
        BU = bU;
    }

    public void setCategory(String category) {
        Category = category;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public void setDataAccessList(String dataAccessList) {
        DataAccessList = dataAccessList;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setHomeFeatureRole(String homeFeatureRole) {
        this.homeFeatureRole = homeFeatureRole;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setImg(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setNotificationChannels(String notificationChannels) {
        NotificationChannels = notificationChannels;
    }

    public void setNotificationToken(String notificationToken) {
        this.notificationToken = notificationToken;
    }

    public void setPasswd(String password) {
        this.password = password;
    }

    public void setPhone(String phone) {
        Phone = phone;
    }

    public void setPosition(String position) {
        Position = position;
    }

    public void setQuickswitch(boolean bool_quickSwitch) {
        this.bool_quickSwitch = bool_quickSwitch;
    }

    public void setRSSList(String rSSList) {
        RSSList = rSSList;
    }

    public void setShowNews(String showNews) {
        this.showNews = showNews;
    }

    public void setShowSlider(String showSlider) {
        this.showSlider = showSlider;
    }

    /**
     * Stores the value as given, without encryption, while getToken always decrypts.
     */
    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Joins first and last name, id, the stored token field (the encrypted form after updateUser),
     * image URL and the connected flag.
     */
    @Override
    public String toString() {
        String r = firstName + " " + lastName;
        r += " id=" + id;
        r += " token = " + token;
        r += " img = " + imgUrl;
        r += " IS CONNECTED = " + connected;
        return r;
    }

}
