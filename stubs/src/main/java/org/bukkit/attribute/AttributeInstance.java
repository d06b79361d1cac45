// Stand-in for the Paper server's API: an entity's value of one attribute.
package org.bukkit.attribute;

public interface AttributeInstance {
    double getValue();
}
