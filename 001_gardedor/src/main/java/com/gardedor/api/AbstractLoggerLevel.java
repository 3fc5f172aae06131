package com.gardedor.api;

import java.util.logging.Level;

/**
 * Agent logger levels. The code is carried in bits 0xE0 of the agent state flags (level number << 5).
 */
public enum AbstractLoggerLevel {

    SEVERE(Level.SEVERE, 1),
    WARNING(Level.WARNING, 2),
    INFO(Level.INFO, 3),
    CONFIG(Level.CONFIG, 4),
    FINE(Level.FINE, 5),
    FINER(Level.FINER, 6),
    FINEST(Level.FINEST, 7);

    public static final int CODE_MASK = 0xE0;
    private static final int CODE_SHIFT = 5;

    private final Level level;
    private final int code;

    private AbstractLoggerLevel(Level level, int number) {
        this.level = level;
        this.code = number << CODE_SHIFT;
    }

    public Level getLevel() {
        return level;
    }

    public int getCode() {
        return code;
    }
}
