package bee.cloud.service.communicate.socket.table;

import lombok.Data;

/**
 * 连接应用的APPKEY信息
 */
@Data
public class Appkey {
	// 应用名称
	private String appname;
	// 绑定的IP地址
	private String ip;
	// 公钥
	private String pubkey;
	// 状态：0 正常，其他为锁定
	private int status;
}
