package tech.alsanex.obdeto.util;

import android.util.Patterns;

public class Utils {
    /**
     * True for a well-formed e-mail address.
     */
    public static boolean validate(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
