// Stand-in of the host API (Forge): a config spec built from named values; each value holds its default until set.
package net.minecraftforge.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ForgeConfigSpec {
    private ForgeConfigSpec() {}

    public static class Builder {
        private final Map<String, ConfigValue<?>> values = new LinkedHashMap<>();
        private final List<String> path = new ArrayList<>();

        /** The comment a config file would show above the next value. */
        public Builder comment(String... lines) { return this; }

        private <V extends ConfigValue<?>> V add(String key, V value) {
            List<String> full = new ArrayList<>(path);
            full.add(key);
            value.path = List.copyOf(full);
            if (values.putIfAbsent(String.join(".", full), value) != null) {
                throw new IllegalArgumentException("Config key defined twice: " + full);
            }
            return value;
        }

        public BooleanValue define(String key, boolean defaultValue) { return add(key, new BooleanValue(defaultValue)); }
        /** A value that must be one of the given words. */
        public <T> ConfigValue<T> defineInList(String key, T defaultValue, Collection<? extends T> acceptable) {
            return add(key, new ConfigValue<>(defaultValue, List.copyOf(acceptable)));
        }
        public IntValue defineInRange(String key, int defaultValue, int min, int max) { return add(key, new IntValue(defaultValue, min, max)); }
        public DoubleValue defineInRange(String key, double defaultValue, double min, double max) { return add(key, new DoubleValue(defaultValue, min, max)); }

        /**
         * The spec built here keeps none of the defined values, unlike Forge's, whose spec holds
         * them.
         */
        public ForgeConfigSpec build() { return new ForgeConfigSpec(); }
    }

    public static class ConfigValue<T> {
        private final T defaultValue;
        private final List<? extends T> acceptable;
        private volatile T value;
        List<String> path;

        ConfigValue(T defaultValue, List<? extends T> acceptable) {
            this.defaultValue = defaultValue;
            this.acceptable = acceptable;
            this.value = defaultValue;
        }

        public T get() { return value; }
        /** Sets the value as a loaded config file would (an invalid value falls back to the default). */
        public void set(T v) { value = isValid(v) ? v : defaultValue; }
        public T getDefault() { return defaultValue; }
        protected boolean isValid(T v) { return v != null && (acceptable == null || acceptable.contains(v)); }

        @Override public String toString() { return String.join(".", path) + "=" + value; }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(boolean d) { super(d, Arrays.asList(true, false)); }
    }

    public static class IntValue extends ConfigValue<Integer> {
        public final int min, max;
        IntValue(int d, int min, int max) { super(d, null); this.min = min; this.max = max; }
        @Override protected boolean isValid(Integer v) { return v != null && v >= min && v <= max; }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        public final double min, max;
        DoubleValue(double d, double min, double max) { super(d, null); this.min = min; this.max = max; }
        @Override protected boolean isValid(Double v) { return v != null && v >= min && v <= max; }
    }
}
