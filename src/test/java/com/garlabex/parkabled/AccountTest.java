/*
 * Runs the account flows of MainActivity against BackendServer: registering, logging in and out,
 * requesting and setting a new password, and refreshing the session. Each test drives the screens
 * through the helpers of AppTestBase. It then checks the alert message, the login values stored in
 * the preferences, and which drawer rows are enabled. Some tests also call the server directly
 * through HTTPUtils, to create a user beforehand or to check afterwards what the server accepts.
 */
package com.garlabex.parkabled;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Base64;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.garlabex.parkabled.menu.fragments.LoginFragment;
import com.garlabex.parkabled.menu.fragments.MainMapFragment;
import com.garlabex.parkabled.menu.fragments.NewParkingFragment;
import com.garlabex.parkabled.utils.Constants;
import com.garlabex.parkabled.utils.HTTPUtils;

import java.util.HashMap;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class AccountTest extends AppTestBase {

    private SharedPreferences prefs() {
        return activity.getPrefs();
    }

    /**
     * Reads the adapter from the drawer fragment, so isEnabled on it reflects the activity's
     * current login state.
     */
    private ArrayAdapter<String> drawerItems() {
        return ((NavigationDrawerFragment) activity.getFragmentManager()
                .findFragmentById(R.id.navigation_drawer)).itemAdapter;
    }

    /**
     * Checks the login from both sides: the stored username and tokens, and the drawer, where
     * Register and Log in are disabled and Log out is enabled.
     */
    private void assertLoggedIn(String username) {
        assertEquals(username, prefs().getString("username", null));
        assertNotNull(prefs().getString(Constants.ACCESS_TOKEN, null));
        assertNotNull(prefs().getString(Constants.REFRESH_TOKEN, null));
        assertFalse(drawerItems().isEnabled(1));
        assertFalse(drawerItems().isEnabled(2));
        assertTrue(drawerItems().isEnabled(3));
    }

    /**
     * The confirmation is typed before the email field gets focus, so register can check what
     * happens to a mismatched confirmation when focus moves.
     */
    private void fillRegister(String username, String password, String confirmation, String email) {
        type(R.id.reg_username, username);
        type(R.id.reg_pwd, password);
        type(R.id.reg_conpwd, confirmation);
        view(R.id.reg_email).requestFocus();
        type(R.id.reg_email, email);
    }

    /**
     * Sends a Basic authorization header built from "username:password" in Base64. NO_WRAP keeps
     * line breaks out of the header value. Only the HTTP status is returned.
     */
    private int loginStatus(String username, String password) throws Exception {
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put(Constants.AUTHORIZATION_LOWER, Constants.BASIC
                + Base64.encodeToString((username + ":" + password).getBytes(), Base64.NO_WRAP));
        return HTTPUtils.getHttpGetResponse(Constants.LOGIN_SERVICE_URL, headers).getStatusLine().getStatusCode();
    }

    @Test
    public void register() throws Exception {
        launch();
        // Drawer position 1 opens the register screen.
        select(1);
        fillRegister("alice", "secret", "other", "alice@example.com");
        // the confirmation that differs is emptied when the email field gains focus
        assertEquals("", ((TextView) view(R.id.reg_conpwd)).getText().toString());
        assertFalse(view(R.id.save_reg).isEnabled());
        type(R.id.reg_conpwd, "secret");
        // The save button is enabled only while the password and the confirmation match.
        assertTrue(view(R.id.save_reg).isEnabled());
        // a password changed after the email no longer matches
        type(R.id.reg_pwd, "secret2");
        assertFalse(view(R.id.save_reg).isEnabled());
        type(R.id.reg_pwd, "secret");

        // Completes a successful registration, which must also log the user in and return to the
        // map, whose title is app_name.
        click(R.id.save_reg);
        AlertDialog alert = alert();
        assertEquals(string(R.string.reg_success), message(alert));
        press(alert, AlertDialog.BUTTON_POSITIVE);
        assertLoggedIn("alice");
        assertEquals(string(R.string.app_name), title());
    }

    @Test
    public void registerFailures() throws Exception {
        // Creates the user beforehand, so the app's request for the same username is refused.
        registerOnServer("alice", "secret", "alice@example.com");
        launch();
        select(1);
        fillRegister("alice", "pw", "pw", "other@example.com");
        click(R.id.save_reg);
        assertEquals(string(R.string.reg_failed_user_exist), message(alert()));

        press(alert(), AlertDialog.BUTTON_POSITIVE);
        // A username of a single space is refused, and the server's reason is appended to the
        // reg_failed message.
        fillRegister(" ", "pw", "pw", "bob@example.com");
        click(R.id.save_reg);
        assertEquals(string(R.string.reg_failed) + " The username is missing.", message(alert()));
        // Neither failure stores a username.
        assertNull(prefs().getString("username", null));
    }

    @Test
    public void logIn() throws Exception {
        registerOnServer("alice", "secret", "alice@example.com");
        launch();
        // Drawer position 2 opens the login screen.
        select(2);
        type(R.id.login_username, "alice");
        type(R.id.login_pwd, "wrong");
        click(R.id.save_login);
        AlertDialog alert = alert();
        assertEquals(string(R.string.login_failed), message(alert));
        press(alert, AlertDialog.BUTTON_POSITIVE);
        // A failed login stores neither a token nor a username.
        assertNull(prefs().getString(Constants.ACCESS_TOKEN, null));
        assertNull(prefs().getString("username", null));

        // Only the password is typed again; the username field keeps its text after the failure
        // alert.
        type(R.id.login_pwd, "secret");
        click(R.id.save_login);
        assertEquals(string(R.string.successfully_logged), message(alert()));
        assertLoggedIn("alice");
    }

    @Test
    public void logOut() throws Exception {
        launchLoggedIn();
        // The token is kept before logging out, so the server can be asked about it afterwards.
        final String token = prefs().getString(Constants.ACCESS_TOKEN, null);

        // Drawer position 3 logs out directly, without opening a form, and the alert follows.
        select(3);
        assertEquals(string(R.string.logout_success), message(alert()));
        assertNull(prefs().getString(Constants.ACCESS_TOKEN, null));
        assertNull(prefs().getString(Constants.REFRESH_TOKEN, null));
        assertNull(prefs().getString("username", null));
        // After logout the drawer enables Log in again and disables Log out.
        assertTrue(drawerItems().isEnabled(2));
        assertFalse(drawerItems().isEnabled(3));
        // A vote on an unknown spot answers 400 while the token works, 401 once it is logged out.
        waitUntil("the server to drop the token", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put(Constants.AUTHORIZATION, Constants.BEARER + token);
                return HTTPUtils.getHttpPostResponse(Constants.VOTE_PARKING_EXIST_URL, "{\"id\": \"none\"}",
                        headers, null).getStatusLine().getStatusCode() == 401;
            }
        });
        // The home action leads back to the map screen.
        clickAction(R.id.action_home);
        assertEquals(string(R.string.app_name), title());
        assertNotNull(screen(MainMapFragment.class));
    }

    @Test
    public void requestPasswordReset() throws Exception {
        registerOnServer("alice", "secret", "alice@example.com");
        launch();
        select(2);
        click(R.id.forgot_pwd);
        // Starts with an address no user has: the request must fail and the server must send no
        // mail.
        type(R.id.reset_email, "nobody@example.com");
        click(R.id.save_reset);
        AlertDialog alert = alert();
        assertEquals(string(R.string.request_pwd_reset_fail), message(alert));
        press(alert, AlertDialog.BUTTON_POSITIVE);
        assertTrue(server.mails.isEmpty());

        type(R.id.reset_email, "alice@example.com");
        click(R.id.save_reset);
        assertEquals(string(R.string.request_pwd_reset_success), message(alert()));
        // The mail's link names the user, carries the email percent-encoded, and adds an sptoken
        // parameter.
        assertTrue(server.mails.get(0).contains("parkabled://newpassword?username=alice&email=alice%40example.com&sptoken="));
    }

    @Test
    public void setNewPasswordFromTheLink() throws Exception {
        registerOnServer("alice", "secret", "alice@example.com");
        // Requests the reset mail directly from the server, so the test starts from the link
        // rather than from the app's form.
        HTTPUtils.getHttpGetResponse(Constants.PASSWORD_RESET_REQUEST + "alice@example.com", null);
        String mail = server.mails.get(0);
        // The link is taken from the mail, from its scheme onward, with the trailing whitespace
        // trimmed.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(mail.substring(mail.indexOf("parkabled://")).trim()));
        // the link opens what the manifest's intent filter names
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0);
        link.setClassName(target.activityInfo.packageName, target.activityInfo.name);
        launch(link);

        assertEquals(string(R.string.title_section7), title());
        // The new-password screen fills the username and email from the link's query.
        assertEquals("alice", ((TextView) view(R.id.newpwd_username)).getText().toString());
        assertEquals("alice@example.com", ((TextView) view(R.id.newpwd_email)).getText().toString());
        type(R.id.newpwd_pwd, "newsecret");
        // A confirmation that is one character short keeps the save button disabled.
        type(R.id.newpwd_conpwd, "newsecre");
        assertFalse(view(R.id.save_newpwd).isEnabled());
        type(R.id.newpwd_conpwd, "newsecret");
        assertTrue(view(R.id.save_newpwd).isEnabled());

        click(R.id.save_newpwd);
        assertEquals(string(R.string.pwd_chg_successful), message(alert()));
        assertLoggedIn("alice");
        // After the change the server refuses the old password with 403 and accepts the new one
        // with 200.
        assertEquals(403, loginStatus("alice", "secret"));
        assertEquals(200, loginStatus("alice", "newsecret"));
    }

    @Test
    public void serverUnreachable() throws Exception {
        // The intent names MainActivity itself, so the app can be launched while the server is
        // down.
        Intent link = new Intent(Intent.ACTION_VIEW,
                Uri.parse("parkabled://newpassword?username=alice&email=alice%40example.com&sptoken=t"));
        link.setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
        // The server is stopped before launch, so every request the app makes fails to connect.
        server.stop();
        launch(link);
        type(R.id.newpwd_pwd, "newsecret");
        type(R.id.newpwd_conpwd, "newsecret");
        click(R.id.save_newpwd);
        AlertDialog alert = alert();
        assertEquals(string(R.string.pwd_chg_failed), message(alert));
        press(alert, AlertDialog.BUTTON_POSITIVE);
        // After a failed change the app stays on the new-password screen.
        assertEquals(string(R.string.title_section7), title());

        select(1);
        fillRegister("alice", "secret", "secret", "alice@example.com");
        click(R.id.save_reg);
        // With no server answer the message is reg_failed with nothing appended, and the register
        // screen stays open.
        assertEquals(string(R.string.reg_failed), message(alert()));
        assertEquals(string(R.string.title_section1), title());
    }

    @Test
    public void keepTheSession() throws Exception {
        launchLoggedIn();
        final String expired = prefs().getString(Constants.ACCESS_TOKEN, null);
        // Puts the access-token expiry one second in the past while the refresh token is still
        // valid.
        activity.addPrefsLong(Constants.ACCESS_TOKEN_EXPIRY, System.currentTimeMillis() - 1000);

        // Opening the new-parking screen at position 4 must bring a new access token with an
        // expiry in the future.
        select(4);
        assertNotNull(screen(NewParkingFragment.class));
        waitUntil("a new access token", new Callable<Boolean>() {
            public Boolean call() {
                return !expired.equals(prefs().getString(Constants.ACCESS_TOKEN, expired));
            }
        });
        assertTrue(prefs().getLong(Constants.ACCESS_TOKEN_EXPIRY, 0) > System.currentTimeMillis());

        // Now the refresh token has expired as well.
        activity.addPrefsLong(Constants.REFRESH_TOKEN_EXPIRY, System.currentTimeMillis() - 1000);
        // Goes to the map first, so that position 4 is selected again from another screen.
        select(0);
        select(4);
        assertEquals(string(R.string.session_expired), message(alert()));
        // An expired session logs the user out, shows session_expired, and opens the login screen.
        assertEquals(string(R.string.title_section2), title());
        assertNotNull(screen(LoginFragment.class));
        assertNull(prefs().getString("username", null));
    }
}
