package kd.sdk.kingscript.monitor.cost.probe.config;

/**
 * 摘要：探针超限时检测结果级别
 */
public enum ProbeCheckLevel {
	// 警告
	WARN,
	// 错误
	ERROR;
}
