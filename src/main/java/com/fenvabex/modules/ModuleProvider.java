package com.fenvabex.modules;

import android.app.Activity;
import android.util.Log;

import com.fenvabex.MyApplication;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The process-wide holder of the application, the game activity and the game modules. Each module
 * is created once, by its class name, and the same one is returned after.
 */
public final class ModuleProvider {

    private static final String TAG = "ModuleProvider";
    private static final ModuleProvider INSTANCE = new ModuleProvider();

    public MyApplication application;
    public Activity activity;

    /**
     * Keeps the modules in creation order, which the stable sort keeps for equal priorities.
     */
    private final Map<String, IModule> modules = new LinkedHashMap<>();
    /** The application the modules were made under; they belong to it. */
    private MyApplication modulesApplication;

    private ModuleProvider() {
    }

    public static ModuleProvider get() {
        return INSTANCE;
    }

    public Activity getActivity() {
        return activity;
    }

    @SuppressWarnings("unchecked")
    public <T extends IModule> T getGameModule(Class<T> moduleClass) {
        // The cast holds because each stored module was made from the class of its own name.
        return (T) getGameModule(moduleClass.getName());
    }

    /**
     * Null, logged, when the class is missing or can't be made (it needs a public constructor
     * without arguments).
     */
    public synchronized IModule getGameModule(String className) {
        dropModulesOfOldApplication();
        IModule module = modules.get(className);
        if (module == null) {
            try {
                // A ClassCastException means the class is not an IModule. Nothing is stored then,
                // so the next call tries again.
                module = (IModule) Class.forName(className).getDeclaredConstructor().newInstance();
                modules.put(className, module);
            } catch (ReflectiveOperationException | ClassCastException e) {
                Log.w(TAG, "game module " + className + " not created", e);
            }
        }
        return module;
    }

    /** The modules, higher priority first. */
    public synchronized List<IModule> getGameModules() {
        dropModulesOfOldApplication();
        List<IModule> list = new ArrayList<>(modules.values());
        // A stable sort: modules of equal priority keep the order they were created in.
        list.sort(Comparator.comparingLong(ModuleProvider::order));
        return list;
    }

    /** Puts the stored modules in priority order. */
    public synchronized void sortModulesMap() {
        // getGameModules returns a new list, so clearing the map below leaves it intact.
        List<IModule> sorted = getGameModules();
        modules.clear();
        for (IModule module : sorted) {
            // Stored under the same key it was created under.
            modules.put(module.getClass().getName(), module);
        }
    }

    /** Drops the activity once it is destroyed; the modules stay for the next one. */
    public synchronized void recycle() {
        activity = null;
    }

    /**
     * A process has one application, so this drops nothing there; a host that makes a new
     * application in the same process (Robolectric, per test) gets new modules for it.
     */
    private void dropModulesOfOldApplication() {
        // An identity check. Modules asked for before application is set belong to null and are
        // dropped once it is set.
        if (modulesApplication != application) {
            modules.clear();
            modulesApplication = application;
        }
    }

    private static long order(IModule module) {
        ModulePriority priority = module.getClass().getAnnotation(ModulePriority.class);
        // Unannotated modules sort after every annotated one, whatever its value.
        return priority == null ? Long.MAX_VALUE : -(long) priority.value();
    }
}
