// Replacement for the QuickGame SDK's plug-in contract: the SDK calls each plug-in with
// positional arguments (activity, status, then the plug-in's own).
package com.fenrotec.plugin;

public interface IPlugin {
    void callPlugin(Object... paramsAndFuturecallback);
}
