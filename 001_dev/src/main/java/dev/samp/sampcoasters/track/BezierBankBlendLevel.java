package dev.samp.sampcoasters.track;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Client level lookup; {@link Minecraft} is only touched from a nested holder class, so the
 * lookup is never reached on dedicated servers.
 */
public final class BezierBankBlendLevel {
   private BezierBankBlendLevel() {
   }

   @Nullable
   public static Level tryGetClientLevel() {
      // Off the client this returns before ClientHolder is touched, so Minecraft is never loaded
      // on a dedicated server.
      if (FabricLoader.getInstance().getEnvironmentType() != EnvType.CLIENT) {
         return null;
      }
      return ClientHolder.get();
   }

   private static final class ClientHolder {
      @Nullable
      static Level get() {
         var mc = Minecraft.getInstance();
         // Null when no world is loaded.
         return mc == null ? null : mc.level;
      }
   }
}
