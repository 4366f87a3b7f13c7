package com.fenvabex.utils.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;

import com.fenvabex.modules.ModuleProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runtime permission requests and the app's settings page, for any context. The system's answers
 * come back through PermissionActivity, an invisible activity of this package, so the calling
 * activity needs no part in them. All calls are made on the main thread.
 */
public final class PermissionUtils {

    public interface Action {
        void onAction(List<String> permissions);
    }

    /**
     * Explains why permissions are needed; then calls executor.execute() to ask for them or
     * executor.cancel() to give up (which reports them denied).
     */
    public interface Rationale {
        void showRationale(Context context, List<String> permissions, RequestExecutor executor);
    }

    public interface RequestExecutor {
        void execute();

        void cancel();
    }

    public interface Comeback {
        void onComeback();
    }

    /**
     * Callbacks of open requests, by id. Each runs once and is then removed. Being static, they
     * are lost if the process restarts, and a late answer then runs nothing.
     */
    private static final Map<Integer, Runnable> PENDING = new HashMap<>();
    private static int lastId;

    private PermissionUtils() {
    }

    public static Options with(Context context) {
        return new Options(context);
    }

    /**
     * True for an empty list of permissions.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        return missing(context, permissions).isEmpty();
    }

    /**
     * After a refused request: true when one of the permissions was refused for good ("don't ask
     * again"), so only the settings page can still grant it.
     */
    public static boolean hasAlwaysDeniedPermission(Activity activity, List<String> deniedPermissions) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        for (String permission : deniedPermissions) {
            // This is also false for a permission never asked, which is why the answer holds only
            // after a refused request.
            if (!activity.shouldShowRequestPermissionRationale(permission)) {
                return true;
            }
        }
        return false;
    }

    private static List<String> missing(Context context, String... permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            // Checked for this process's pid and uid, so only this app's grants count.
            if (context.checkPermission(permission, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing;
    }

    /**
     * Opens PermissionActivity, which asks for permissions (or opens the settings page when
     * permissions is null); onReturn runs once its answer is back.
     */
    private static void launch(Context context, String[] permissions, Runnable onReturn) {
        int id = ++lastId;
        // Registered before the activity starts, so returned() always finds it.
        PENDING.put(id, onReturn);
        Intent intent = new Intent(context, PermissionActivity.class)
                .putExtra(PermissionActivity.EXTRA_ID, id);
        if (permissions != null) {
            intent.putExtra(PermissionActivity.EXTRA_PERMISSIONS, permissions);
        }
        // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK, or
        // startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    static void returned(int id) {
        // Removing the entry makes a second return with the same id do nothing.
        Runnable onReturn = PENDING.remove(id);
        if (onReturn != null) {
            onReturn.run();
        }
    }

    public static final class Options {
        private final Context context;

        private Options(Context context) {
            this.context = context;
        }

        public Runtime runtime() {
            return new Runtime(context);
        }
    }

    public static final class Runtime {
        private final Context context;

        private Runtime(Context context) {
            this.context = context;
        }

        public Request permission(String... permissions) {
            return new Request(context, permissions);
        }

        public Setting setting() {
            return new Setting(context);
        }
    }

    public static final class Request implements RequestExecutor {
        private final Context context;
        private final String[] permissions;
        private Rationale rationale;
        private Action onGranted;
        private Action onDenied;

        private Request(Context context, String[] permissions) {
            this.context = context;
            this.permissions = permissions;
        }

        public Request rationale(Rationale rationale) {
            this.rationale = rationale;
            return this;
        }

        public Request onGranted(Action onGranted) {
            this.onGranted = onGranted;
            return this;
        }

        public Request onDenied(Action onDenied) {
            this.onDenied = onDenied;
            return this;
        }

        /**
         * Granted permissions are reported at once. Otherwise the rationale comes first when the
         * player has refused one of them before, then the system asks.
         */
        public void start() {
            List<String> missing = missing(context, permissions);
            if (missing.isEmpty()) {
                deliver();
                return;
            }
            // shouldShowRequestPermissionRationale needs an activity. Without one, or without a
            // rationale, the system is asked at once.
            Activity activity = context instanceof Activity ? (Activity) context : ModuleProvider.get().activity;
            if (rationale != null && activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                List<String> explain = new ArrayList<>();
                for (String permission : missing) {
                    // Only permissions refused before, and not for good, are explained. A first
                    // request goes straight to the system.
                    if (activity.shouldShowRequestPermissionRationale(permission)) {
                        explain.add(permission);
                    }
                }
                if (!explain.isEmpty()) {
                    rationale.showRationale(activity, explain, this);
                    return;
                }
            }
            execute();
        }

        @Override
        public void execute() {
            // Checked again because some may have been granted while the rationale was shown. Only
            // the rest are asked for.
            List<String> missing = missing(context, permissions);
            launch(context, missing.toArray(new String[0]), this::deliver);
        }

        @Override
        public void cancel() {
            // Reports the permissions as they stand now, and any still missing reach onDenied.
            deliver();
        }

        private void deliver() {
            // Read from the system again, not from the dialog's answer, so a grant made elsewhere
            // counts too.
            List<String> denied = missing(context, permissions);
            if (denied.isEmpty()) {
                if (onGranted != null) {
                    // onGranted gets every asked permission, including those already held before
                    // this request.
                    onGranted.onAction(Arrays.asList(permissions));
                }
            } else if (onDenied != null) {
                onDenied.onAction(denied);
            }
        }
    }

    public static final class Setting {
        private final Context context;
        private Comeback onComeback;

        private Setting(Context context) {
            this.context = context;
        }

        public Setting onComeback(Comeback onComeback) {
            this.onComeback = onComeback;
            return this;
        }

        /**
         * Opens the app's settings page; onComeback runs when the player comes back from it.
         */
        public void start() {
            // onComeback is told nothing of what changed on the page. hasPermissions tells whether
            // a grant was made.
            launch(context, null, () -> {
                if (onComeback != null) {
                    onComeback.onComeback();
                }
            });
        }
    }
}
