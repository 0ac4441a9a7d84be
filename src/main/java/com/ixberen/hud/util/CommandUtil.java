package com.ixberen.hud.util;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Thread-safe FIFO pool of HUD commands; MainService's 50 ms poll takes one per tick.
 */
public class CommandUtil {
    private static final ConcurrentLinkedQueue<CommandBean> POOL = new ConcurrentLinkedQueue<>();

    public static void putNaviCommand(CommandBean bean) {
        POOL.offer(bean);
    }

    /** The oldest command, or null when the pool is empty. */
    public static CommandBean pollNaviCommand() {
        return POOL.poll();
    }

    /** type: which devices the poll sends it to (8 = only the device sn); command: a Tool frame. */
    public static class CommandBean {
        private final int type, sn;
        private final byte[] command;

        public CommandBean(int type, byte[] command) {
            this(type, command, 0);
        }

        public CommandBean(int type, byte[] command, int sn) {
            this.type = type;
            this.command = command;
            this.sn = sn;
        }

        public int getType() { return type; }
        public byte[] getCommand() { return command; }
        public int getSn() { return sn; }
    }
}
