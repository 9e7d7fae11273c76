package com.gallenor.ballistics;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import net.minecraft.world.entity.Entity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sorts the shells of other mods by their class names, with no compile link to them.
 *
 * <p>The caliber class comes from the first class up the hierarchy whose name (lower case,
 * underscores dropped) names a gun family: {@code heavyautocannon}, {@code autocannon},
 * {@code mediumcannon}, {@code lightcannon} (small-medium), {@code smallcannon}; anything else is
 * a big-cannon shell. The filler comes from the words of the class names (CamelCase, acronyms
 * and underscores split): {@code HE}, {@code HEAT}, {@code HESH}, {@code APHE}, {@code Flak},
 * {@code Shrapnel}, {@code Explosive} mean explosive; {@code APHE}, or {@code AP} with
 * {@code Shell} (an armour-piercing shell with a bursting charge), mean APHE.
 */
public final class ProjectileClassifier {
    private static final Logger LOG = LoggerFactory.getLogger("CBCTB/ProjectileClassifier");

    public enum CaliberClass { BIG, MEDIUM, SMALL_MEDIUM, SMALL, HEAVY_AUTOCANNON, AUTOCANNON }

    private static final Set<String> EXPLOSIVE_WORDS =
            Set.of("he", "heat", "hesh", "aphe", "flak", "shrapnel", "explosive");

    /** The caliber class of {@code projectile}; {@code log} reports the decision. */
    public static CaliberClass classify(Entity projectile, boolean log) {
        CaliberClass result = CaliberClass.BIG;
        for (Class<?> c = projectile.getClass(); c != null && c != Entity.class; c = c.getSuperclass()) {
            CaliberClass family = family(c.getName().toLowerCase(Locale.ROOT).replace("_", ""));
            if (family != null) {
                result = family;
                break;
            }
        }
        if (log) {
            LOG.info("[ctb] {} classified as {}", projectile.getClass().getName(), result);
        }
        return result;
    }

    /** Whether the shell carries an explosive filler (HE, HEAT, HESH, APHE, flak, shrapnel). */
    public static boolean isExplosiveShell(Entity projectile) {
        for (Class<?> c = projectile.getClass(); c != null && c != Entity.class; c = c.getSuperclass()) {
            Set<String> words = words(c.getSimpleName());
            if (words.stream().anyMatch(EXPLOSIVE_WORDS::contains) || isAphe(words)) return true;
        }
        return false;
    }

    /** Whether the shell is armour-piercing with a bursting charge (APHE). */
    public static boolean isApheType(Entity projectile) {
        for (Class<?> c = projectile.getClass(); c != null && c != Entity.class; c = c.getSuperclass()) {
            if (isAphe(words(c.getSimpleName()))) return true;
        }
        return false;
    }

    private static CaliberClass family(String name) {
        // heavyautocannon before autocannon, which it contains.
        if (name.contains("heavyautocannon")) return CaliberClass.HEAVY_AUTOCANNON;
        if (name.contains("autocannon")) return CaliberClass.AUTOCANNON;
        if (name.contains("mediumcannon")) return CaliberClass.MEDIUM;
        if (name.contains("lightcannon")) return CaliberClass.SMALL_MEDIUM;
        if (name.contains("smallcannon")) return CaliberClass.SMALL;
        return null;
    }

    private static boolean isAphe(Set<String> words) {
        return words.contains("aphe") || (words.contains("ap") && words.contains("shell"));
    }

    /** Lower-case words of a class name: "APHEShellProjectile" → aphe, shell, projectile. */
    private static Set<String> words(String simpleName) {
        Set<String> out = new HashSet<>();
        for (String w : simpleName.split("(?<=[a-z0-9])(?=[A-Z])|(?<=[A-Z])(?=[A-Z][a-z])|_")) {
            if (!w.isEmpty()) out.add(w.toLowerCase(Locale.ROOT));
        }
        return out;
    }

    private ProjectileClassifier() {}
}
