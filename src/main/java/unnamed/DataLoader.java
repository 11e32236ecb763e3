/*
 * Loads byte tables from the /data.bin resource into static arrays and reads cells back by row and
 * column. loadTables fills the data table and the second table, and loadFrameTable replaces the
 * frame table with the one chosen by index. Each stored table keeps its row count in byte 0, its
 * width in byte 1 and its cells row-major from byte 2.
 */
package unnamed;

import java.io.DataInputStream;

public abstract class DataLoader extends ValueStack {
	private static byte[] dataTable;
	static byte[] secondTable;
	private static byte[] frameTable;

	public static final int getDataValue(int row, int col) {
	// Cells sit row-major after the two header bytes, so with width 4, row 1 and col 3 the read is
	// at index 2 + 4 + 3 = 9.
	int b = 2 + dataTable[1] * row;
	return dataTable[b + col];
	}
	
	public static final int getSecondValue(int row, int col) {
	int b = 2 + secondTable[1] * row;
	return secondTable[b + col];
	}

	public static final int getFrameCount() {
		// Byte 0 holds the row count minus 127, so a stored -100 gives 27 frames.
		return frameTable[0] + 127;
	}

	public static final int getFrameValue(int row, int col) {
		int w = frameTable[1];
		return frameTable[2 + w * row + col];
	}

	public static final void loadTables() {
		DataInputStream dis = ResourceLoader.openStream("/data.bin");
		try {
			int offset = 0;
			// offset counts reads, one for each short or byte, and is compared with the header
			// values below.
			dis.readShort(); offset++;
			short idle = dis.readShort(); offset++;
			dis.readShort(); offset++;
			// A table that is already loaded is not read again, but the loop below still skips
			// ahead to where the second table starts.
			if (dataTable == null) {
				int h = dis.readByte() + 127; offset++;
				int w = dis.readByte(); offset++;
				int count = h * w;
				dataTable = new byte[2 + count];
				dataTable[0] = (byte)h;
				dataTable[1] = (byte)w;
				for (int i = 0; i < count; i++) {
					dataTable[2 + i] = dis.readByte(); offset++;
				}
			}
			while (offset < idle) {
				dis.readByte(); offset++;
			}
			if (secondTable == null) {
				int h = dis.readByte() + 127; offset++;
				int w = dis.readByte(); offset++;
				int count = h * w;
				secondTable = new byte[2 + count];
				secondTable[0] = (byte)h;
				secondTable[1] = (byte)w;
				for (int i = 0; i < count; i++) {
					secondTable[2 + i] = dis.readByte(); offset++;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				dis.close();
			} catch (Exception e) {}
		}
	}

	public static final void loadFrameTable(int tableIndex) {
		DataInputStream dis = ResourceLoader.openStream("/data.bin");
		try {
			int offset = 0;
			dis.readShort(); offset++;
			dis.readShort(); offset++;
			short frameData = dis.readShort(); offset++;
			while (offset < frameData) {
				dis.readByte(); offset++;
			}

			// Skip tables 0..tableIndex-1
			for (int t = 0; t < tableIndex; t++) {
				// Each skipped table is a height byte (stored minus 127) and a width byte,
				// followed by h*w cells.
				int h = dis.readByte() + 127; offset++;
				int w = dis.readByte(); offset++;
				for (int i = 0; i < h; i++)
					for (int j = 0; j < w; j++) {
						dis.readByte(); offset++;
					}
			}

			// Read the wanted table
			int h = dis.readByte() + 127; offset++;
			int w = dis.readByte(); offset++;
			frameTable = new byte[2 + h * w];
			frameTable[0] = (byte)(h - 127);
			frameTable[1] = (byte)w;
			for (int i = 0; i < h; i++) {
				for (int j = 0; j < w; j++) {
					frameTable[2 + i * w + j] = dis.readByte(); offset++;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				dis.close();
			} catch (Exception e) {}
		}
	}
}
