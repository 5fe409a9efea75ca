package bee.tool.file;

import java.io.File;

import lombok.Data;

/**
 * Stand-in for the framework's bee.tool.file.FileItem: an uploaded file kept in a temporary file.
 */
@Data
public class FileItem {
	private String name;
	private long size;
	private String contentType;
	private String type;
	private File file;
}
