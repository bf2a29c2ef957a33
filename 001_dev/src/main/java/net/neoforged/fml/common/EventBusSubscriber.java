/*
 * Runtime annotation for types, naming mod IDs, a bus and Fabric environment types; the ID and
 * environment arrays default to empty, the bus to GAME.
 */
package net.neoforged.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.fabricmc.api.EnvType;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EventBusSubscriber {
    String[] modid() default {};

    Bus bus() default Bus.GAME;

    EnvType[] value() default {};

    enum Bus {
        GAME,
        MOD,
    }
}
