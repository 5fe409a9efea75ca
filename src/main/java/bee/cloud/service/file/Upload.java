package bee.cloud.service.file;

import bee.tool.file.FileItem;

import java.util.List;

/**
 * 关于文件系统的具体操作
 */
public interface Upload {

	/**
	 * 上传文件
	 * @param fileItem 文件对象
	 */
	void execute(FileItem fileItem);

	/**
	 * 上传文件列表
	 * @param fileItem 文件对象列表
	 */
	void execute(List<FileItem> fileItem);
}
