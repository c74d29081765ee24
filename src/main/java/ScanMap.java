/*
 * Stores a path of segments, each a run of sprite frames with offsets, along with cumulative span
 * thresholds, and moves a packed position along it. A position packs the coordinate in bits 16 and
 * up, the segment index in bits 2..15, and the direction in bits 0..1 (1 forward, 2 backward, 0
 * stopped). load fills the map through addSegment; getThreshold builds a starting position,
 * advance steps it under one of three end modes, and drawSegments draws the current segment's
 * frames.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class ScanMap {
	private byte[] bytes;
	private short[] thresholds;
	private int flags;
	public int totalSpan;

	public ScanMap(int thresholdCount, int entryCount, int mode) {
		int size = entryCount * 3;
		// Bit 0x10 means the segment and entry counts differ; a tail of one byte per segment then
		// records each segment's last entry.
		if (thresholdCount != entryCount) {
			mode |= 0x10;
			size += thresholdCount;
		}
		bytes = new byte[size];
		thresholds = new short[thresholdCount];
		flags = mode;
	}

	public final void setFlags(int newFlags) {
		// Replaces the mode bits but keeps the internal 0x10 bit, which getFlags masks out.
		flags &= 0x10;
		flags |= newFlags;
	}

	public final int getFlags() {
		return flags & ~0x10;
	}

	public final void addSegment(int index, int entry, int frame,
			int span, int offsetX, int offsetY) {
		int offset = entry * 3;
		bytes[offset++] = (byte) frame;
		bytes[offset++] = (byte) offsetX;
		bytes[offset] = (byte) offsetY;
		if ((flags & 0x10) != 0) {
			int tailStart = bytes.length - thresholds.length;
			bytes[tailStart + index] = (byte) entry;
		}
		// Only a segment's first entry sets its threshold; spans 10 and 20 give thresholds 10 and
		// 30 and a totalSpan of 30.
		if (thresholds[index] == 0) {
			thresholds[index] = (short) (index == 0 ? span : thresholds[index - 1] + span);
			totalSpan += span;
		}
	}

	public final int getThreshold(int index) {
		short previous = index == 0 ? (short) 0 : thresholds[index - 1];
		// Forward position at the start of a segment: with thresholds 10 and 30, index 2 gives
		// (30<<16)|(2<<2)|1.
		return previous << 16 | index << 2 | 1;
	}

	public final int advance(int position, int step) {
		int dir = position & 3;
		int idx = (position & 0xfffc) >>> 2;
		int pos = position >> 16;
		switch (dir) {
		case 1: // '\001'
			pos += step;
			break;

		case 2: // '\002'
			pos -= step;
			break;
		}
		switch (flags & ~0x10) {
		default:
			break;

		// Mode 0 stops at either end and pins the index to the last or first segment.
		case 0: // '\0'
			if (pos >= totalSpan || pos <= 0) {
				if (dir == 1) {
					idx = thresholds.length - 1;
				} else if (dir == 2) {
					idx = 0;
				}
				dir = 0;
			}
			break;

		// Mode 1 wraps forward only: pos 35 with a total of 30 becomes 5 at segment 0.
		case 1: // '\001'
			if (pos >= totalSpan) {
				pos -= totalSpan;
				idx = 0;
			}
			break;

		// Mode 2 reverses direction at either end and leaves the coordinate unclamped.
		case 2: // '\002'
			if (pos < 0) {
				dir = 1;
			} else if (pos >= totalSpan) {
				dir = 2;
			}
			break;
		}

		switch (dir) {
		default:
			break;

		case 1: // '\001'
			// Walks forward while pos reaches the segment's threshold: with thresholds 10 and 30,
			// pos 12 from index 0 stops at 1.
			int last = thresholds.length - 1;
			for (; idx < last
					&& pos >= thresholds[idx]; ++idx) {
			}
			break;

		case 2: // '\002'
			// Walks back while pos is below the previous segment's threshold.
			for (; idx > 0
					&& pos < thresholds[idx - 1]; --idx) {
			}
			break;
		}
		return pos << 16 | idx << 2 | dir;
	}

	public static int getState(int position) {
		return position & 3;
	}

	public final void drawSegments(int position,
			SpriteAnimation target, int x, int y, int mode) {
		int startIndex;
		int endIndex = startIndex = (position & 0xfffc) >>> 2;
		// With the tail, a segment spans from one past the previous segment's last entry to its
		// own last entry; without it, the segment index is the entry index.
		if ((flags & 0x10) != 0) {
			int tailIndex = bytes.length - thresholds.length + startIndex;
			if (startIndex != 0) {
				startIndex = (bytes[tailIndex - 1] & 0xff) + 1;
			}
			endIndex = bytes[tailIndex] & 0xff;
		}
		// Three bytes per entry give the byte offsets.
		int byteOff = startIndex + (startIndex << 1);
		int endOff = endIndex + (endIndex << 1);
		// Mode 4 uses frame plus half of frameCount and places the frame's right edge at x plus
		// the offset.
		if (mode == 4) {
			int half = target.frameCount >> 1;
			while (byteOff <= endOff) {
				int frame = (bytes[byteOff] & 0xff) + half;
				target.drawFrame(frame, x + bytes[byteOff + 1]
						- target.getWidth(frame), y - bytes[byteOff + 2]);
				byteOff += 3;
			}
		} else {
			while (byteOff <= endOff) {
				target.drawFrame(bytes[byteOff] & 0xff, x - bytes[byteOff + 1],
						y - bytes[byteOff + 2]);
				byteOff += 3;
			}
		}
	}

	public static ScanMap load(int resourceId, int flags)
			throws IOException {
		ScanMap map = null;
		// The resource's leading boolean is read and ignored.
		DataInputStream stream;
		(stream = MainCanvas
				.seekResource(resourceId)).readBoolean();
		int count = stream.readUnsignedByte();
		int rows = stream.readUnsignedByte();
		map = new ScanMap(count, rows, flags);
		int segment = 0;
		for (int index = 0; index < count; ++index) {
			short threshold = stream.readShort();
			int segCount = stream.readUnsignedByte();
			for (int j = 0; j < segCount; ++j) {
				// Arguments are evaluated left to right, so each entry reads frame, x offset, then
				// y offset; the segment's threshold value is passed as its span.
				map.addSegment(index, segment, stream.readUnsignedByte(),
						threshold, stream.readByte(), stream.readByte());
				++segment;
			}
		}
		return map;
	}
}
