/*
 * Keeps an ordered list of named settings built by Builder, reads them from a .properties file and
 * writes them back with their comments. The Builder fixes the names and their order and throws on
 * a duplicate name. load resets every setting, takes each value the file holds through the
 * setting's own read and allows checks, and rewrites the file when something was missing or
 * refused. set changes one setting from text the same way, and values reports them all as text.
 */
package dev.samp.sampphysics.api;

import dev.samp.sampphysics.Engine;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.jetbrains.annotations.Nullable;

/**
 * Settings kept in a commented .properties file: ranges, switches and choices. A value out of its
 * range or that does not read is refused and the one before it stays.
 */
public final class SettingsFile {
    /**
     * Fixed once built, from List.copyOf in Builder.build; its order is the order of the file and
     * of values().
     */
    private final List<Option> options;

    private SettingsFile(final List<Option> options) {
        this.options = options;
    }

    /** One setting: its name in the file, its value, its range (null for others) and its comment lines. */
    public record Option(String pathTo, Setting<?> value, @Nullable Object min, @Nullable Object max, List<String> comments) {
    }

    public List<Option> options() {
        return options;
    }

    /** Every setting's value as text, by name, in the order the settings were added. */
    public Map<String, String> values() {
        // A LinkedHashMap so the keys come out in the settings' order.
        final Map<String, String> values = new LinkedHashMap<>();
        for (final Option option : options) values.put(option.pathTo(), String.valueOf(option.value().get()));
        return values;
    }

    /** Sets a setting from text; false when there is no such setting or the text is refused. */
    public boolean set(final String path, final String text) {
        // A plain search by name; names are unique, as Builder.add refuses a second one.
        for (final Option option : options) {
            if (option.pathTo().equals(path)) return take(option.value(), text);
        }
        return false;
    }

    /** Reads the file; settings it lacks or holds badly keep their defaults, and the file is then written again. */
    public void load(final Path file) {
        // Defaults first, so a setting the file lacks does not keep a value from an earlier load
        // or set.
        for (final Option option : options) option.value().reset();
        boolean rewrite = !Files.isRegularFile(file);
        if (!rewrite) {
            final Properties read = new Properties();
            try (Reader in = Files.newBufferedReader(file)) {
                read.load(in);
            } catch (IOException | IllegalArgumentException broken) {
                Engine.LOGGER.warn("Could not read the settings file {}, using the defaults: {}", file, broken.toString());
                // Leaves without writing, so an unreadable file is kept as it is and every setting
                // stays at its default.
                return;
            }
            for (final Option option : options) {
                final String text = read.getProperty(option.pathTo());
                // A missing key only marks the file for rewriting; a refused one also warns. For a
                // range 0 to 1 holding "2", read gives 2.0, allows refuses it, the default stays
                // and the file is rewritten with it.
                if (text == null || !take(option.value(), text)) {
                    if (text != null) Engine.LOGGER.warn("{} in {} cannot be {}, it stays {}", option.pathTo(), file, text, option.value().get());
                    rewrite = true;
                }
            }
        }
        // Writing again adds the missing settings with their comments and, since only known
        // settings are written, drops keys the list does not have.
        if (rewrite) writeOut(file);
    }

    /** Writes every setting with its comments to the file. */
    public void writeOut(final Path file) {
        // Each setting becomes its comment lines, a line from about() with the default, then
        // name=current value and a blank line; for a range 0 to 1 with default 0.5 that reads "# A
        // number from 0.0 to 1.0, default 0.5" and "name=0.5".
        final StringBuilder text = new StringBuilder();
        for (final Option option : options) {
            for (final String line : option.comments()) text.append("# ").append(line).append('\n');
            text.append("# ").append(option.value().about()).append(", default ").append(option.value().standard()).append('\n');
            text.append(option.pathTo()).append('=').append(option.value().get()).append("\n\n");
        }
        try {
            // getParent is null for a bare file name, which needs no folder.
            if (file.getParent() != null) Files.createDirectories(file.getParent());
            Files.writeString(file, text);
        } catch (IOException failed) {
            // A failed write is only logged; the values in memory stay as they are.
            Engine.LOGGER.error("Could not write the settings file {}: {}", file, failed.toString());
        }
    }

    private static <T> boolean take(final Setting<T> setting, final String text) {
        // Surrounding spaces are ignored; read gives null for text that does not parse, and set
        // then checks the range or choices.
        final T value = setting.read(text.trim());
        return value != null && setting.set(value);
    }

    /** A setting's value and default. */
    public abstract static class Setting<T> {
        private final T standard;
        /**
         * Starts at the default, and reset puts it back there.
         */
        private T value;

        Setting(final T standard) {
            this.standard = standard;
            this.value = standard;
        }

        public T get() {
            return value;
        }

        public T standard() {
            return standard;
        }

