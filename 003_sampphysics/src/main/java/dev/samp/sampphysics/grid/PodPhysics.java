package dev.samp.sampphysics.grid;

import dev.samp.sampphysics.Engine;
import dev.samp.sampphysics.api.Axis;
import dev.samp.sampphysics.api.HingeLink;
import dev.samp.sampphysics.api.Link;
import dev.samp.sampphysics.api.PodEvents;
import dev.samp.sampphysics.api.PoseCopy;
import dev.samp.sampphysics.api.RopeLink;
import dev.samp.sampphysics.api.ServerPod;
import dev.samp.sampphysics.api.SlideLink;
import dev.samp.sampphysics.api.Solver;
import dev.samp.sampphysics.client.ServerToastExtra;
import dev.samp.sampphysics.geometry.Bounds;
import dev.samp.sampphysics.geometry.Pose;
import dev.samp.sampphysics.geometry.Vectors;
import dev.samp.sampphysics.parked.ChunkKeeper;
import dev.samp.sampphysics.physics.Motion;
import dev.samp.sampphysics.physics.PhysicsBody;
import dev.samp.sampphysics.physics.Scene;
import dev.samp.sampphysics.physics.Scenes;
import dev.samp.sampphysics.physics.SolverTuning;
import dev.samp.sampphysics.physics.air.Air;
import dev.samp.sampphysics.physics.links.LevelLinks;
import dev.samp.sampphysics.physics.still.StillScene;
import dev.samp.sampphysics.pod.ActingBlockEntity;
import dev.samp.sampphysics.pod.LivePod;
import dev.samp.sampphysics.pod.Pod;
import dev.samp.sampphysics.pod.RemovalKind;
import dev.samp.sampphysics.pod.weight.Reweigh;
import dev.samp.sampphysics.riders.PunchTimer;
import dev.samp.sampphysics.world.Where;
import dev.samp.sampphysics.zone.HiddenChunkHolder;

import java.util.Collection;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * A level's server-side physics: the backend scene, the links between pods and the chunk sections the pods need, stepped once per server tick.
 */
public class PodPhysics implements Solver {

	// The server tick length in seconds.
	static final double TICK_SECONDS = 0.05;

	private final ServerLevel level;
	private final Scene scene;
	// The solver settings, read once when this is made.
	private final SolverTuning tuning;
	// Keeps the chunk sections the pods reach loaded into the backend terrain.
	private final ChunkKeeper keeper;
	private final PunchTimer punchTimer;
	// Runs the substeps of each tick.
	private final StepLoop loop;
	// Scratch pose that pullPose reads the backend into.
	private final Pose fetched;
	// Time spent per physics tick.
	private final TickTimes tickTimes;
	// The links between pods and the world.
	private final LevelLinks links;

	public PodPhysics(ServerLevel level) {
		this.level = level;

		tuning = SolverTuning.fromSettings();
		keeper = new ChunkKeeper();
		punchTimer = new PunchTimer();
		// The number of substeps is fixed when this is made.
		loop = new StepLoop(this, tuning.stepsPerTick());
		fetched = new Pose();
		tickTimes = new TickTimes();

		// Name the backend that is really in use.
		Engine.LOGGER.info("Physics for {}: {}", level.dimension(), Scenes.nameInUse());

		scene = Scenes.forLevel(level);
		// after scene: the links need it
		links = new LevelLinks(level, scene);
	}

	// forces
	@Override
	public void addVelocity(ServerPod pod, Vector3dc speed, Vector3dc spin) {
		((LivePod) pod).motion().addVelocity(speed, spin);
	}

	public void added(LivePod pod) {
		// The weight is counted before the pod enters the scene, so the scene gets it with its
		// weight already set.
		pod.body().countWeight();
		scene.addPod(pod, pod.pose());
		// Made or loaded, the pod has now joined its level.
		PodEvents.fireAdded(pod);
	}

	@Nullable
	@Override
	public Link fix(@Nullable ServerPod first, @Nullable ServerPod second, Vector3dc firstPoint, Vector3dc secondPoint, Quaterniondc turn) {
		// A null pod stays null through the cast. Any other ServerPod must be a LivePod, or the
		// cast throws. The same holds for hinge, rope and slide.
		return links.weld((LivePod) first, (LivePod) second, firstPoint, secondPoint, turn);
	}

	// Null when the level has no server pod grid.
	@Nullable
	public static PodPhysics get(Level level) {
		return PodGrid.forLevel(level) instanceof ServerPodGrid grid ? grid.podPhysics() : null;
	}

	public ChunkKeeper getChunkKeeper() {
		return keeper;
	}

	public ServerLevel getLevel() {
		return level;
	}

	@Nullable
	@Override
	public HingeLink hinge(@Nullable ServerPod first, @Nullable ServerPod second, Vector3dc firstPoint, Vector3dc secondPoint, Vector3dc firstAxis, Vector3dc secondAxis) {
		return links.hinge((LivePod) first, (LivePod) second, firstPoint, secondPoint, firstAxis, secondAxis);
	}

