// Stand-in for the Paper API: item types, only those that the plugin uses.
package org.bukkit;

public enum Material { PAPER }