        /** Takes the value when it is allowed; false leaves the one before. */
        public boolean set(final T wanted) {
            // A refused value leaves the value before unchanged and reports false.
            if (!allows(wanted)) return false;
            value = wanted;
            return true;
        }

        void reset() {
            value = standard;
        }

        /**
         * Settings without a range accept any value they can read.
         */
        boolean allows(final T wanted) {
            return true;
        }

        @Nullable
        abstract T read(String text);

        /** What the setting may be, for the file's comment. */
        abstract String about();
    }

    public static final class NumberSetting extends Setting<Double> {
        private final double min, max;

        NumberSetting(final double standard, final double min, final double max) {
            super(standard);
            this.min = min;
            this.max = max;
        }

        @Override
        boolean allows(final Double wanted) {
            // Both ends count. "NaN" parses but fails both comparisons, so it is refused.
            return wanted >= min && wanted <= max;
        }

        @Override
        @Nullable
        Double read(final String text) {
            try {
                // Accepts forms such as "1e3" as well as "1000".
                return Double.parseDouble(text);
            } catch (NumberFormatException notANumber) {
                return null;
            }
        }

        @Override
        String about() {
            return "A number from " + min + " to " + max;
        }
    }

    public static final class WholeNumberSetting extends Setting<Integer> {
        private final int min, max;

        WholeNumberSetting(final int standard, final int min, final int max) {
            super(standard);
            this.min = min;
            this.max = max;
        }

        @Override
        boolean allows(final Integer wanted) {
            return wanted >= min && wanted <= max;
        }

        @Override
        @Nullable
        Integer read(final String text) {
            // Refuses "1.5" and numbers beyond the int range as unreadable.
            try {
                return Integer.parseInt(text);
            } catch (NumberFormatException notANumber) {
                return null;
            }
        }

        @Override
        String about() {
            return "A whole number from " + min + " to " + max;
        }
    }

    public static final class OnOffSetting extends Setting<Boolean> {
        OnOffSetting(final boolean standard) {
            super(standard);
        }

        @Override
        @Nullable
        Boolean read(final String text) {
            // Only true or false in any letter case; anything else, such as "yes", reads as null
            // and is refused.
            return text.equalsIgnoreCase("true") ? Boolean.TRUE : text.equalsIgnoreCase("false") ? Boolean.FALSE : null;
        }

        @Override
        String about() {
            return "true or false";
        }
    }

    public static final class ChoiceSetting<E extends Enum<E>> extends Setting<E> {
        private final List<E> choices;

        ChoiceSetting(final E standard, final E[] choices) {
            super(standard);
            this.choices = List.of(choices);
        }

        @Override
        boolean allows(final E wanted) {
            // The choices may be fewer than all the enum's constants, and a constant outside them
            // is refused.
            return choices.contains(wanted);
        }

        @Override
        @Nullable
        E read(final String text) {
            for (final E choice : choices) {
                // Matches either toString or the constant's name, ignoring case, so the file may
                // hold either form.
                if (choice.toString().equalsIgnoreCase(text) || choice.name().equalsIgnoreCase(text)) return choice;
            }
            return null;
        }

        @Override
        String about() {
            final List<String> names = new ArrayList<>();
            // The file's comment lists the toString forms in lower case, which read accepts back.
            for (final E choice : choices) names.add(choice.toString().toLowerCase(Locale.ROOT));
            return "One of " + String.join(", ", names);
        }
    }

    /** Adds settings in the order they are to stand in the file. */
    public static final class Builder {
        private final List<Option> options = new ArrayList<>();
        /**
         * Applies only to the next setting added and is cleared after it.
         */
        private List<String> explained = List.of();

        /** The comment lines of the next setting added. */
        public Builder explain(final String... lines) {
            explained = List.of(lines);
            return this;
        }

        public NumberSetting addRange(final String path, final double standard, final double min, final double max) {
            return add(path, new NumberSetting(standard, min, max), min, max);
        }

        public WholeNumberSetting addRange(final String path, final int standard, final int min, final int max) {
            return add(path, new WholeNumberSetting(standard, min, max), min, max);
        }

        public OnOffSetting addSwitch(final String path, final boolean standard) {
            return add(path, new OnOffSetting(standard), null, null);
        }

        public <E extends Enum<E>> ChoiceSetting<E> addChoice(final String path, final E standard, final E[] choices) {
            return add(path, new ChoiceSetting<>(standard, choices), null, null);
        }

        public SettingsFile build() {
            return new SettingsFile(List.copyOf(options));
        }

        private <S extends Setting<?>> S add(final String path, final S setting, @Nullable final Object min, @Nullable final Object max) {
            for (final Option option : options) {
                // Two settings of one name would both be written to the file and only the first
                // could be set or read back.
                if (option.pathTo().equals(path)) throw new IllegalArgumentException("the setting " + path + " is already there");
            }
            options.add(new Option(path, setting, min, max, explained));
            explained = List.of();
            return setting;
        }
    }
}
