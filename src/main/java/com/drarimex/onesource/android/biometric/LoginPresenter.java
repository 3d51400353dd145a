/*
 * Runs the login flows for a ConnectActivity: password, email token, SSO, guest, automatic login
 * from stored values, and password recovery, each as an asynchronous Retrofit call through
 * LoginClient. The multi-instance flows download a JSON company list, parse it into companies plus
 * the index-aligned companyNames and rootUrls, persist it with SecurePrefs and ask the activity to
 * pick one. The activity must set selectedCompany before it runs the lambda it is given. Login
 * responses go through userLoginCallback, which stores the returned user, attaches a company URL
 * and name, and reports success or an error code to the activity.
 */
package com.drarimex.onesource.android.biometric;

import android.app.Activity;
import android.webkit.CookieManager;
import android.webkit.WebStorage;

import com.drarimex.onesource.android.MyApplication;
import com.drarimex.onesource.android.R;
import com.drarimex.onesource.android.activity.ConnectActivity;
import com.drarimex.onesource.android.model.Company;
import com.drarimex.onesource.android.model.User;
import com.drarimex.onesource.android.restclient.LoginClient;
import com.drarimex.onesource.android.restclient.responses.CheckSSOResponse;
import com.drarimex.onesource.android.restclient.responses.CompaniesResponse;
import com.drarimex.onesource.android.restclient.responses.UserResponse;
import com.drarimex.onesource.android.support.FileHelper;
import com.drarimex.onesource.android.ui.DialogUtils;
import com.drarimex.onesource.android.util.AppUtils;
import com.drarimex.onesource.android.util.SecurePrefs;
import com.google.gson.reflect.TypeToken;

