package com.bratavio.beeks.sdk.commands;

/**
 * A command that either reads (get) or writes (set) its setting.
 */
public interface GetSupported {

    /**
     * If getRequest is set to true, the command executes a get operation,
     * if set to false, a set operation.
     */
    void setGetRequestMode(boolean getRequest);
}
