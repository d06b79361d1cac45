// Stand-in for the Paper server's API: a value that a plug-in attaches to an entity, kept in memory only.
package org.bukkit.metadata;

import org.bukkit.plugin.java.JavaPlugin;

public record FixedMetadataValue(JavaPlugin owningPlugin, Object value) {
}
