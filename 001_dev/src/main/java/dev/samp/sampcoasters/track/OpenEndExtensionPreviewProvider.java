package dev.samp.sampcoasters.track;

import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;

/**
 * Client hook for the open-end extension preview; returns null until a client preview is installed.
 */
public final class OpenEndExtensionPreviewProvider {

	@FunctionalInterface
	public interface Preview {
		@Nullable
		Float extensionBlocksAt(BlockPos anchorPos);
	}

	/**
	 * Stays null on a dedicated server, so callers must handle a null result there.
	 */
	@Nullable
	private static Preview preview;

	private OpenEndExtensionPreviewProvider() {
	}

	/**
	 * A later install replaces the earlier preview.
	 */
	public static void installClient(Preview clientPreview) {
		preview = clientPreview;
	}

	@Nullable
	public static Float extensionBlocksAt(BlockPos anchorPos) {
		// Null means either no preview is installed or the preview has no value for this anchor.
		return preview == null ? null : preview.extensionBlocksAt(anchorPos);
	}
}
