/*
 * Opens the login screen from menu entry 2, types a name and password, and compares the
 * authorization header with a fixed literal. Any trailing line break in the header would fail the
 * test.
 */
package com.garlabex.parkabled.menu.fragments;

import static org.junit.Assert.assertEquals;

import com.garlabex.parkabled.AppTestBase;
import com.garlabex.parkabled.R;

import org.junit.Test;

/** The header the login screen builds: the stand-in server never sees the line break it may end in. */
public class LoginFragmentTest extends AppTestBase {

    @Test
    public void theBasicHeaderHasNoLineBreak() throws Exception {
        launch();
        select(2);
        type(R.id.login_username, "alice");
        type(R.id.login_pwd, "secret");
        assertEquals("Basic YWxpY2U6c2VjcmV0", screen(LoginFragment.class).getHeaders().get("authorization"));
    }
}
