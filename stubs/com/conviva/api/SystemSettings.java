// Stand-in for the Conviva SDK's SystemSettings (not served by any registry here).
package com.conviva.api;

public class SystemSettings {
    public enum LogLevel { DEBUG, INFO, WARNING, ERROR }

    public LogLevel logLevel = LogLevel.ERROR;
}
