// Stand-in for Minecraft's RenderPipeline: a named GPU pipeline (never compiled here).
package com.mojang.blaze3d.pipeline;

public record RenderPipeline(String name) {
}
