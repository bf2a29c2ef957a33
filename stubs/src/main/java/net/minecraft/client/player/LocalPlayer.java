// Stand-in for Minecraft's LocalPlayer: the client's own player in the client level; it reads the movement keys each
// tick, sends them to the server when they change, and walks (moving itself and telling the server where it went and
// where it looks).
package net.minecraft.client.player;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerInputPacket;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Input;
import net.minecraft.network.protocol.game.ServerboundContainerClosePacket;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.HitResult;

public class LocalPlayer extends Player {
    /** Per tick added to the walking speed on the ground and in the air, and what friction there leaves of the speed. */
    private static final double GROUND_PUSH = 0.098, AIR_PUSH = 0.02, GROUND_KEEP = 0.546, AIR_KEEP = 0.91;
    public ClientInput input;
    private Input sentInput = Input.EMPTY;
    private float sentYRot, sentXRot;
    /** Off the ground since a jump, so falling until it lands (the stand-in's world has no ground to fall onto elsewhere). */
    private boolean falling;

    public LocalPlayer(ClientLevel level, UUID uuid, String name) {
        super(level, uuid, name);
        input = new KeyboardInput(Minecraft.getInstance().options);
    }

    @Override
    public void tick() {
        input.tick();
        Input keys = input.keyPresses;
        setShiftKeyDown(keys.shift());
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if (connection != null && !keys.equals(sentInput)) {
            connection.send(new ServerboundPlayerInputPacket(keys));
            sentInput = keys;
        }
        Vec3 from = position();
        if (!isPassenger()) walk(keys);
        sendPosition(!position().equals(from));
        super.tick();
    }

    /** The keys push the player along its facing (sneaking at 0.3 of the push); a jump leaves the ground it stands on. */
    private void walk(Input keys) {
        double forward = (keys.forward() ? 1 : 0) - (keys.backward() ? 1 : 0), strafe = (keys.left() ? 1 : 0) - (keys.right() ? 1 : 0);
        double length = Math.max(1, Math.sqrt(forward * forward + strafe * strafe));
        boolean standing = collide(new Vec3(0, -0.01, 0)).y > -0.01;
        double push = (standing ? GROUND_PUSH : AIR_PUSH) * (keys.shift() ? 0.3 : 1) / length;
        double yaw = Math.toRadians(getYRot()), sin = Math.sin(yaw), cos = Math.cos(yaw);
        Vec3 v = getDeltaMovement().add((strafe * cos - forward * sin) * push, 0, (forward * cos + strafe * sin) * push);
        if (standing && keys.jump() && !falling) {
            v = new Vec3(v.x, 0.42, v.z);
            falling = true;
        }
        if (v.lengthSqr() < 1e-8) {
            setDeltaMovement(Vec3.ZERO);
            return;
        }
        move(MoverType.SELF, v);
        if (onGround()) falling = false;
        double keep = standing ? GROUND_KEEP : AIR_KEEP;
        setDeltaMovement(v.x * keep, falling ? (v.y - 0.08) * 0.98 : 0, v.z * keep);
    }

    /** Tells the server where the player looks and, if it moved itself, where it is: when either changed since last told. */
    public void sendPosition(boolean moved) {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if (connection == null || !moved && getYRot() == sentYRot && getXRot() == sentXRot) return;
        connection.send(new ServerboundMovePlayerPacket(getX(), getY(), getZ(), getYRot(), getXRot(), onGround(), moved));
        sentYRot = getYRot();
        sentXRot = getXRot();
    }

    /** What the camera entity's look meets within this player's block reach. */
    public HitResult raycastHitResult(float partialTick, Entity camera) {
        return camera.pick(blockInteractionRange(), partialTick, false);
    }

    /** Closing a menu's screen tells the server, then leaves the menu here. */
    @Override
    public void closeContainer() {
        if (containerMenu != null) Minecraft.getInstance().getConnection().send(new ServerboundContainerClosePacket(containerMenu.containerId));
        super.closeContainer();
    }
}
