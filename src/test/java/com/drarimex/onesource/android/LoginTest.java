package com.drarimex.onesource.android;

import static org.junit.Assert.assertEquals;

import com.drarimex.onesource.android.activity.MainActivity;
import com.drarimex.onesource.android.model.User;

import org.junit.Test;

public class LoginTest extends PortalTest {

    @Test
    public void passwordLoginWithCompanyChoiceOpensMain() {
        MainActivity main = login("alice@acme.example", "alice-pass", 1);
        assertEquals("Globex", User.getInstance().getCompanyName());
    }
}
