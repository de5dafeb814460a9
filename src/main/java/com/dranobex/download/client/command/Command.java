/*
 * Base for units of work that carry a generated id, a status and scheduling timestamps. execute is
 * a template method. It asks the subclass's canExecute, and only when that returns true does it
 * move the status from NEW through RUNNING to DONE around doExecute. A null result can mean either
 * a refusal or a null from doExecute. Identity is the id alone.
 */
package com.dranobex.download.client.command;

import com.dranobex.download.client.support.IdentificationSupport;

import java.time.Clock;
import java.time.Instant;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Command<I, O> {

    private static final Logger logger = LoggerFactory.getLogger(Command.class);

    private String id = IdentificationSupport.getId();

    private String commandName = getClass().getSimpleName();
    private CommandStatus status = CommandStatus.NEW;
    /**
     * Defaults to the creation time; callers can move it with setScheduledForUtc.
     */
    private Instant scheduledForUtc = Instant.now(Clock.systemUTC());
    private Instant lastUpdatedAtUtc;

    public Command() {
        setLastUpdatedAtNowUtc();
    }

    public O execute(I argument) {
        O result = null;
        if (this.canExecute(argument)) {
            logger.trace("Running command: {}", toString());
            setStatus(CommandStatus.RUNNING);
            result = doExecute(argument);
            // If doExecute throws, this line is skipped and the status stays RUNNING.
            setStatus(CommandStatus.DONE);
            logger.trace("Command result: {}, command: {}", result, toString());
        }
        return result;
    }

    protected abstract boolean canExecute(I args);

    protected abstract O doExecute(I args);

    public String getCommandName() {
        return commandName;
    }

    public CommandStatus getStatus() {
        return status;
    }

    public void setStatus(CommandStatus status) {
        this.status = status;
    }

    public Instant getScheduledForUtc() {
        return scheduledForUtc;
    }

    public void setScheduledForUtc(Instant scheduledForUtc) {
        this.scheduledForUtc = scheduledForUtc;
    }

    public Instant getLastUpdatedAtUtc() {
        return lastUpdatedAtUtc;
    }

    /**
     * setStatus does not change this timestamp, so callers must call this method themselves to
     * record a change.
     */
    public Instant setLastUpdatedAtNowUtc() {
        lastUpdatedAtUtc = Instant.now(Clock.systemUTC());
        return lastUpdatedAtUtc;
    }

    public String getId() {
        return id;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Only the id contributes: the hash is 31 + id.hashCode(), or 31 when id is null.
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Compares the exact class, so commands of different subclasses are never equal, even with
        // the same id.
        if (getClass() != obj.getClass()) {
            return false;
        }
        Command other = (Command) obj;
        if (id == null) {
            if (other.id != null) {
                return false;
            }
        } else if (!id.equals(other.id)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "Command [id=" + id + ", commandName=" + commandName + ", status=" + status + ", scheduledForUtc=" + scheduledForUtc + ", lastUpdatedAtUtc="
                + lastUpdatedAtUtc + "]";
    }
}
