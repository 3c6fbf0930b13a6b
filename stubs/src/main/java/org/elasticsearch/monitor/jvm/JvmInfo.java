// Stand-in for Elasticsearch 1.x's JVM facts, whose own version asks the JVM for its boot class
// path, which throws on Java 9+. Written from the members Elasticsearch's classes call on it.
package org.elasticsearch.monitor.jvm;

import java.io.IOException;
import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.RuntimeMXBean;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.io.stream.Streamable;
import org.elasticsearch.common.unit.ByteSizeValue;
import org.elasticsearch.common.xcontent.ToXContent;
import org.elasticsearch.common.xcontent.XContentBuilder;

/** Facts about this JVM, read once; Java 9+ has no boot class path, so it is reported empty. */
public class JvmInfo implements Streamable, Serializable, ToXContent {
    private static final JvmInfo INSTANCE = local();

    long pid = -1;
    String version = "";
    String vmName = "";
    String vmVersion = "";
    String vmVendor = "";
    long startTime = -1;
    String bootClassPath = "";
    Mem mem = new Mem();

    private JvmInfo() {
    }

    /**
     * Fills in fewer facts than Elasticsearch's own JvmInfo, which also gathers the JVM's input
     * arguments, class path and system properties; this stub keeps none of these, so callers that
     * expect them get no data here.
     */
    private static JvmInfo local() {
        RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
        MemoryMXBean memory = ManagementFactory.getMemoryMXBean();
        JvmInfo info = new JvmInfo();
        String name = runtime.getName();
        try {
            info.pid = Long.parseLong(name.substring(0, name.indexOf('@')));
        } catch (RuntimeException e) {
            info.pid = -1;
        }
        info.version = System.getProperty("java.version");
        info.vmName = runtime.getVmName();
        info.vmVersion = runtime.getVmVersion();
        info.vmVendor = runtime.getVmVendor();
        info.startTime = runtime.getStartTime();
        info.mem.heapInit = Math.max(0, memory.getHeapMemoryUsage().getInit());
        info.mem.heapMax = Math.max(0, memory.getHeapMemoryUsage().getMax());
        info.mem.nonHeapInit = Math.max(0, memory.getNonHeapMemoryUsage().getInit());
        info.mem.nonHeapMax = Math.max(0, memory.getNonHeapMemoryUsage().getMax());
        // Without -XX:MaxDirectMemorySize the JVM allows as much direct memory as heap.
        info.mem.directMemoryMax = Runtime.getRuntime().maxMemory();
        return info;
    }

    public static JvmInfo jvmInfo() {
        return INSTANCE;
    }

    public static JvmInfo readJvmInfo(StreamInput in) throws IOException {
        JvmInfo info = new JvmInfo();
        info.readFrom(in);
        return info;
    }

    public long pid() {
        return pid;
    }

    public String version() {
        return version;
    }

    /** "1.7.0_45" gives 170, "17.0.2" gives 1702: the first three numbers as digits. */
    public int versionAsInteger() {
        String[] parts = version.split("[._-]");
        int value = 0;
        for (int i = 0; i < 3; i++) {
            value = value * 10 + (i < parts.length && parts[i].matches("\\d+") ? Integer.parseInt(parts[i]) : 0);
        }
        return value;
    }

    /** The number after '_' ("1.7.0_45" gives 45), 0 when there is none. */
    public int versionUpdatePack() {
        int underscore = version.indexOf('_');
        if (underscore < 0) {
            return 0;
        }
        String pack = version.substring(underscore + 1).replaceAll("\\D.*", "");
        return pack.isEmpty() ? 0 : Integer.parseInt(pack);
    }

    public String vmName() {
        return vmName;
    }

    public String vmVersion() {
        return vmVersion;
    }

    public String vmVendor() {
        return vmVendor;
    }

    public Mem mem() {
        return mem;
    }

    public Mem getMem() {
        return mem;
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
        builder.startObject("jvm");
        builder.field("pid", pid);
        builder.field("version", version);
        builder.field("vm_name", vmName);
        builder.field("vm_version", vmVersion);
        builder.field("vm_vendor", vmVendor);
        builder.field("start_time_in_millis", startTime);
        builder.field("boot_class_path", bootClassPath);
        builder.startObject("mem");
        builder.field("heap_init_in_bytes", mem.heapInit);
        builder.field("heap_max_in_bytes", mem.heapMax);
        builder.field("non_heap_init_in_bytes", mem.nonHeapInit);
        builder.field("non_heap_max_in_bytes", mem.nonHeapMax);
        builder.field("direct_max_in_bytes", mem.directMemoryMax);
        builder.endObject();
        builder.endObject();
        return builder;
    }

    @Override
    public void readFrom(StreamInput in) throws IOException {
        pid = in.readLong();
        version = in.readString();
        vmName = in.readString();
        vmVersion = in.readString();
        vmVendor = in.readString();
        startTime = in.readLong();
        bootClassPath = in.readString();
        mem = new Mem();
        mem.readFrom(in);
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        // The stream holds only the fields below, fewer than Elasticsearch's own JvmInfo writes,
        // so bytes from this stub and from the real class cannot be read by each other; readFrom
        // must keep exactly this order.
        out.writeLong(pid);
        out.writeString(version);
        out.writeString(vmName);
        out.writeString(vmVersion);
        out.writeString(vmVendor);
        out.writeLong(startTime);
        out.writeString(bootClassPath);
        mem.writeTo(out);
    }

    public static class Mem implements Streamable, Serializable {
        long heapInit;
        long heapMax;
        long nonHeapInit;
        long nonHeapMax;
        long directMemoryMax;

        public ByteSizeValue getHeapInit() {
            return new ByteSizeValue(heapInit);
        }

        public ByteSizeValue heapMax() {
            return new ByteSizeValue(heapMax);
        }

        public ByteSizeValue getHeapMax() {
            return heapMax();
        }

        public ByteSizeValue directMemoryMax() {
            return new ByteSizeValue(directMemoryMax);
        }

        @Override
        public void readFrom(StreamInput in) throws IOException {
            heapInit = in.readVLong();
            heapMax = in.readVLong();
            nonHeapInit = in.readVLong();
            nonHeapMax = in.readVLong();
            directMemoryMax = in.readVLong();
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            out.writeVLong(heapInit);
            out.writeVLong(heapMax);
            out.writeVLong(nonHeapInit);
            out.writeVLong(nonHeapMax);
            out.writeVLong(directMemoryMax);
        }
    }
}
