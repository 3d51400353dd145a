/*
 * Process-wide application object that sets up shared services and holds state that activities and
 * fragments read through the static instance. onCreate works in a fixed order: it registers itself
 * for activity lifecycle events, sets the instance, turns off image-loader logs and WebView
 * debugging, checks biometric hardware and registers a network callback. It then opens plain and
 * Armadillo-encrypted preferences and fetches the secret key, and only after that opens the
 * greenDAO database, whose encrypted password is derived from the key. The lifecycle callbacks
 * count started activities so that a SessionExpiryActivity returning from the background is asked
 * to validate its session.
 */
package com.drarimex.onesource.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteException;
import android.net.ConnectivityManager;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.webkit.WebView;

import at.favre.lib.armadillo.Armadillo;

import com.drarimex.onesource.android.activity.ConnectActivity;
import com.drarimex.onesource.android.activity.SessionExpiryActivity;
import com.drarimex.onesource.android.biometric.NetworkMonitor;
import com.drarimex.onesource.android.db.DaoMaster;
import com.drarimex.onesource.android.db.DaoSession;
import com.drarimex.onesource.android.db.DatabaseConstants;
import com.drarimex.onesource.android.db.DatabaseUpgradeHelper;
import com.drarimex.onesource.android.model.Company;
import com.drarimex.onesource.android.model.Notification;
import com.drarimex.onesource.android.security.KeyManager;
import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeModule;
import com.nostra13.universalimageloader.utils.L;

import java.util.ArrayList;

import javax.crypto.SecretKey;

public class MyApplication extends Application implements Application.ActivityLifecycleCallbacks {

    /**
     * Filled by checkBiometricSupport during onCreate; it is false until then.
     */
    public boolean hasBiometricSupport;

    private boolean enabled = true;

    private String color;
    private String pageTitle;

    /**
     * Static and written only by initDatabase, so getDaoSession returns null until onCreate has
     * run.
     */
    private static DaoMaster daoMaster;

    /**
     * Activities started and not yet stopped; it reaches 0 while the app is in the background.
     */
    private int startedActivityCount = 0;

    private static DaoSession daoSession;

    /**
     * Written at each stop, so a restart caused by rotation or another configuration change is not
     * taken for a return from the background.
     */
    private boolean wasChangingConfigurations;
    /**
     * Cleared after the first activity start, so the launch itself never triggers session
     * validation.
     */
    private boolean isFirstStart = true;
    public static MyApplication instance;
    public SharedPreferences appPrefs;
    public SharedPreferences encryptedPrefs;

    public SecretKey secretKey;
    public boolean flagOne;
    public boolean flagTwo;
    // the automatic biometric prompt of the login screen is shown once per process
    public boolean biometricPromptShown;

    /**
     * One State object shared by the whole process.
     */
    public static final State state = new State();

    /**
     * True from ConnectActivity creation until its destruction; session validation is skipped
     * while it is set.
     */
    private boolean connectActivityAlive;

    private ArrayList<Company> companies;

