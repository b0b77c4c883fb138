// Stand-in for the Paper API (stubs/paper): only what the plugin and the stand-in server use.
package org.bukkit.inventory;

import java.util.List;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import org.jspecify.annotations.Nullable;

public class ItemStack {
    private final Material type;
    private final Meta meta = new Meta();

    public ItemStack(Material type) {
        this.type = type;
    }

    public Material getType() { return type; }

    /**
     * This returns the stack's own meta, so edits apply at once; Bukkit returns a copy that takes
     * effect only through setItemMeta.
     */
    public ItemMeta getItemMeta() { return meta; }

    public boolean editMeta(Consumer<? super ItemMeta> consumer) {
        consumer.accept(meta);
        return true;
    }

    private static final class Meta implements ItemMeta {
        private @Nullable Component displayName;
        private @Nullable List<Component> lore;
        private @Nullable Boolean glint;

        @Override public @Nullable Component displayName() { return displayName; }
        @Override public void displayName(@Nullable Component name) { displayName = name; }
        @Override public @Nullable List<Component> lore() { return lore; }
        @Override public void lore(@Nullable List<? extends Component> lines) { lore = lines == null ? null : List.copyOf(lines); }
        @Override public boolean getEnchantmentGlintOverride() { return Boolean.TRUE.equals(glint); }
        @Override public void setEnchantmentGlintOverride(@Nullable Boolean override) { glint = override; }
    }
}
