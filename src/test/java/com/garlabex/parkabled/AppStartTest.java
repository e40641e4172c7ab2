/*
 * Launches the app and checks that it starts on the map, with a drawer of six items. It then
 * switches screens through the drawer, the forgot-password button and the home action, and checks
 * the title and the visible fragment each time.
 */
package com.garlabex.parkabled;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListAdapter;
import android.widget.ListView;

import com.garlabex.parkabled.menu.fragments.LoginFragment;
import com.garlabex.parkabled.menu.fragments.MainMapFragment;
import com.garlabex.parkabled.menu.fragments.RegisterFragment;
import com.garlabex.parkabled.menu.fragments.ResetPasswordFragment;

import org.junit.Test;

public class AppStartTest extends AppTestBase {

    @Test
    public void opensOnTheMapAndSwitchesScreens() throws Exception {
        launch();
        assertEquals(string(R.string.app_name), title());
        assertNotNull(screen(MainMapFragment.class));

        ListAdapter items = ((ListView) view(R.id.navigation_drawer)).getAdapter();
        // Six rows: the app name at position 0, then the five sections in the order
        // NavigationDrawerFragment builds them.
        assertEquals(6, items.getCount());
        assertEquals(string(R.string.title_section1), items.getItem(1));
        assertEquals(string(R.string.title_section5), items.getItem(5));

        select(1);
        assertEquals(string(R.string.title_section1), title());
        assertNotNull(screen(RegisterFragment.class));
        assertNull(screen(MainMapFragment.class));

        select(2);
        assertEquals(string(R.string.title_section2), title());
        assertNotNull(screen(LoginFragment.class));
        assertNull(screen(RegisterFragment.class));

        // The forgot-password button on the login screen opens the reset screen, titled
        // title_section6.
        click(R.id.forgot_pwd);
        assertEquals(string(R.string.title_section6), title());
        assertNotNull(screen(ResetPasswordFragment.class));

        // The home action brings the map back as the visible screen and removes the reset screen.
        clickAction(R.id.action_home);
        assertEquals(string(R.string.app_name), title());
        assertTrue(screen(MainMapFragment.class).isVisible());
        assertNull(screen(ResetPasswordFragment.class));
    }
}
