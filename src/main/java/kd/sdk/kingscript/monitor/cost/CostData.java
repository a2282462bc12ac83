/*
 * Accumulates call count, total, minimum and maximum time for one cost type, either from single
 * Cost samples or by merging another CostData. Example: samples 30 and 10 give times 2, total 40,
 * min 10, max 30.
 */
package kd.sdk.kingscript.monitor.cost;

public final class CostData {
    /**
     * 耗费类型，线程、函数...
     */
    private final String type;

    /**
     * 调用次数
     */
    private int times;

    /**
     * 总消耗时间
     */
    private long totalCost;

    /**
     * 最小消耗时间
     */
    private long minCost = Long.MAX_VALUE;

    /**
     * 最大消耗时间
     */
    private long maxCost;

    public CostData(String type) {
        this.type = type;
    }

    /**
     * Merging an empty CostData leaves min and max unchanged, since its MAX_VALUE minimum and zero
     * maximum never win the comparisons.
     */
    public void aggregate(CostData cd) {
        times += cd.times;
        totalCost += cd.totalCost;
        if (cd.maxCost > this.maxCost) {
            this.maxCost = cd.maxCost;
        }
        if (cd.minCost < this.minCost) {
            this.minCost = cd.minCost;
        }
    }

    private String costName;

    private String exceptionContext;

    /**
     * costName and exceptionContext are overwritten each time, so they describe the latest sample
     * only.
     */
    public void aggregate(Cost cost) {
        times++;
        costName = cost.getName();
        exceptionContext = cost.getExceptionContext();
        long ts = cost.getCost();
        totalCost += ts;
        if (ts > maxCost) {
            maxCost = ts;
        }
        if (ts < minCost) {
            minCost = ts;
        }
    }

    public String getType() {
        return type;
    }

    public int getTimes() {
        return times;
    }

    public long getMaxCost() {
        return maxCost;
    }

    public long getMinCost() {
        return minCost;
    }

    public long getTotalCost() {
        return totalCost;
    }

    public String getCostName() {
        return costName;
    }

    public String getExceptionContext() {
        return exceptionContext;
    }

    @Override
    public String toString() {
        return "{" + "type=" + type + ", times=" + times + ", cost=" + totalCost + '}';
    }

}
