package dev.samp.sampcoasters.client.cart;

import dev.samp.sampcoasters.CoasterDiag;
import dev.samp.sampcoasters.track.cart.CoasterRideOrientation;
import dev.samp.sampcoasters.track.effector.BobsledBankSync;
import dev.samp.sampphysics.api.ClientPod;
import dev.samp.sampphysics.api.Pod;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Quaternionf;
import org.joml.Vector3d;

/**
 * Client ride math shared by the rider renderers and the camera: the seat pod's
 * drawn orientation with bobsled bank/dip layered on, the seated eye position,
 * and the look-direction hand-off when mounting or dismounting.
 */
public final class CoasterRideView {
    /** Per-render-state rider orientation. Weak-keyed so discarded render states
     *  drop out without bookkeeping. */
    private static final Map<EntityRenderState, Quaternionf> RIDER_ORIENTATION = new WeakHashMap<>();
    private static Pod lastSub;
    private static final Quaterniond lastOrientation = new Quaterniond();
    private static final float VIEW_CALM = 0.6F;
    /**
     * These caps are in radians, applied after the bank and dip scaling.
     */
    private static final float MAX_VIEW_CALM = (float) Math.toRadians(22.0);
    private static final float MAX_VIEW_DIP = (float) Math.toRadians(8.0);

    private CoasterRideView() {}

    /** The client pod of the seat {@code entity} rides, or null. */
    @Nullable
    public static ClientPod seatPod(Entity entity) {
        Pod sub = CoasterRideOrientation.vehiclePod(entity);
        return sub instanceof ClientPod c ? c : null;
    }

    /** The seat's drawn orientation with a damped bank roll and dip pitch, flipped
     *  for ceiling seats; null when not seated in a pod. */
    @Nullable
    public static Quaternionf followOrientation(Entity entity, float partialTick) {
        ClientPod sub = seatPod(entity);
        if (sub == null) {
            return null;
        }
        Quaterniondc o = sub.drawnPose(partialTick).rotation();
        // Copying into a new float quaternion means the rotations below change only this copy,
        // never the pod's pose.
        Quaternionf q = new Quaternionf((float) o.x(), (float) o.y(), (float) o.z(), (float) o.w());
        float bank = BobsledBankSync.currentBank(sub.id());
        if (bank != 0.0F) {
            // JOML's rotateZ and rotateX apply about the seat's own axes. Bank is scaled by 0.6
            // and capped at ±22°.
            q.rotateZ(-Mth.clamp(bank * 0.6F, -MAX_VIEW_CALM, MAX_VIEW_CALM));
        }
        float dip = BobsledBankSync.currentDip(sub.id());
        if (dip != 0.0F) {
            // Dip is negated, scaled by 0.25 and capped at ±8°.
            q.rotateX(Mth.clamp(-dip * 0.25F, -MAX_VIEW_DIP, MAX_VIEW_DIP));
        }
        if (entity.getVehicle() != null && CoasterRideOrientation.ceilingSeat(entity.getVehicle())) {
            // Ceiling seats hang upside down: half-turn about the axis across the seat.
            if (CoasterRideOrientation.seatFacing(entity.getVehicle()).getAxis() == Direction.Axis.Z) {
                q.rotateZ(3.1415927F);
            } else {
                q.rotateX(3.1415927F);
            }
        }
        return q;
    }

    /** World eye position of a seated rider; in first person the dip adds a small
     *  vertical offset. Null when not seated in a pod. */
    @Nullable
    public static Vec3 seatEye(Entity rider, float partialTick, double eyeHeight) {
        ClientPod sub = seatPod(rider);
        if (sub == null) {
            return null;
        }
        Vec3 eye = CoasterRideOrientation.worldEye(rider, rider.getVehicle(), sub.drawnPose(partialTick), eyeHeight);
        Minecraft mc = Minecraft.getInstance();
        float dip = BobsledBankSync.currentDip(sub.id());
        // The offset applies only to the local camera in first person. For example, a dip of -0.4
        // raises the eye by 0.14, clamped to the range -0.15 to 0.2 blocks.
        if (eye != null && dip != 0.0F && rider == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson()) {
            return eye.add(0.0, Mth.clamp(-dip * 0.35F, -0.15F, 0.2F), 0.0);
        }
        return eye;
    }

    @Nullable
    public static Vec3 seatFeet(Entity rider, float partialTick) {
        Vec3 eye = seatEye(rider, partialTick, rider.getEyeHeight());
        // Because this is derived from seatEye, the first-person dip offset carries into the feet
        // position.
        return eye == null ? null : eye.subtract(0.0, rider.getEyeHeight(), 0.0);
    }

    public static void rememberRiderOrientation(EntityRenderState state, @Nullable Quaternionf q) {
        // Removing the entry on null keeps a stale orientation from being reused.
        if (q == null) {
            RIDER_ORIENTATION.remove(state);
        } else {
            RIDER_ORIENTATION.put(state, q);
        }
    }

    @Nullable
    public static Quaternionf riderOrientation(EntityRenderState state) {
        return RIDER_ORIENTATION.get(state);
    }

    /** Converts the player's look between world and seat-local space when they
     *  mount or dismount a seat pod, so the view doesn't jump. */
    public static void clientTick(Minecraft mc) {
        LocalPlayer player = mc.player;
        if (player == null) {
            lastSub = null;
            return;
        }
        try {
            ClientPod sub = seatPod(player);
            // On mounting, the world look is rotated into seat-local space.
            if (sub != null && lastSub == null) {
                Quaterniondc o = sub.drawnPose().rotation();
                setLook(player, o.transformInverse(worldLook(player), new Vector3d()));
            } else if (sub == null && lastSub != null) {
                // On dismounting the pod is gone, so the rotation captured on the last seated tick
                // converts the look back.
                setLook(player, lastOrientation.transform(worldLook(player), new Vector3d()));
            }
            if (sub != null) {
                // This is refreshed every seated tick so the dismount uses the latest rotation.
                lastOrientation.set(sub.drawnPose().rotation());
            }
            lastSub = sub;
        } catch (Throwable diagErr) {
            // On failure lastSub stays unchanged, so the mount or dismount edge is tried again
            // next tick.
            CoasterDiag.log("[COASTER] CoasterRideView failed", diagErr);
        }
    }

    private static Vector3d worldLook(LocalPlayer player) {
        float pitch = player.getXRot() * 0.017453292F;
        float yaw = -player.getYRot() * 0.017453292F;
        float cy = Mth.cos(yaw);
        float sy = Mth.sin(yaw);
        float cp = Mth.cos(pitch);
        float sp = Mth.sin(pitch);
        // Yaw 0 faces +Z and positive pitch looks down, matching the player's look convention.
        return new Vector3d(sy * cp, -sp, cy * cp);
    }

    private static void setLook(LocalPlayer player, Vector3d dir) {
        // Ignore degenerate or non-finite directions.
        if (!(dir.lengthSquared() < 1e-09) && Double.isFinite(dir.x + dir.y + dir.z)) {
            dir.normalize();
            // This is the inverse of worldLook.
            float yaw = (float) Math.toDegrees(Math.atan2(-dir.x, dir.z));
            float pitch = (float) Math.toDegrees(-Math.asin(Mth.clamp(dir.y, -1.0, 1.0)));
            player.setYRot(yaw);
            player.setXRot(Mth.clamp(pitch, -90.0F, 90.0F));
            // Setting the previous rotations to match keeps rendering from interpolating a sweep
            // from the old angle.
            player.yRotO = player.getYRot();
            player.xRotO = player.getXRot();
            player.setYHeadRot(yaw);
            return;
        }
    }
}
