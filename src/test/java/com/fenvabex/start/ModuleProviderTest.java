/*
 * Creates three test modules through ModuleProvider: one with a high priority, one below zero and
 * one with no annotation. It then checks where sorting places them next to the manifest's
 * MainModule. It also checks that repeated lookups, by class or by class name, return the same
 * single instance and never grow the list.
 */
package com.fenvabex.start;

import com.fenvabex.iap.AbstractGameIapModule;
import com.fenvabex.modules.IModule;
import com.fenvabex.modules.MainModule;
import com.fenvabex.modules.ModulePriority;
import com.fenvabex.modules.ModuleProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ModuleProviderTest {

    /**
     * 2000 is above MainModule's 1000, so this module sorts to the front.
     */
    @ModulePriority(2000)
    public static class High extends AbstractGameIapModule {
    }

    @ModulePriority(-5)
    public static class Negative extends AbstractGameIapModule {
    }

    public static class Plain extends AbstractGameIapModule {
    }

    @Test
    public void higherPriorityFirstAndUnannotatedLastInCreationOrder() {
        ModuleProvider provider = ModuleProvider.get();
        Plain plain = provider.getGameModule(Plain.class);
        Negative negative = provider.getGameModule(Negative.class);
        High high = provider.getGameModule(High.class);
        // Sorting is a separate call, and the order is only checked after it.
        provider.sortModulesMap();

        List<IModule> modules = provider.getGameModules();
        assertSame(high, modules.get(0));
        assertTrue(modules.get(1) instanceof MainModule);
        assertSame(negative, modules.get(2)); // annotated, even below zero, before unannotated
        assertSame(plain, modules.get(modules.size() - 1)); // created after the manifest's
    }

    @Test
    public void eachModuleIsCreatedOnceByClassOrName() {
        ModuleProvider provider = ModuleProvider.get();
        Plain plain = provider.getGameModule(Plain.class);
        assertSame(plain, provider.getGameModule(Plain.class.getName()));
        assertSame(plain, provider.getGameModule(Plain.class));
        int count = provider.getGameModules().size();
        // Asking for a class that already has an instance must not add a second entry.
        provider.getGameModule(MainModule.class);
        assertEquals(count, provider.getGameModules().size());

        // This class name gives null rather than a module, and the module count stays the same.
        assertNull(provider.getGameModule("com.fenvabex.libmoduoversea.MDOverseaModule"));
        assertEquals(count, provider.getGameModules().size());
    }
}
