package com.gallenor.util;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

/**
 * Reflection-only reads of Create Big Cannons projectile state. Compiles without CBC; a missing
 * field or any failure reads as the neutral answer.
 */
public final class CBCReflect {
    /** The {@code fuze} field per projectile class (looked up along the superclass chain); empty when absent. */
    private static final Map<Class<?>, Optional<Field>> FUZE_FIELDS = new ConcurrentHashMap<>();

    /** Whether the shell carries a fuze: its {@code fuze} field holds a non-empty stack. */
    public static boolean hasFuze(Entity projectile) {
        try {
            Field f = FUZE_FIELDS.computeIfAbsent(projectile.getClass(), CBCReflect::findFuzeField).orElse(null);
            if (f == null) return false;
            Object fuze = f.get(projectile);
            if (fuze instanceof ItemStack stack) return !stack.m_41619_();
            return fuze != null;
        } catch (Throwable t) {
            return false;
        }
    }

    private static Optional<Field> findFuzeField(Class<?> cls) {
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField("fuze");
                f.setAccessible(true);
                return Optional.of(f);
            } catch (Throwable ignored) {
                // next superclass
            }
        }
        return Optional.empty();
    }

    private CBCReflect() {}
}
