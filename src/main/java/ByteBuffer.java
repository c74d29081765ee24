/**
 * Holds a byte array with a read position that starts at zero and a limit.
 */
final class ByteBuffer {
	protected int limit;
	protected byte[] data;
	protected int position;

	protected ByteBuffer(byte[] data, int limit) {
		this.data = data;
		this.limit = limit;
		this.position = 0;
	}
}
