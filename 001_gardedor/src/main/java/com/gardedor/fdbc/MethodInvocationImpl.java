/*
 * Mutable record of one recorded method call: class, method, thread and exception symbols, numeric
 * ids, timestamp, duration, CPU time, parameters and stack trace. Callers fill it through the
 * setters and read it through the MethodInvocation getters. Nothing here checks that related
 * fields agree, such as exceptionThrown and exceptionSymbol.
 */
package com.gardedor.fdbc;

import com.gardedor.api.fdbc.MethodInvocation;
import com.gardedor.api.fdbc.Symbol;

import java.util.Collections;
import java.util.Date;
import java.util.Map;

public class MethodInvocationImpl implements MethodInvocation
{
    private Symbol threadName;
    private Symbol classSymbol;
    private Symbol methodSymbol;
    private Symbol exceptionSymbol;
    /**
     * Numeric ids kept beside the symbols; only their own setters and getters touch them here.
     */
    private long classId;
    private long methodId;
    private long threadId;
    private long timeStamp;
    private long duration;
    private long cpuTime;
    private boolean exceptionThrown;
    /**
     * Null until setParams is called; getParameters hides that from readers.
     */
    private Map<String, String> params;
    private String exceptionStackTrace;

    @Override
    public Symbol getClassSymbol()
    {
        return classSymbol;
    }

    @Override
    public Symbol getMethodSymbol()
    {
        return methodSymbol;
    }

    @Override
    public Symbol getExceptionSymbol()
    {
        return exceptionSymbol;
    }

    @Override
    public String getExceptionStackTrace()
    {
        return exceptionStackTrace;
    }

    /**
     * Never returns null: an unset map reads as empty. Otherwise callers get a read-only view that
     * still reflects later changes to the map passed to setParams.
     */
    @Override
    public Map<String, String> getParameters()
    {
        return params == null ? Collections.emptyMap() : Collections.unmodifiableMap(params);
    }
    @Override
    public long getTimeStamp()
    {
        return timeStamp;
    }
    @Override
    public long getDuration()
    {
        return duration;
    }
    @Override
    public long getCPUTime()
    {
        return cpuTime;
    }
    @Override
    public boolean isExceptionThrown()
    {
        return exceptionThrown;
    }
    @Override
    public Symbol getThreadName()
    {
        return threadName;
    }

    public void setTimeStamp(long timeStamp)
    {
        this.timeStamp = timeStamp;
    }

    public void setDuration(long duration)
    {
        this.duration = duration;
    }

    public void setCpuTime(long cpuTime)
    {
        this.cpuTime = cpuTime;
    }

    public void setExceptionThrown(boolean exceptionThrown)
    {
        this.exceptionThrown = exceptionThrown;
    }

    /**
     * Keeps the caller's map itself, not a copy.
     */
    public void setParams(Map<String, String> params)
    {
        this.params = params;
    }

    public void setExceptionStackTrace(String exceptionStackTrace)
    {
        this.exceptionStackTrace = exceptionStackTrace;
    }

    public long getClassId()
    {
        return classId;
    }

    public void setClassId(long classId)
    {
        this.classId = classId;
    }

    public long getMethodId()
    {
        return methodId;
    }

    public void setMethodId(long methodId)
    {
        this.methodId = methodId;
    }

    public void setClassSymbol(Symbol classSymbol)
    {
        this.classSymbol = classSymbol;
    }

    public void setMethodSymbol(Symbol methodSymbol)
    {
        this.methodSymbol = methodSymbol;
    }

    public void setExceptionSymbol(Symbol exceptionSymbol)
    {
        this.exceptionSymbol = exceptionSymbol;
    }

    public void setThreadName(Symbol threadName)
    {
        this.threadName = threadName;
    }

    public long getThreadId()
    {
        return threadId;
    }

    public void setThreadId(long threadId)
    {
        this.threadId = threadId;
    }

    /**
     * Shows only timestamp and duration. new Date treats timeStamp as milliseconds since the
     * epoch, so 0 prints the epoch start in the local time zone.
     */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder("MINV: ");
        sb.append("TSTAMP:");
        sb.append(new Date(timeStamp));
        sb.append(" DUR:");
        sb.append(duration);

        return sb.toString();
    }
}
