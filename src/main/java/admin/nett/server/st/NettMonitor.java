/*
 * Reports host hardware and operating-system details as org.json objects, reading them through one
 * OSHI SystemInfo created with the monitor. Each public getter queries OSHI when called and copies
 * the values into JSON keys named after the OSHI getters. The list getters build one object per
 * network interface or disk through a private helper. Apart from the SystemInfo, nothing is kept
 * between calls.
 */
package admin.nett.server.st;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import oshi.SystemInfo;
import oshi.hardware.CentralProcessor;
import oshi.hardware.GlobalMemory;
import oshi.hardware.HWDiskStore;
import oshi.hardware.HardwareAbstractionLayer;
import oshi.hardware.NetworkIF;
import oshi.software.os.OperatingSystem;

/**
 * Monitor for Hardware, Memory, Storage, CPU,...
 */
public class NettMonitor
{
    private SystemInfo _si;

    public SystemInfo getSystemInfo()
    {
        return _si;
    }

    /**
     * Package-private, so only classes in admin.nett.server.st can create a monitor; the
     * SystemInfo made here serves every later query.
     */
    NettMonitor()
    {
        _si = new SystemInfo();
    }

    private HardwareAbstractionLayer getHardware()
    {
        return getSystemInfo().getHardware();
    }

    public JSONObject getGlobalMemory()
    {
        JSONObject json = new JSONObject();
        GlobalMemory memory = getHardware().getMemory();

        // All three values are bytes as OSHI reports them, e.g. Total 17179869184 on a 16 GiB
        // machine.
        json.put("Available", memory.getAvailable());
        json.put("Total", memory.getTotal());
        json.put("PageSize", memory.getPageSize());
        return json;
    }

    public JSONObject getOperatingSystem()
    {
        JSONObject json = new JSONObject();
        OperatingSystem system = getSystemInfo().getOperatingSystem();
        // Copied into a JSONArray so the DNS list serializes as a JSON array; an empty list gives
        // an empty array, not a missing key.
        String[] dnsServers = system.getNetworkParams().getDnsServers();

        JSONArray dnsArray = new JSONArray();
        for (String dns : dnsServers) {
            dnsArray.put(dns);
        }

        json.put("Manufacturer", system.getManufacturer());
        json.put("Family", system.getFamily());
        json.put("ProcessCount", system.getProcessCount());
        // ProcessId is that of the process running this code, and the process and thread counts
        // are taken at call time.
        json.put("ProcessId", system.getProcessId());
        json.put("ThreadCount", system.getThreadCount());
        json.put("Version", system.getVersionInfo().getVersion());

        //  NETWORK INFO
        json.put("DomainName", system.getNetworkParams().getDomainName());
        json.put("HostName", system.getNetworkParams().getHostName());
        json.put("Ipv4DefaultGateway", system.getNetworkParams().getIpv4DefaultGateway());
        json.put("Ipv6DefaultGateway", system.getNetworkParams().getIpv6DefaultGateway());
        json.put("DnsServers", dnsArray);
        return json;
    }

    public JSONObject getProcessorIdentifier()
    {
        JSONObject json = new JSONObject();
        CentralProcessor cpu = getHardware().getProcessor();
        CentralProcessor.ProcessorIdentifier pIdentifier = cpu.getProcessorIdentifier();

        json.put("VendorFreq", pIdentifier.getVendorFreq());
        json.put("Vendor", pIdentifier.getVendor());
        json.put("Stepping", pIdentifier.getStepping());
        json.put("Microarchitecture", pIdentifier.getMicroarchitecture());
        json.put("isCpu64bit", pIdentifier.isCpu64bit());
        json.put("Family", pIdentifier.getFamily());
        json.put("Model", pIdentifier.getModel());
        json.put("Name", pIdentifier.getName());

        // Counts come from the CentralProcessor, not the identifier; a single-socket 8-core CPU
        // with hyperthreading reports 1, 8 and 16.
        json.put("PhysicalPackageCount", cpu.getPhysicalPackageCount());
        json.put("PhysicalProcessorCount", cpu.getPhysicalProcessorCount());
        json.put("LogicalProcessorCount", cpu.getLogicalProcessorCount());
        return json;
    }

    public JSONArray getNetworkInfoLst()
    {
        JSONArray array = new JSONArray();
        // Every interface OSHI returns is included, with no filtering here.
        List<NetworkIF> networkLst = getHardware().getNetworkIFs();
        for (NetworkIF nw : networkLst) {
            array.put(getNetworkInfo(nw));
        }
        return array;
    }

    private JSONObject getNetworkInfo(NetworkIF nw)
    {
        JSONObject json = new JSONObject();

        JSONArray jIPv4 = new JSONArray();
        for (String ipv4 : nw.getIPv4addr()) {
            // Each address is also printed to standard output, so every getNetworkInfoLst call
            // writes one console line per address.
            System.out.println(" NetworkIF ipv4: " + ipv4);
            jIPv4.put(ipv4);
        }

        JSONArray jIPv6 = new JSONArray();
        for (String ipv6 : nw.getIPv6addr()) {
            System.out.println(" NetworkIF ipv6: " + ipv6);
            jIPv6.put(ipv6);
        }

        json.put("DisplayName", nw.getDisplayName());
        json.put("Speed", nw.getSpeed());
        json.put("IfAlias", nw.getIfAlias());
        // These are cumulative counters, not rates: 5000 then 8000 bytes received one second apart
        // means 3000 B/s.
        json.put("BytesRecv", nw.getBytesRecv());
        json.put("BytesSent", nw.getBytesSent());
        json.put("PacketsRecv", nw.getPacketsRecv());
        json.put("PacketsSent", nw.getPacketsSent());

        json.put("IPv4addr", jIPv4);
        json.put("IPv6addr", jIPv6);
        return json;
    }

    //  Hard disk
    public JSONArray getDiskStoreLst()
    {
        JSONArray array = new JSONArray();
        List<HWDiskStore> lstHWDisk = getHardware().getDiskStores();
        for (HWDiskStore dst : lstHWDisk) {
            array.put(getDiskStore(dst));
        }
        return array;
    }

    private JSONObject getDiskStore(HWDiskStore dst)
    {
        JSONObject json = new JSONObject();

        json.put("CurrentQueueLength", dst.getCurrentQueueLength());
        json.put("Model", dst.getModel());
        json.put("Name", dst.getName());
        json.put("Serial", dst.getSerial());
        // Size is in bytes; Reads and Writes are cumulative operation counts, so a rate needs two
        // samples.
        json.put("Size", dst.getSize());

        json.put("Reads", dst.getReads());
        json.put("Writes", dst.getWrites());
        return json;
    }

}
