// Stand-in for the Paper API (stubs/paper): only what the plugin and the stand-in server use.
package org.bukkit.inventory.meta;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.jspecify.annotations.Nullable;

public interface ItemMeta {
    @Nullable Component displayName();

    void displayName(@Nullable Component displayName);

    @Nullable List<Component> lore();

    void lore(@Nullable List<? extends Component> lore);

    boolean getEnchantmentGlintOverride();

    void setEnchantmentGlintOverride(@Nullable Boolean override);
}
