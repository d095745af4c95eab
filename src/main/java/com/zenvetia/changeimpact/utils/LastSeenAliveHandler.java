/*
 * Ends the process after a period without UI activity. heartBeat stamps the shared last-seen time.
 * The daemon thread checks that time once a minute: it warns once when idle past WARNING_TIME and
 * exits past EXIT_TIME.
 */
package com.zenvetia.changeimpact.utils;

import com.zenvetia.changeimpact.utils.log.Log;
import com.zenvetia.changeimpact.wsdldiffweb.Tray;

public class LastSeenAliveHandler extends Thread
{
    private static final long LOOP_TIME = 1_000L * 60;
    /**
     * By default warn after 45 minutes and exit after 60 minutes
     */
    private static long WARNING_TIME = 1_000L * 60 * 45;
    private static long EXIT_TIME = 1_000L * 60 * 60;

    private static long lastSeen = System.currentTimeMillis();

    private boolean warnedAlready = false;

    /**
     * Overwrites the static limits, so the last instance constructed sets them for everyone. The
     * warning comes one loop before exit; for example, a 30-minute timeout exits after 1,800,000
     * ms idle and warns after 1,740,000 ms.
     */
    public LastSeenAliveHandler(long timeoutMinutes)
    {
        EXIT_TIME = timeoutMinutes * 60L * 1000L;
        WARNING_TIME = EXIT_TIME - LOOP_TIME;

        Log.info("Inactivity interval: " + EXIT_TIME + " warning time: " + WARNING_TIME);

        setDaemon(true);
        setPriority(MIN_PRIORITY);
    }

    public static void heartBeat()
    {
        lastSeen = System.currentTimeMillis();
    }

    public void run()
    {
        Log.info("Started " + LastSeenAliveHandler.class.getSimpleName());
        for (;;)
        {
            ThreadUtils.sleep(LOOP_TIME);
            long now = System.currentTimeMillis();

            // The check runs only once per minute, so the exit can come up to a minute after
            // EXIT_TIME, plus a five-second pause before System.exit.
            if (now - lastSeen > EXIT_TIME)
            {
                String msg = "Exiting because UI is not used for " + minutes(now - lastSeen) + " minutes";
                Tray.iconWarning("WsdlDiff Exits", msg);
                Log.info(msg);

                ThreadUtils.sleep(5000L);
                System.exit(0);
            }

            if (now - lastSeen > WARNING_TIME)
            {
                if (!warnedAlready)
                {
                    String msg = "Going to exit soon because UI is not used for " + minutes(now - lastSeen) + " minutes";
                    Tray.iconWarning("WsdlDiff Exits Soon", msg);
                    Log.warning(msg);
                    warnedAlready = true;
                }
                // The continue skips the reset below, so only fresh activity clears warnedAlready
                // and allows a new warning.
                continue;
            }

            warnedAlready = false;
        }
    }

    private static int minutes(long t)
    {
        return (int) (t / 1000L / 60L);
    }
}
