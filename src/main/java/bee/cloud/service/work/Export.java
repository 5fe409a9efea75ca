package bee.cloud.service.work;

/**
 * 输出接口,输出文件到其他位置
 */
public interface Export {
}
