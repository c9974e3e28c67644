// Stand-in for the server API, which no reachable registry serves: a plug-in, as the scheduler knows it.
package org.bukkit.plugin;

public interface Plugin {
}
