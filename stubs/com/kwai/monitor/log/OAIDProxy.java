// Stand-in for the Kwai ads monitor SDK: where it asks for the device's OAID.
package com.kwai.monitor.log;

public interface OAIDProxy {
    String getOAID();
}
