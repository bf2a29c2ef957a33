// Stand-in for Minecraft's MinMaxBounds: a number range "a..b" with optional ends, as commands read it.
package net.minecraft.advancements.predicates;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.Optional;

public interface MinMaxBounds<T extends Number> {
    SimpleCommandExceptionType ERROR_EMPTY = new SimpleCommandExceptionType(new LiteralMessage("Expected value or range of values"));
    SimpleCommandExceptionType ERROR_SWAPPED = new SimpleCommandExceptionType(new LiteralMessage("Min cannot be bigger than max"));

    Bounds<T> bounds();

    record Bounds<T extends Number>(Optional<T> min, Optional<T> max) {
    }

    /**
     * Only the Doubles form exists in this stub, while the game also has an Ints form for
     * whole-number ranges.
     */
    record Doubles(Bounds<Double> bounds) implements MinMaxBounds<Double> {
        public boolean matches(double v) {
            return bounds.min.map(m -> m <= v).orElse(true) && bounds.max.map(m -> v <= m).orElse(true);
        }

        public boolean matchesSqr(double v) {
            return bounds.min.map(m -> m * m <= v).orElse(true) && bounds.max.map(m -> v <= m * m).orElse(true);
        }

        public static Doubles fromReader(StringReader reader) throws CommandSyntaxException {
            int start = reader.getCursor();
            Optional<Double> min = number(reader);
            Optional<Double> max = min;
            if (reader.canRead(2) && reader.peek() == '.' && reader.getString().charAt(reader.getCursor() + 1) == '.') {
                reader.setCursor(reader.getCursor() + 2);
                max = number(reader);
            }
            if (min.isEmpty() && max.isEmpty()) {
                reader.setCursor(start);
                throw ERROR_EMPTY.createWithContext(reader);
            }
            if (min.isPresent() && max.isPresent() && min.get() > max.get()) {
                reader.setCursor(start);
                throw ERROR_SWAPPED.createWithContext(reader);
            }
            return new Doubles(new Bounds<>(min, max));
        }

        // A number up to (not into) a following "..".
        private static Optional<Double> number(StringReader reader) throws CommandSyntaxException {
            int start = reader.getCursor();
            while (reader.canRead() && StringReader.isAllowedNumber(reader.peek())
                && !(reader.peek() == '.' && reader.canRead(2) && reader.getString().charAt(reader.getCursor() + 1) == '.')) reader.skip();
            String text = reader.getString().substring(start, reader.getCursor());
            if (text.isEmpty()) return Optional.empty();
            reader.setCursor(start);
            StringReader number = new StringReader(reader.getString().substring(0, start + text.length()));
            number.setCursor(start);
            double value = number.readDouble();
            reader.setCursor(number.getCursor());
            return Optional.of(value);
        }
    }
}
