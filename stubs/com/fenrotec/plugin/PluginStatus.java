// Replacement for the QuickGame SDK's plug-in status, handed to each plug-in in position 1; the
// plug-ins here only receive it.
package com.fenrotec.plugin;

public class PluginStatus {
}
