/*
 * Call counter for one named probe: touchOf records a single call, and sum adds another record's
 * count to this one.
 */
package kd.sdk.kingscript.monitor.cost.probe.data;

/**
 * 探针数据
 */
public class ProbeData<T extends ProbeData> {
	private String name;
	/**
	 * A plain instance starts at 0, and one made by touchOf starts at 1.
	 */
	private int times;

	/**
	 * 新建一个探针数据
	 * 
	 * @param name 探针名称
	 * @return
	 */
	public static ProbeData touchOf(String name){
		ProbeData data = new ProbeData();
		data.name = name;
		data.times = 1;
		return data;
	}
	
	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public int getTimes() {
		return times;
	}

	public void sum(T probeData) {
		times += probeData.getTimes();
	}
}
