/*
 * Base for runnable tasks: each instance gets an id from IdentificationSupport at construction.
 * run() puts that id into the SLF4J MDC before calling execute, so log lines from the run carry
 * it. Equality and hashing here use only that id.
 */
package com.dranobex.download.client.task;

import com.dranobex.download.client.support.ApplicationConstants;
import com.dranobex.download.client.support.IdentificationSupport;

import java.util.Objects;

import org.slf4j.MDC;

public abstract class Task
{
    private String taskId;

    public Task()
    {
        this.taskId = IdentificationSupport.getId();
    }

    public void run()
    {
        MDC.put(ApplicationConstants.TASK_ID, taskId);
        execute();
    }

    protected abstract void execute();

    public String getTaskId()
    {
        return taskId;
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName()+" [taskId=" + getTaskId() + "]";
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(taskId);
    }

    @Override
    public boolean equals(final Object obj)
    {
        return obj instanceof Task other && Objects.equals(taskId, other.taskId);
    }
}
