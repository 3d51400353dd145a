/*
 * Plain holder for a remote endpoint URL, a local callback URL and a company value. Each setter
 * stores its value unchanged and each getter returns it. All three fields start null.
 */
package com.drarimex.onesource.android.model;

public class SSO {

    private String remoteEndPointUrl;
    private String localCallBackUrl;
    /**
     * Field name is capitalised, so setCompany assigns it without this.
     */
    private String Company;

    public String getCompany() {
        return Company;
    }

    public String getLocalCallBackUrl() {
        return localCallBackUrl;
    }

    public String getRemoteEndPointUrl() {
        return remoteEndPointUrl;
    }

    public void setCompany(String company) {
        Company = company;
    }

    public void setLocalCallBackUrl(String localCallBackUrl) {
        this.localCallBackUrl = localCallBackUrl;
    }

    public void setRemoteEndPointUrl(String remoteEndPointUrl) {
        this.remoteEndPointUrl = remoteEndPointUrl;
    }
}
