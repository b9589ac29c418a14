package oracle.commonx.pojos.pojos;

import java.io.Serializable;

/**
 * CPU resources of a database: its cpu_count and parallel_threads_per_cpu parameters.
 */
public final class DbCpu implements Serializable {
    private static final long serialVersionUID = -4386771005713618163L;

    private final int cpuCount;
    private final int threadsPerCpu;

    public DbCpu(int cpuCount, int threadsPerCpu) {
        this.cpuCount = cpuCount;
        this.threadsPerCpu = threadsPerCpu;
    }

    public int getCpuCount() {
        return cpuCount;
    }

    public int getThreadsPerCpu() {
        return threadsPerCpu;
    }

    /**
     * @return the number of parallel threads the database can run
     */
    public int getTotalThreads() {
        return cpuCount * threadsPerCpu;
    }

    @Override
    public String toString() {
        return "DbCpu{cpuCount=" + cpuCount + ", threadsPerCpu=" + threadsPerCpu + '}';
    }
}