	// Opens the backend scene with gravity and the solver settings.
	public void initialize() {
		scene.open(new Vector3d(Air.PULL), 0.09000000357627869, tuning);
	}

	@Override
	public boolean isStill() {
		return scene instanceof StillScene;
	}

	@Override
	public Collection<? extends Link> keptLinks() {
		return links.all();
	}

	@Override
	public ServerLevel level() {
		return level;
	}

	public LevelLinks links() {
		return links;
	}

	public Motion motionOf(PhysicsBody body) {
		return scene.motionOf(body);
	}

	@Override
	public void moveTo(ServerPod pod, Vector3dc position, Quaterniondc rotation) {
		((LivePod) pod).motion().moveTo(position, rotation);
	}

	// A new slot in the scene.
	public int newSlot() {
		return scene.newSlot();
	}

	// Called when a block in the level changes.
	public void onBlockChanged(SectionPos where, LevelChunkSection blocks, int inX, int inY, int inZ, BlockState before, BlockState after) {
		// Sections of a pod's home zone have to be in the backend terrain.
		if (PodGrid.forLevel(level).homeZone(where.chunk()) != null) keeper.ensureSection(level, blocks, where, scene.terrain());
		// Updates the weight of a pod holding this block.
		int x = SectionPos.sectionToBlockCoord(where.x()) + inX;
		// Section coordinates times 16 plus the offset inside the section. For example, section y
		// -1 with inY 3 gives -16 + 3 = -13.
		int y = SectionPos.sectionToBlockCoord(where.y()) + inY;
		int z = SectionPos.sectionToBlockCoord(where.z()) + inZ;
		// The last argument is true only while the step loop is not solving.
		Reweigh.block(this, Where.chunk(level, where.getX(), where.getZ()), new BlockPos(x, y, z), before, after, !loop.solving());

		// The backend terrain takes the new state after the reweigh and before pods nearby are
		// woken.
		scene.terrain().blockChanged(where, inX, inY, inZ, after);
		// A changed block may affect pods resting near it, so wake them.
		wakeAround(x, y, z);
	}

	@Override
	public PoseCopy poseNow(ServerPod pod, PoseCopy dest) {
		// Reads into a new Pose rather than the shared fetched scratch, which pullPose fills.
		return dest.set(scene.readPose((LivePod) pod, new Pose()));
	}

	// Reads the pod's pose from the backend, recovering the pod when the pose is broken, and measures its motion against the last pose.
	public void pullPose(LivePod pod) {
		// fetched is one shared scratch pose, so calls to pullPose must not overlap.
		scene.readPose(pod, fetched);
		if (broken(fetched)) {
			Engine.LOGGER.info("The backend gave pod {} a broken pose: position {}, orientation {}", pod, fetched.position(), fetched.rotation());
			// When the rescue fails, the pod has been removed and its pose is left as it was.
			if (!rescue(pod)) return;
			// Reads the pose that the re-added pod now has in the backend.
			scene.readPose(pod, fetched);
		}
		var now = pod.pose();
		// The components are copied into the pod's existing pose object rather than replacing it.
		now.position().set(fetched.position());
		now.rotation().set(fetched.rotation());
		// lastPose was set by rememberPose at the start of this tick, so the motion covers this
		// tick's steps.
		pod.body().measure(now, pod.lastPose());
	}

	public PunchTimer punchTimer() {
		return punchTimer;
	}

	// Applies a push to the pod.
	@Override
	public void push(ServerPod pod, Vector3dc push) {
		((LivePod) pod).motion().push(push, Vectors.ZERO, true);
	}

	@Override
	public void readPose(ServerPod pod) {
		pullPose((LivePod) pod);
	}

	public void removed(LivePod pod, RemovalKind why) {
		scene.removePod(pod);
		// Lets the pod's links know it left.
		links.podLeft(pod, why);
		// Only a pod removed for good gives up its zone sections.
		if (why == RemovalKind.REMOVED) keeper.dropZoneSections(PodGrid.forLevel(level), pod.zone(), scene.terrain());
	}

	// For levels that must have a server pod grid.
	public static PodPhysics requireFor(Level level) {
		// A server grid with no physics throws here instead of returning null.
		if (PodGrid.forLevel(level) instanceof ServerPodGrid grid) return Objects.requireNonNull(grid.podPhysics());

		throw new IllegalArgumentException("That level has no server pod grid, so no physics either");
	}

	// The physics that is stepping right now; throws when none is.
	public static PodPhysics requireStepping() {
		var stepping = StepLoop.stepping();
		if (stepping != null) return stepping;

		throw new IllegalStateException("Asked for the stepping physics while nothing is stepping");
	}

