/*
 * Checks under Robolectric that the app's launcher entry resolves to LoginActivity, and that the
 * login screen, once set up, has its user, password and login views.
 */
package tech.alsanex.obdeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import tech.alsanex.obdeto.activity.LoginActivity;

public class StartTest extends AppTest {

    @Test
    public void launcherStartsLoginWithItsLayout() {
        // Limiting the main/launcher intent to the app's own package means only this app's
        // launcher activity can match.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        // If nothing resolves, launcher is null and this line throws a NullPointerException
        // instead of failing the assertion.
        assertEquals(LoginActivity.class.getName(), launcher.activityInfo.name);
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        assertNotNull(login.findViewById(R.id.user));
        assertNotNull(login.findViewById(R.id.password));
        assertNotNull(login.findViewById(R.id.login));
    }
}
