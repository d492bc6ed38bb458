/*
 * Reads and writes this header with DataOutput and DataInput in a fixed order: the magic bytes, a
 * version int, the bucket counts and context-pair flag, the nominal entries, a length-prefixed
 * UTF-8 default context, the active slot byte and five longs. writeTo always writes VERSION 2,
 * while readFrom accepts versions 1 and 2. A version-1 header carries a single bucket count, so
 * all four position counts take that value and the context-pair flag defaults to true. The field
 * order in writeTo and readFrom must stay identical, or every later field is misread.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.sketch;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/*
 * Compact header for join estimator directory snapshots.
 */
final class SketchEstimatorMetadata {

	static final byte[] MAGIC = { 'R', 'J', 'E', 'D' };
	static final int VERSION = 2;

	final int bucketCount;
	final int subjectBucketCount;
	final int predicateBucketCount;
	final int objectBucketCount;
	final int contextBucketCount;
	final boolean contextPairSketchesEnabled;
	final int sketchNominalEntries;
	final String defaultContext;
	final byte activeSlot;
	final long seenCount;
	final long approxStoreSize;
	final long lastPublishTime;
	final long slotGenerationA;
	final long slotGenerationB;

	SketchEstimatorMetadata(int subjectBucketCount, int predicateBucketCount, int objectBucketCount,
			int contextBucketCount, boolean contextPairSketchesEnabled, int sketchNominalEntries,
			String defaultContext, byte activeSlot, long seenCount, long approxStoreSize, long lastPublishTime,
			long slotGenerationA, long slotGenerationB) {
		// The overall count is always recomputed as the largest of the four. For example, 16, 8,
		// 32 and 4 give 32. In a version-2 read the stored value is replaced by this maximum.
		this.bucketCount = Math.max(
				Math.max(subjectBucketCount, predicateBucketCount),
				Math.max(objectBucketCount, contextBucketCount));
		this.subjectBucketCount = subjectBucketCount;
		this.predicateBucketCount = predicateBucketCount;
		this.objectBucketCount = objectBucketCount;
		this.contextBucketCount = contextBucketCount;
		this.contextPairSketchesEnabled = contextPairSketchesEnabled;
		this.sketchNominalEntries = sketchNominalEntries;
		this.defaultContext = defaultContext;
		this.activeSlot = activeSlot;
		this.seenCount = seenCount;
		this.approxStoreSize = approxStoreSize;
		this.lastPublishTime = lastPublishTime;
		this.slotGenerationA = slotGenerationA;
		this.slotGenerationB = slotGenerationB;
	}

	void writeTo(DataOutput out) throws IOException {
		out.write(MAGIC);
		out.writeInt(VERSION);
		out.writeInt(bucketCount);
		out.writeInt(subjectBucketCount);
		out.writeInt(predicateBucketCount);
		out.writeInt(objectBucketCount);
		out.writeInt(contextBucketCount);
		out.writeBoolean(contextPairSketchesEnabled);
		out.writeInt(sketchNominalEntries);
		writeString(out, defaultContext);
		out.writeByte(activeSlot);
		out.writeLong(seenCount);
		out.writeLong(approxStoreSize);
		out.writeLong(lastPublishTime);
		out.writeLong(slotGenerationA);
		out.writeLong(slotGenerationB);
	}

	static SketchEstimatorMetadata readFrom(DataInput in) throws IOException {
		for (byte expected : MAGIC) {
			if (in.readByte() != expected) {
				throw new IOException("Not a join estimator directory metadata file");
			}
		}
		int version = in.readInt();
		// Any other version is rejected before further fields are read, so an unknown layout is
		// never parsed.
		if (version != 1 && version != 2) {
			throw new IOException("Unsupported join estimator directory metadata version: " + version);
		}
		int bucketCount = in.readInt();
		int subjectBucketCount = bucketCount;
		int predicateBucketCount = bucketCount;
		int objectBucketCount = bucketCount;
		int contextBucketCount = bucketCount;
		boolean contextPairSketchesEnabled = true;
		if (version >= 2) {
			subjectBucketCount = in.readInt();
			predicateBucketCount = in.readInt();
			objectBucketCount = in.readInt();
			contextBucketCount = in.readInt();
			contextPairSketchesEnabled = in.readBoolean();
		}
		int sketchNominalEntries = in.readInt();
		String defaultContext = readString(in);
		byte activeSlot = in.readByte();
		long seenCount = in.readLong();
		long approxStoreSize = in.readLong();
		long lastPublishTime = in.readLong();
		long slotGenerationA = in.readLong();
		long slotGenerationB = in.readLong();
		return new SketchEstimatorMetadata(subjectBucketCount, predicateBucketCount, objectBucketCount, contextBucketCount,
				contextPairSketchesEnabled, sketchNominalEntries, defaultContext, activeSlot, seenCount,
				approxStoreSize, lastPublishTime, slotGenerationA, slotGenerationB);
	}

	private static void writeString(DataOutput out, String value) throws IOException {
		// A null context is written with length 0 and reads back as a zero-length string, not
		// null.
		byte[] bytes = value == null ? new byte[0] : value.getBytes(StandardCharsets.UTF_8);
		out.writeInt(bytes.length);
		out.write(bytes);
	}

	private static String readString(DataInput in) throws IOException {
		int length = in.readInt();
		// The length is checked before allocation; negative values and values above 16 * 1024 *
		// 1024 = 16,777,216 bytes are rejected.
		if (length < 0 || length > 16 * 1024 * 1024) {
			throw new IOException("Invalid metadata string length: " + length);
		}
		byte[] bytes = new byte[length];
		// Throws EOFException if the input ends before length bytes arrive.
		in.readFully(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}
}
