package bee.cloud.service.file;

import bee.tool.file.FileItem;

/**
 * save returns the stored path; the getters return the original file or a smaller image as
 * FileItem.
 */
public interface FileOperetor {
	/**
	 * 保存文件
	 * @return 保存的路径
	 */
	String save(FileItem fileItem);

	/**
	 * 设置保存的路径
	 * @param path 保存的路径
	 */
	void setPath(String path);

	/**
	 * 获取小尺寸图片
	 * @return 返回对象
	 */
	FileItem getSmaillImage();

	/**
	 * 获取小尺寸图片，按照长宽设置
	 * @param width 长
	 * @param height 宽
	 * @return 返回对象
	 */
	FileItem getSmaillImage(int width, int height);

	/**
	 * 获取原始文件
	 * @return 返回对象
	 */
	FileItem getFile();
}
