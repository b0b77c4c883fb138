// Stand-in for the Paper API (stubs/paper): only what the plugin and the stand-in server use.
package org.bukkit.entity;

public enum EntityType {
    PLAYER, ZOMBIE, ZOMBIE_VILLAGER, HUSK, DROWNED, SKELETON, STRAY, CREEPER, SPIDER, CAVE_SPIDER, ENDERMAN,
    WITCH, BLAZE, PIGLIN, WITHER_SKELETON, PILLAGER, VINDICATOR, WARDEN,
    ENDER_DRAGON, WITHER, PIG, COW, SHEEP, CHICKEN, HORSE, WOLF, CAT, VILLAGER, TNT
}