	@Nullable
	@Override
	public RopeLink rope(@Nullable ServerPod first, @Nullable ServerPod second, Vector3dc firstPoint, Vector3dc secondPoint, double length) {
		return links.rope((LivePod) first, (LivePod) second, firstPoint, secondPoint, length);
	}

	public Scene scene() {
		return scene;
	}

	@Nullable
	@Override
	public SlideLink slide(@Nullable ServerPod first, @Nullable ServerPod second, Vector3dc firstPoint, Vector3dc secondPoint, Quaterniondc firstFrame, Quaterniondc secondFrame, Set<Axis> locked) {
		return links.slide((LivePod) first, (LivePod) second, firstPoint, secondPoint, firstFrame, secondFrame, locked);
	}

	@Override
	public Vector3d spin(ServerPod pod, Vector3d dest) {
		return ((LivePod) pod).motion().spin(dest);
	}

	public double substepFraction() {
		return loop.fraction();
	}

	// One server tick of physics for the grid.
	public void tick(ServerPodGrid grid) {
		long started = System.nanoTime();

		punchTimer.tick();
		// Brings the kept chunk sections up to date.
		keeper.catchUp(level, grid, scene.terrain(), TICK_SECONDS);

		// Remember last tick's poses before anything moves the pods, and tick the block entities acting on each pod.
		for (var pod : grid.allPods()) {
			// Poses are remembered before anything moves the pods, so pullPose later measures
			// motion against them.
			pod.rememberPose();
			for (var actor : pod.zone().blockActors()) actor.sampphysics$tickOnPod(pod);
		}

		// Reweighs the pods that are due.
		Reweigh.countDueAgain(level, grid.allPods());

		// Cached chunks may have changed since this was last called
		scene.terrain().forgetCachedChunk();

		links.tick(grid);

		// The substeps run after the links have ticked.
		loop.run(grid);

		tickTimes.add(System.nanoTime() - started);
	}

	public TickTimes tickTimes() {
		return tickTimes;
	}

	@Override
	public Vector3d velocity(ServerPod pod, Vector3d dest) {
		return ((LivePod) pod).motion().velocity(dest);
	}

	@Override
	public void wake(ServerPod pod) {
		((LivePod) pod).motion().wake();
	}

	// Wakes the live pods overlapping the block at the given position.
	public void wakeAround(int x, int y, int z) {
		// A unit box around the block, grown by 0.1. For example, (3, 64, -2) first gives 3..4,
		// 64..65 and -2..-1.
		var around = new Bounds(x, y, z, x + 1, y + 1, z + 1);
		around.grow(0.1);
		for (var nearby : Where.overlapping(level, around)) {
			// Removed pods and pods that are not live are skipped.
			if (nearby instanceof LivePod pod && !pod.isRemoved()) pod.motion().wake();
		}
	}

	// Tells the backend the pod's weight changed.
	@Override
	public void weightChanged(ServerPod pod) {
		scene.weightChanged((LivePod) pod);
	}

	// A pose with any NaN component.
	private static boolean broken(Pose pose) {
		var at = pose.position();
		var turn = pose.rotation();

		// Only NaN counts as broken; an infinite component does not.
		return Double.isNaN(at.x())
				|| Double.isNaN(at.y())
				|| Double.isNaN(at.z())
				|| Double.isNaN(turn.x())
				|| Double.isNaN(turn.y())
				|| Double.isNaN(turn.z())
				|| Double.isNaN(turn.w());
	}

	// Adds the pod to the backend again; removes it when it has no centre of mass afterwards.
	private boolean rescue(LivePod pod) {
		Engine.LOGGER.info("Trying to recover pod {} by taking it out of the backend and adding it again", pod);
		// A toast is sent only when the server implements ServerToastExtra.
		if (level.getServer() instanceof ServerToastExtra toasts) toasts.sampphysics$toastPhysicsFailure(pod);

		// The pod is taken out of the scene before its weight is recounted and it is added back.
		scene.removePod(pod);

		// Recount the weight and add the pod again.
		pod.body().countWeight();
		scene.addPod(pod, pod.pose());
		// A null centre means no centre of mass, and the pod is then removed.
		if (pod.weights().centre() != null) {
			// Reload the non-empty sections of the pod's zone into the backend terrain.
			for (var held : pod.zone().heldChunks()) {
				var chunk = held.getChunk();
				var column = chunk.getPos();
				var sections = chunk.getSections();
				for (int i = 0; i < chunk.getSectionsCount(); i++) {
					// Sections holding only air are not loaded.
					if (sections[i].hasOnlyAir()) continue;
					// Converts the section index to its section y before loading.
					scene.terrain().load(sections[i], column.x(), chunk.getSectionYFromSectionIndex(i), column.z(), true);
				}
			}
			return true;
		}

		Engine.LOGGER.info("Pod {} has no center of mass after recovery, removing it", pod);
		// Returning false tells pullPose to stop without copying a pose.
		PodGrid.forLevel(level).removePod(pod, RemovalKind.REMOVED);
		return false;
	}

}
