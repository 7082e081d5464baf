package admin.nett.server.st;

import java.lang.management.ManagementFactory;

import com.sun.management.OperatingSystemMXBean;

/**
 * CPU load of this server process.
 */
public class CPUMonitor
{
    private final OperatingSystemMXBean osBean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();

    /**
     * Recent CPU usage of this process in percent of the whole machine, or a negative value when
     * the platform cannot tell.
     */
    public double getCpuUsage()
    {
        return osBean.getProcessCpuLoad() * 100;
    }
}
