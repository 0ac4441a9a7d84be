package com.ixberen.hud.util;

import com.ixberen.hud.deviceparse.Tool;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Restartable countdown: when it runs out without a restart, the HUD's camera warning is cleared
 * on every linked device (type 4; type 3 would restart this countdown and repeat forever).
 */
public class TimerUtil {
    private final long ms;
    private ScheduledFuture<?> future;

    public TimerUtil(long ms) {
        this.ms = ms;
    }

    public synchronized void startMyThread() {
        if (future != null) {
            future.cancel(false);
        }
        future = AppExecutors.getInstance().schedule().schedule(() -> CommandUtil.putNaviCommand(
                new CommandUtil.CommandBean(4, Tool.setEDogCommand(0, 0, 0))), ms, TimeUnit.MILLISECONDS);
    }
}
