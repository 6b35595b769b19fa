// Stand-in for the platform's plug-in marker interface.
package kd.sdk.plugin;

public interface Plugin {
}
