// Stand-in for JEI's recipe registration: keeps the item information pages plug-ins add, for lookup.
package mezz.jei.library.load.registration;

import java.util.ArrayList;
import java.util.List;

import mezz.jei.api.registration.IRecipeRegistration;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public class RecipeRegistration implements IRecipeRegistration {
    private final List<ItemInfo> itemInfo = new ArrayList<>();

    @Override
    public void addItemStackInfo(ItemStack stack, Component... descriptionComponents) {
        // Unlike JEI, which rejects an empty description, this stub keeps an empty one.
        itemInfo.add(new ItemInfo(stack.copy(), List.of(descriptionComponents)));
    }

    public List<ItemInfo> getItemInfo() {
        return List.copyOf(itemInfo);
    }

    public record ItemInfo(ItemStack stack, List<Component> description) {
    }
}
