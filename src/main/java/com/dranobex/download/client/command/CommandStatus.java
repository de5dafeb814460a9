package com.dranobex.download.client.command;

/** Enumerates the possible statuses of a {@code Command}. */
public enum CommandStatus {
    /**
     * Command.execute moves a command from NEW through RUNNING to DONE.
     */
    NEW, RUNNING, DONE
}
