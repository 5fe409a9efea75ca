package bee.cloud.core.db;

/**
 * Stand-in for the framework's bee.cloud.core.db.RmiData: the bytes of a remote call's parameters.
 */
public class RmiData {
	private byte[] data;

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}
}
