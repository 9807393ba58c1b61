// Stand-in for the Conviva SDK's IClientMeasureInterface (not served by any registry here).
package com.conviva.api.player;

/** What the SDK asks of the player: playhead time (ms), buffer length and signal strength. */
public interface IClientMeasureInterface {
    long getPHT();

    int getBufferLength();

    double getSignalStrength();
}