import okhttp3.ResponseBody;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginPresenter {
  /**
   * Rebuilt together with rootUrls by refreshCompanyLists, so position i in each list describes
   * companies.get(i).
   */
  public ArrayList<String> companyNames;
  public ArrayList<Company> companies;
  public ArrayList<String> rootUrls;
  /**
   * Branding filled by applyCompanyConfig from the config response; created there on first use and
   * reused on later calls.
   */
  public Company companyBrand;

  private final Activity activity;
  /**
   * Set from outside, by the company picker; userLoginCallback takes the company URL and name from
   * it when non-null and falls back to the stored "company" and "company_name" values when null.
   */
  public Company selectedCompany;

  public LoginPresenter(Activity activity) {
    this.activity = activity;
  }

  /**
   * The inbox message is shown before the request is even sent, and both callbacks are empty, so
   * the user sees the same outcome whether the reset request succeeds or fails.
   */
  private void resetPassword(String email) {
    DialogUtils.showMessage(activity, "Info", "Please check your inbox / Spam folder");
    LoginClient.lostPasswordAllInstances(email)
        .enqueue(
            new Callback<ResponseBody>() {
              @Override
              public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {}

              @Override
              public void onFailure(Call<ResponseBody> call, Throwable t) {}
            });
  }

  /**
   * Token logins report failures with error code 403.
   */
  public void loginWithToken(String email, String token) {
    LoginClient.loginEmailToken(email, token).enqueue(userLoginCallback(403));
  }

  /**
   * An invalid address only shows a dialog and sends nothing. Otherwise the SSO check decides the
   * path: an account the server reports as SSO gets the forgot-password explanation, and any other
   * account gets a reset email via resetPassword.
   */
  public void forgotPassword(String email) {
    if (!AppUtils.isValidEmail(email)) {
      DialogUtils.showMessage(activity, R.string.invalid_mail, R.string.enter_valid_email);
    } else {
      LoginClient.checkSsoEmail(email)
          .enqueue(
              new Callback<CheckSSOResponse>() {
                @Override
                public void onResponse(Call<CheckSSOResponse> call, Response<CheckSSOResponse> response) {
                  // A body with a non-null table is treated as an SSO account; a null body or a
                  // null table falls through to the reset request.
                  if (response.body() != null && response.body().getTable() != null) {
                    DialogUtils.showMessage(
                        activity, R.string.forgot_password, R.string.forgot_pass_description);
                  } else {
                    resetPassword(email);
                  }
                }

                @Override
                public void onFailure(Call<CheckSSOResponse> call, Throwable t) {
                  // On a failed check, the inbox message appears only when
                  // FileHelper.checkConnection returns true; otherwise nothing is shown.
                  if (FileHelper.checkConnection(activity)) {
                    DialogUtils.showMessage(activity, "Info", "Please check your inbox / Spam folder");
                  }
                }
              });
    }
  }


  // Reads the companies from the JSON answer
  public void parseCompanies(String response) {
    // Gson returns null for a null or empty string, leaving companies null; refreshCompanyLists
    // then produces empty name and URL lists, which callers treat as the 401 case.
    companies = new com.google.gson.Gson().fromJson(response, new TypeToken<List<Company>>() {}.getType());
    refreshCompanyLists();
  }

  /**
   * Fresh lists are built on every call so no stale entries survive. For companies [A with root a,
   * B with root b] the result is companyNames [A, B] and rootUrls [a, b]. The companies list
   * itself, even when null, is also handed to MyApplication.
   */
  private void refreshCompanyLists() {
    rootUrls = new ArrayList<>();
    companyNames = new ArrayList<>();
    if (companies != null) {
      for (int i = 0; i < companies.size(); i++) {
        Company comp = companies.get(i);
        companyNames.add(comp.getCompanyName());
        rootUrls.add(comp.getRootURL());
      }
    }
    ((MyApplication) activity.getApplication()).setCompanies(companies);
  }


  // Unless started from a notification, shows the company choice,
  // then logs in through applyCompanyAndLogin()
  public void loginAllInstances(String username, final String passwd) {
    // Loads the cached list first, so the lists are filled while the request is pending; a
    // successful response replaces them through parseCompanies.
    loadStoredCompanies();
    LoginClient.checkLoginAllInstances(username, passwd)
        .enqueue(
            new Callback<ResponseBody>() {
              @Override
              public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                ((ConnectActivity) activity).updateProgress(25, 35);
                if (response.body() != null) {
                  String companiesJson;
                  try {
                    // Reading the body can throw IOException, which is routed to onFailure and
                    // shown as error 402.
                    companiesJson = response.body().string();
                    parseCompanies(companiesJson);

                    // With no companies, error 401 is shown and the method returns before anything
                    // is saved, so the stored company list and last user stay as they were.
                    if (companyNames == null || companyNames.size() == 0) {
                      showError(401);
                      return;
                    }

                    CompaniesResponse companiesResponse = new CompaniesResponse();
                    companiesResponse.setTable(LoginPresenter.this.companies);
                    // Wrapped in a CompaniesResponse under the "companies" key, the same form and
                    // key loadStoredCompanies reads back.
                    SecurePrefs.saveSecureObject("companies", companiesResponse);
                    SecurePrefs.saveSecureObject("lastUser", username);
                    // When opened from a notification, only the credentials are kept in User and
                    // the main screen opens; no company is chosen and no login request is made
                    // here.
                    if (activity.getIntent() != null && activity.getIntent().getBooleanExtra("fromNotif", false)) { 
                      // Store credentials in user instance
                      User.getInstance().setPasswd(passwd);
                      User.getInstance().setEmail(username);
                      ((ConnectActivity) activity).goToMain(false);
                    } else {
                      // Let the user pick a company before logging in
                      ((ConnectActivity) activity)
                          .selectCompany(
                              () -> {
                                // The lambda reads selectedCompany when the activity runs it, not
                                // when it is created, so the activity's choice must already be
                                // stored in that field.
                                applyCompanyAndLogin(
                                    username,
                                    passwd,
                                    selectedCompany.getRootURL(),
                                    selectedCompany.getCompanyName());
                              });


                    }
                  } catch (IOException e) {
                    // Calling onFailure by hand sends read errors down the same 402 path as
                    // network failures.
                    onFailure(call, e);
                  }
                } else {
                  // A null body is treated as a failure and reported as 402.
                  onFailure(call, new Throwable());
                }
              }

              @Override
              public void onFailure(Call<ResponseBody> call, Throwable t) {
                showError(402);
              }
            });
  }



  public interface SuccessCallback {
    void onSuccess();
  }

  /**
   * The success callback runs only when the response carries a user table. The first user is
   * taken, given a fixed company name and a company URL made of the portal URL plus "guest/", then
   * stored. A null body, a null table or a network failure all report 404.
   */
  public void guestLogin(final SuccessCallback callback) {
    LoginClient.guestAccess()
        .enqueue(
            new Callback<UserResponse>() {
              @Override
              public void onResponse(Call<UserResponse> call, Response<UserResponse> response) {
                if (response.body() != null && response.body().getTable() != null) {
                  User user = response.body().getTable().get(0);
                  user.setCompanyName("Demo Corp"); // hardcoded for guest
                  user.putCompanyUrl(LoginClient.getPortalUrl() + "guest/");
                  User.updateUser(user);
                  callback.onSuccess();
                }

                // error case
                else {
                  showError(404);
                }
              }

              @Override
              public void onFailure(Call<UserResponse> call, Throwable t) {
                showError(404);
              }
            });
  }

  /**
   * Shows the progress view, then reads the stored email, encrypted token and company URL. The
   * token is decrypted, and only a non-null, non-empty result leads to a token login; otherwise
   * nothing further happens after the progress view appears.
   */
  public void autoLogin() {
    ((ConnectActivity) activity).showViewState(ConnectActivity.ViewState.PROGRESS);
    ((ConnectActivity) activity).updateProgress(25, 35);

    User user = User.getInstance();

    String email = SecurePrefs.getSecureObject("email", "", String.class);
    String token = SecurePrefs.getSecureObject("token", "", String.class);
    token = SecurePrefs.decrypt(token);
    String company = SecurePrefs.getSecureObject("company", "", String.class);

    // The "".equals form does not throw on null, and the null check keeps a missing token from
    // being treated as valid.
    if (!"".equals(token) && token != null) {
      user.putCompanyUrl(company);
      loginWithToken(email, token);
    }
  }

  /**
   * Sets no company itself, so userLoginCallback uses selectedCompany if set, otherwise the stored
   * company values; failures report 402.
   */
  public void loginWithPassword(String email, String passwd) {
    LoginClient.checkLogin(email, passwd).enqueue(userLoginCallback(402));
  }

  /**
   * Missing stored data yields the default empty CompaniesResponse, and a null table is replaced
   * by an empty list, so refreshCompanyLists and MyApplication get a non-null list from this path.
   */
  public void loadStoredCompanies() {
    CompaniesResponse companiesResponse =
        SecurePrefs.getSecureObject("companies", new CompaniesResponse(), CompaniesResponse.class);
    companies = (ArrayList<Company>) companiesResponse.getTable();
    if (companies == null) {
      companies = new ArrayList<>();
    }
    refreshCompanyLists();
  }

  /**
   * One factory serves every login so each caller picks its own error code: 403 for token, 402 for
   * password, 401 for SSO. On success the first user in the table is stored. The company URL and
   * name are then written to User.getInstance() after updateUser, so they land on the instance
   * that is current once the update is done.
   */
  private Callback<UserResponse> userLoginCallback(int errorCode) {
    return new Callback<UserResponse>() {
      @Override
      public void onResponse(Call<UserResponse> call, Response<UserResponse> response) {
        if (response.body() != null && response.body().getTable() != null) {
          // Store the logged-in user
          User.updateUser(response.body().getTable().get(0));

          String rootUrl;
          String companyName;
          if (selectedCompany != null) {
            rootUrl = selectedCompany.getRootURL();
            companyName = selectedCompany.getCompanyName();

            User.getInstance().putCompanyUrl(rootUrl);
            User.getInstance().setCompanyName(companyName);
          } else {
            // These are the keys autoLogin reads and logout clears, so after logout this branch
            // reads empty values.
            rootUrl = SecurePrefs.getSecureObject("company", String.class);
            companyName = SecurePrefs.getSecureObject("company_name", String.class);
            
            User.getInstance().putCompanyUrl(rootUrl);
            User.getInstance().setCompanyName(companyName);
          }

          // Call success login callback
          ((ConnectActivity) activity).onLoginSuccess();
        } else {
          showError(errorCode);
        }
      }

      @Override
      public void onFailure(Call<UserResponse> call, Throwable t) {
        showError(errorCode);
      }
    };
  }

  /**
   * Puts the chosen company on the user before the password login, so it is in place when the
   * response arrives.
   */
  private void applyCompanyAndLogin(String username, String passwd, String rootUrl, String name) {
    User.getInstance().putCompanyUrl(rootUrl);
    User.getInstance().setCompanyName(name);
    storeCredentialsAndLogin(username, passwd);
  }

  /**
   * Email and password are kept in User before the request is sent and stay there even if the
   * login fails.
   */
  private void storeCredentialsAndLogin(String email, String password) {
    User.getInstance().setPasswd(password);
    User.getInstance().setEmail(email);

    LoginClient.checkLogin(email, password).enqueue(userLoginCallback(402));
  }

  /**
   * Follows the same steps as loginAllInstances: parse, reject an empty list with 401, persist,
   * then pick a company. There is no notification shortcut and no credential storage, and the
   * final login uses the SSO hashes with error code 401.
   */
  public void loginSso(final String email, final String hash1, final String hash2) {
    LoginClient.checkLoginAllInstancesSSO(email, hash1, hash2)
        .enqueue(
            new Callback<ResponseBody>() {
              @Override
              public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                ((ConnectActivity) activity).updateProgress(25, 35);
                if (response.body() != null) {
                  // Load retrieved companies
                  String companiesJson;
                  try {
                    companiesJson = response.body().string();
                    parseCompanies(companiesJson);

                    if (companyNames == null || companyNames.size() == 0) {
                      showError(401);
                      return;
                    }

                    CompaniesResponse companiesResponse = new CompaniesResponse();
                    companiesResponse.setTable(LoginPresenter.this.companies);
                    SecurePrefs.saveSecureObject("companies", companiesResponse);

                    SecurePrefs.saveSecureObject("lastUser", email);

                    ((ConnectActivity) activity)
                        .selectCompany(() -> loginSsoWithCompany(email, hash1, hash2, selectedCompany));
                  } catch (IOException e) {
                    e.printStackTrace();
                    onFailure(call, e);
                  }
                } else {
                  onFailure(call, new Throwable());
                }
              }

              @Override
              public void onFailure(Call<ResponseBody> call, Throwable t) {
                showError(402);
              }
            });
  }

  /**
   * Errors reach the screen only when the activity is a ConnectActivity; with any other activity
   * they are dropped silently.
   */
  private void showError(int errorCode) {
    if (activity instanceof ConnectActivity) {
      ((ConnectActivity) activity).handleErrorCode(errorCode);
    }
  }

  public void applyCompanyConfig(String username, String token, String url) {
    SecurePrefs.saveObject("url", url);

    String cleanURL = "";
    if (url != null) {
      // A null url leaves cleanURL empty, and the config request is still sent.
      cleanURL = url.replace("https://", "").replace("/", "");
    }

    SecurePrefs.saveSecureObject("lastUser", username);
    ((ConnectActivity) activity).showViewState(ConnectActivity.ViewState.PROGRESS);

    LoginClient.getCompanyConfig(cleanURL)
        .enqueue(
            new Callback<ResponseBody>() {
              @Override
              public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.body() != null) {
                  String brandResp;
                  try {
                    brandResp = response.body().string();
                    // The pipe is escaped because split takes a regular expression, and an
                    // unescaped "|" would split between every character.
                    String[] tokens = brandResp.split("\\|");
                    if (tokens.length >= 3) {
                      if (companyBrand == null) {
                        companyBrand = new Company();
                      }
                      // Plain concatenation: a url ending in "/" gives url +
                      // "SharedFiles/logo-company-mobile.png"; without the slash the two run
                      // together.
                      companyBrand.setImgUrl(url + "SharedFiles/logo-company-mobile.png");
                      companyBrand.setShowSlider(tokens[1]);
                      companyBrand.setShowNews(tokens[2]);
                      User.getInstance().putCompanyUrl(url);
                    }

                    // Runs even when the response has fewer than three parts, in which case the
                    // brand and company URL are left unchanged.
                    loginWithToken(username, token);
                  } catch (IOException e) {
                    e.printStackTrace();
                    onFailure(call, e);
                  }
                } else {
                  onFailure(call, new Throwable());
                }
              }

              @Override
              public void onFailure(Call<ResponseBody> call, Throwable t) {
                showError(402);
              }
            });
  }

  /**
   * The activity supplies the callback, so how the SSO answer is shown is decided there.
   */
  public void checkSsoAvailability(final String email) {
    LoginClient.checkSsoEmail(email).enqueue(((ConnectActivity) activity).createSsoCallback());
  }

  /**
   * Puts the company on the user before the request; on success userLoginCallback writes it again
   * from selectedCompany.
   */
  private void loginSsoWithCompany(String username, String hash1, String hash2, Company company) {
    User.getInstance().putCompanyUrl(company.getRootURL());
    User.getInstance().setCompanyName(company.getCompanyName());
    LoginClient.checkLoginSSO(username, hash1, hash2).enqueue(userLoginCallback(401));
  }

  /**
   * Resets the in-memory user, then clears web storage and all cookies. The null passed to
   * removeAllCookies means no completion callback is requested. Saving the reset user and nulling
   * the company keys makes a later login without a selected company read empty company values.
   */
  public void logout() {
    User.getInstance().reset();
    WebStorage.getInstance().deleteAllData();

    CookieManager cookieManager = CookieManager.getInstance();
    cookieManager.removeAllCookies(null);

    SecurePrefs.saveSecureObject("user", User.getInstance());
    SecurePrefs.saveSecureObject("company", null);
    SecurePrefs.saveSecureObject("company_name", null);
  }
}