    private void checkBiometricSupport() {
        hasBiometricSupport = false;
        PackageManager packageManager = this.getPackageManager();
        // Below API 29 only fingerprint hardware counts; from API 29 on, iris or face hardware
        // also sets the flag.
        hasBiometricSupport =  packageManager.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT);
        if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.Q){
            hasBiometricSupport =  packageManager.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)
                || packageManager.hasSystemFeature(PackageManager.FEATURE_IRIS)
                || packageManager.hasSystemFeature(PackageManager.FEATURE_FACE);
        }
    }

    /**
     * Returns null if called before onCreate has assigned the instance.
     */
    public static Context getInstance() {
        return instance;
    }

    public void onNotification(Notification notification){

    }

    public static DaoSession getDaoSession(){
        return daoSession;
    }

    private void initDatabase() {

        // Encrypted and plain stores use different file names, so switching the constant never
        // opens one format as the other.
        String dbName = DatabaseConstants.ENCRYPTED ? "onesource-db-encrypted" : "onesource-db";

        DatabaseUpgradeHelper helper = new DatabaseUpgradeHelper(this, dbName);

        org.greenrobot.greendao.database.Database db = null;

        if (DatabaseConstants.ENCRYPTED) {
            try {
                // The password is the Base64 of the raw key bytes with no line breaks, so the same
                // stored key yields the same password on every launch.
                db = helper.getEncryptedWritableDb(Base64.encodeToString(secretKey.getEncoded(), Base64.NO_WRAP));
            } catch (SQLiteException e) {
                e.printStackTrace();
                // a database this key cannot open (the key changed) is made anew, not left unopened
                deleteDatabase(dbName);
                // If this second attempt also throws, the SQLiteException propagates out of
                // onCreate.
                db = helper.getEncryptedWritableDb(Base64.encodeToString(secretKey.getEncoded(), Base64.NO_WRAP));
            }
        } else {
            db = helper.getWritableDb();
        }

        daoMaster = new DaoMaster(db);

        // One session is created here and shared by every caller of getDaoSession.
        daoSession = daoMaster.newSession();

    }

    private void registerNetworkListener() {
        ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        // A builder with no extra settings, so the request uses its default capabilities; the
        // callback stays registered for the life of the process.
        NetworkRequest request = new NetworkRequest.Builder().build();
        connectivityManager.registerNetworkCallback(request, new NetworkMonitor());
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getColor() {
        return color;
    }

    public String getPageTitle() {
        return pageTitle;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if (activity instanceof ConnectActivity) {
            connectActivityAlive = true;
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (activity instanceof ConnectActivity) {
            connectActivityAlive = false;
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        ++startedActivityCount;

        // Validation needs all five: this start lifts the count from 0 to 1, the previous stop was
        // not a configuration change, ConnectActivity is not alive, this is not the first start,
        // and the activity is a SessionExpiryActivity. Example: Home pressed from such an activity
        // drops the count to 0, and returning raises it to 1, so validateSession runs.
        if (startedActivityCount == 1 && !wasChangingConfigurations && !connectActivityAlive && !isFirstStart && activity instanceof SessionExpiryActivity) {

            ((SessionExpiryActivity) activity).validateSession();
        }

        isFirstStart = false;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Read before the decrement so the next onActivityStarted sees how this stop happened.
        wasChangingConfigurations = activity.isChangingConfigurations();
        --startedActivityCount;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(this);
        Iconify.with(new FontAwesomeModule());
        // Must be set before KeyManager.create below, which receives instance.
        instance = this;
        L.writeLogs(false);
        WebView.setWebContentsDebuggingEnabled(false);
        checkBiometricSupport();
        registerNetworkListener();

        appPrefs = getSharedPreferences("OneSource", Context.MODE_PRIVATE);

        Armadillo.Builder builder = Armadillo.create(this, "OneSource");

        // Ties the preference encryption to a fingerprint derived from this context;
        // enableKitKatSupport lets the store work on API 19.
        builder.encryptionFingerprint(this);

        builder.enableKitKatSupport(true);

        encryptedPrefs = builder.build();

        // Must run before initDatabase, which reads secretKey to build the database password.
        secretKey = KeyManager.create(instance, instance.getPackageName()).getOrCreateSecretKey();

        initDatabase();
    }


    public ArrayList<Company> getCompanies() {
        // Lazily creates an empty list, so callers never get null, even after setCompanies(null).
        if (companies == null) {
            companies = new ArrayList<>();
        }
        return companies;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setPageTitle(String pageTitle) {
        this.pageTitle = pageTitle;
    }

    /**
     * Linear scan using contentEquals; the first match wins, and a null rootUrl or an unset list
     * returns null.
     */
    public Company findCompanyByRootUrl(String rootUrl) {

        if (companies != null && rootUrl!=null) {

            for (Company company: companies) {

                if (company.getRootURL().contentEquals(rootUrl)) {

                    return company;
                }
            }
        }

        return null;
    }

    public void setCompanies(ArrayList<Company> companies) {
        this.companies = companies;
    }

    /**
     * State kept for the whole process
     */
    public static class State {
        // set when the user switched company from the Home toolbar
        public boolean companySwitched;
    }

}
