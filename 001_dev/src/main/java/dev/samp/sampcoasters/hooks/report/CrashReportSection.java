/*
 * A mixin on SystemReport's constructor that adds the coaster detail text as one extra section of
 * every report.
 */
package dev.samp.sampcoasters.hooks.report;

import dev.samp.sampcoasters.BugReportInfo;

import net.minecraft.SystemReport;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Adds a "SampCoasters" section to every vanilla system report. */
@Mixin(SystemReport.class)
public abstract class CrashReportSection {

    /**
     * The hook is at TAIL so the report object is fully built before setDetail is called on it.
     */
    @Inject(method = "<init>", at = @At("TAIL"))
    private void sampcoasters$addInfo(final CallbackInfo ci) {
        try {
            ((SystemReport) (Object) this).setDetail("SampCoasters", BugReportInfo.crashSection());
        } catch (final Throwable ignored) {
            // must never break report assembly
        }
    }
}
