package com.fenvabex.utils.permission;

import android.content.Context;

import com.fenvabex.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Readable names of runtime permissions.
 */
public final class Permission {

    /**
     * Words in a permission's name and the name of the group they stand for, checked in order.
     */
    private static final Object[][] GROUPS = {
            {"CALENDAR", R.string.permission_name_calendar},
            {"CAMERA", R.string.permission_name_camera},
            {"CONTACTS", R.string.permission_name_contacts},
            {"GET_ACCOUNTS", R.string.permission_name_contacts},
            {"LOCATION", R.string.permission_name_location},
            {"RECORD_AUDIO", R.string.permission_name_microphone},
            {"PHONE", R.string.permission_name_phone},
            {"CALL", R.string.permission_name_phone},
            {"VOICEMAIL", R.string.permission_name_phone},
            {"BODY_SENSORS", R.string.permission_name_sensors},
            {"SMS", R.string.permission_name_sms},
            {"MMS", R.string.permission_name_sms},
            {"STORAGE", R.string.permission_name_storage},
            {"READ_MEDIA", R.string.permission_name_storage},
    };

    private Permission() {
    }

    /**
     * The group names of permissions, each once, in their order; a permission of no known group
     * is named by its last part (a.b.FOO gives FOO).
     */
    public static List<String> transformText(Context context, List<String> permissions) {
        List<String> names = new ArrayList<>();
        for (String permission : permissions) {
            // "android.permission.ACCESS_FINE_LOCATION" gives "ACCESS_FINE_LOCATION", and a name
            // without a dot is kept whole.
            String name = permission.substring(permission.lastIndexOf('.') + 1);
            for (Object[] group : GROUPS) {
                // A substring test where the first listed group wins. READ_PHONE_NUMBERS matches
                // PHONE and READ_CALL_LOG matches CALL, both the phone group.
                if (name.contains((String) group[0])) {
                    // The casts rely on every GROUPS row holding a String followed by a string
                    // resource id.
                    name = context.getString((Integer) group[1]);
                    break;
                }
            }
            // READ_CONTACTS and WRITE_CONTACTS give one name. Unknown names that repeat are merged
            // the same way.
            if (!names.contains(name)) {
                names.add(name);
            }
        }
        return names;
    }
}
