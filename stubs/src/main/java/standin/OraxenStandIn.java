// Stand-in for the Oraxen plug-in, not the real one: a plug-in of that name that does nothing, so
// that a plug-in which looks for Oraxen finds it loaded.
package standin;

import org.bukkit.plugin.java.JavaPlugin;

public class OraxenStandIn extends JavaPlugin {
}
