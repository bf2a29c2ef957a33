// Stand-in for RRV's ReliableRecipeViewerClientPlugin: a mod's client plug-in for the RRV recipe viewer.
package cc.cassian.rrv.api;

public interface ReliableRecipeViewerClientPlugin {
    void onIntegrationInitialize();
}
