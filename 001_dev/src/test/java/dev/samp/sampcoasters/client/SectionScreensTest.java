package dev.samp.sampcoasters.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zurrtum.create.client.foundation.gui.widget.IconButton;
import dev.samp.sampcoasters.PodTestBase;
import dev.samp.sampcoasters.client.track.NodeSectionsScreen;
import dev.samp.sampcoasters.client.track.PoweredSectionScreen;
import dev.samp.sampcoasters.client.track.ui.BrassSlider;
import dev.samp.sampcoasters.client.track.ui.BrassToggle;
import dev.samp.sampcoasters.track.anchor.CoasterAnchorpointBlockEntity;
import dev.samp.sampcoasters.track.effector.section.PoweredSection;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.Test;

/** Job 31: the node sections screen lists an anchor's sections; its settings button opens the section menu's screen, whose controls send their payloads. */
class SectionScreensTest extends PodTestBase {
    private static List<AbstractWidget> widgets() {
        return Minecraft.getInstance().gui.screen().children();
    }

    private static void click(AbstractWidget w) {
        MouseButtonEvent at = new MouseButtonEvent(w.getX() + 1, w.getY() + 1, new MouseButtonInfo(0, 0));
        assertTrue(w.mouseClicked(at, false));
        w.mouseReleased(at);
    }

    @Test
    void listsOpensAndSends() {
        BlockPos at = new BlockPos(0, 63, 2), end = new BlockPos(0, 63, 8);
        track(at, end);
        game.run("give sampcoasters:track_booster");
        use(at);
        game.tick(10);
        use(end);
        game.tick(5);
        CoasterAnchorpointBlockEntity anchor = (CoasterAnchorpointBlockEntity) level().getBlockEntity(at);
        assertEquals(1, anchor.poweredSections().size());

        game.player.getInventory().setSelectedSlot(8);
        use(at);
        assertInstanceOf(NodeSectionsScreen.class, Minecraft.getInstance().gui.screen());
        assertEquals(1, widgets().stream().filter(BrassSlider.class::isInstance).count());
        click(widgets().stream().filter(IconButton.class::isInstance).findFirst().orElseThrow());
        game.tick(3);
        assertInstanceOf(PoweredSectionScreen.class, Minecraft.getInstance().gui.screen());

        click(widgets().stream().filter(BrassToggle.class::isInstance).findFirst().orElseThrow());
        click(widgets().stream().filter(BrassSlider.class::isInstance).findFirst().orElseThrow());
        game.tick(3);
        PoweredSection section = anchor.poweredSections().get(0);
        assertEquals(1, section.settings().flags() & 1, "sounds off");
        assertTrue(section.percent() < 100, "strength " + section.percent());
    }
}
