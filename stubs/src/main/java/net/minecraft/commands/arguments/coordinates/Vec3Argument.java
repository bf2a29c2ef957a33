// Stand-in for Minecraft's Vec3Argument: a position given as three coordinates, each a number or ~ (relative to the
// source, with an optional offset); a whole x or z number means the middle of that block.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.phys.Vec3;

/**
 * Coordinates written with ^, relative to where the source faces, are not read here, while
 * Minecraft's Vec3Argument accepts them.
 */
public class Vec3Argument implements ArgumentType<Vec3Argument.Coordinates> {
    private static final SimpleCommandExceptionType INCOMPLETE =
        new SimpleCommandExceptionType(new LiteralMessage("Incomplete (expected 3 coordinates)"));

    public static Vec3Argument vec3() {
        return new Vec3Argument();
    }

    public static Vec3 getVec3(CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, Coordinates.class).getPosition(context.getSource());
    }

    @Override
    public Coordinates parse(StringReader reader) throws CommandSyntaxException {
        double[] value = new double[3];
        boolean[] relative = new boolean[3];
        for (int i = 0; i < 3; i++) {
            if (i > 0) {
                if (!reader.canRead() || reader.peek() != ' ') throw INCOMPLETE.createWithContext(reader);
                reader.skip();
            }
            if (!reader.canRead()) throw INCOMPLETE.createWithContext(reader);
            relative[i] = reader.peek() == '~';
            if (relative[i]) reader.skip();
            int start = reader.getCursor();
            if (!relative[i] || reader.canRead() && reader.peek() != ' ') value[i] = reader.readDouble();
            if (!relative[i] && i != 1 && !reader.getString().substring(start, reader.getCursor()).contains(".")) value[i] += 0.5;
        }
        return new Coordinates(value, relative);
    }

    /** Three coordinates, each absolute or relative to the source's position. */
    public record Coordinates(double[] value, boolean[] relative) {
        public Vec3 getPosition(CommandSourceStack source) {
            Vec3 at = source.getPosition();
            return new Vec3(value[0] + (relative[0] ? at.x : 0), value[1] + (relative[1] ? at.y : 0), value[2] + (relative[2] ? at.z : 0));
        }
    }
}
