// Stand-in for the Paper server's API: the attribute that the plug-in reads.
package org.bukkit.attribute;

public enum Attribute {
    MAX_HEALTH
}
