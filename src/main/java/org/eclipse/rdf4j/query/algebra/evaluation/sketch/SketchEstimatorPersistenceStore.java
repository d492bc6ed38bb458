/*
 * Persists join-estimator sketches in a directory that holds a top-level metadata file and two
 * slot subdirectories, "a" and "b", each with an index file and fixed-size part files per sketch
 * kind. An append reserves a range past the in-memory logical end for its slot and kind, skipping
 * to the next chunk when a payload would straddle one, then copies bytes into that chunk's lazily
 * created memory mapping. Reads check a Ref against the logical end and copy, or hand out, a slice
 * of the mapping. Index and metadata bytes are built in memory and replace the target through a
 * temp file. After a reopen, readIndex must run before refs are read, since only it restores the
 * logical ends.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.sketch;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.slf4j.Logger;

/**
 * Directory-backed persistence for join estimator sketches.
 *
 * <p>
 * The store keeps a small metadata file and, per slot, an index file and three chunked sketch files: global, singles,
 * and pairs. Sketch chunks are memory-mapped lazily on first access.
 */
@Experimental
final class SketchEstimatorPersistenceStore implements AutoCloseable {

	/**
	 * File-kind codes double as the second index into appendOffsets and select the chunk size and
	 * part-file base name.
	 */
	static final byte FILE_KIND_GLOBAL = 1;
	static final byte FILE_KIND_SINGLES = 2;
	static final byte FILE_KIND_PAIRS = 3;

	private static final int INDEX_VERSION = 2;
	private static final byte[] INDEX_MAGIC = new byte[] {
			'R', 'J', 'E', 'I'
	};
	/**
	 * One zero byte written at the last position of a file to grow it to its full length before
	 * mapping.
	 */
	private static final byte[] FILE_GROWTH_MARKER = new byte[] {
			0
	};

	/**
	 * Four big-endian bytes of format marker followed by four big-endian bytes of payload length.
	 */
	private static final int FRAMED_PAYLOAD_HEADER_BYTES = 8;
	private static final long DEFAULT_MAPPED_SKETCH_FILE_BYTES = 128L * 1024L * 1024L;

	private final Path directory;
	private final Logger logger;
	private final SketchFileChunks sketchFileChunks;
	/**
	 * Logical end of written data per slot (0 or 1) and per file kind; sized 4 so the kind codes 1
	 * to 3 index it directly. It includes padding skipped at chunk boundaries and is the upper
	 * bound that reads are checked against.
	 */
	private final long[][] appendOffsets = new long[2][4];
	/**
	 * Open mappings keyed by slot, kind and chunk start; each chunk is mapped once and reused
	 * until reset or close.
	 */
	private final Map<MappedSketchChunkKey, MappedSketchChunk> mappedSketchFiles = new HashMap<>();
	private int mappedSketchFileMapCount;

	private SketchEstimatorPersistenceStore(Path directory, Logger logger) {
		this(directory, logger, SketchFileChunks.uniform(DEFAULT_MAPPED_SKETCH_FILE_BYTES));
	}

	private SketchEstimatorPersistenceStore(Path directory, Logger logger, int ignoredMappedSketchFileLimit,
			long mappedSketchFileChunkBytes) {
		this(directory, logger, SketchFileChunks.uniform(mappedSketchFileChunkBytes));
	}

	private SketchEstimatorPersistenceStore(Path directory, Logger logger, SketchFileChunks sketchFileChunks) {
		this.directory = directory.toAbsolutePath().normalize();
		this.logger = logger;
		this.sketchFileChunks = sketchFileChunks;
	}

	/**
	 * A regular file at the target path is deleted and replaced by a directory, then the slot
	 * directories and empty index files are created. The three open overloads differ only in how
	 * chunk sizes are chosen.
	 */
	static SketchEstimatorPersistenceStore open(Path directory, Logger logger) throws IOException {
		Path normalized = directory.toAbsolutePath().normalize();
		if (Files.isRegularFile(normalized)) {
			logger.warn("Ignoring regular-file join estimator snapshot {}; rebuilding directory-backed store",
					normalized);
			Files.deleteIfExists(normalized);
		}
		Files.createDirectories(normalized);
		SketchEstimatorPersistenceStore store = new SketchEstimatorPersistenceStore(normalized, logger);
		store.ensureLayout();
		return store;
	}

	static SketchEstimatorPersistenceStore open(Path directory, Logger logger, SketchFileChunks sketchFileChunks)
			throws IOException {
		Path normalized = directory.toAbsolutePath().normalize();
		if (Files.isRegularFile(normalized)) {
			logger.warn("Ignoring regular-file join estimator snapshot {}; rebuilding directory-backed store",
					normalized);
			Files.deleteIfExists(normalized);
		}
		Files.createDirectories(normalized);
		SketchEstimatorPersistenceStore store = new SketchEstimatorPersistenceStore(normalized, logger,
				sketchFileChunks);
		store.ensureLayout();
		return store;
	}

	static SketchEstimatorPersistenceStore open(Path directory, Logger logger, int ignoredMappedSketchFileLimit,
			long mappedSketchFileChunkBytes) throws IOException {
		Path normalized = directory.toAbsolutePath().normalize();
		if (Files.isRegularFile(normalized)) {
			logger.warn("Ignoring regular-file join estimator snapshot {}; rebuilding directory-backed store",
					normalized);
			Files.deleteIfExists(normalized);
		}
		Files.createDirectories(normalized);
		SketchEstimatorPersistenceStore store = new SketchEstimatorPersistenceStore(normalized, logger,
				ignoredMappedSketchFileLimit, mappedSketchFileChunkBytes);
		store.ensureLayout();
		return store;
	}

	boolean hasMetadata() {
		return Files.isRegularFile(metadataPath());
	}

	SketchEstimatorMetadata readMetadata() throws IOException {
		byte[] payload = readWholeFile(metadataPath());
		try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload))) {
			return SketchEstimatorMetadata.readFrom(in);
		}
	}

	/**
	 * The metadata is serialized fully in memory first, so the metadata file is only replaced once
	 * serialization has succeeded.
	 */
	void writeMetadata(SketchEstimatorMetadata metadata) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream(256);
		try (DataOutputStream out = new DataOutputStream(bos)) {
			metadata.writeTo(out);
		}
		writeAtomicallyMapped(metadataPath(), bos.toByteArray());
	}

	/**
	 * Mappings are closed before the files are deleted, so no mapping outlives its part file;
	 * offsets and the map counter go back to zero, then the empty layout is recreated.
	 */
	synchronized void reset() throws IOException {
		closeMappedSketchFiles();
		for (int slot = 0; slot < appendOffsets.length; slot++) {
			Arrays.fill(appendOffsets[slot], 0L);
		}
		mappedSketchFileMapCount = 0;
		deleteDirectoryContents();
		ensureLayout();
	}

	/**
	 * A zero-length payload reserves nothing, maps no chunk and returns a Ref at the current
	 * logical end.
	 */
	synchronized Ref append(byte slot, byte fileKind, byte[] payload, long generation) throws IOException {
		long offset = reservePayloadRange(slot, fileKind, payload.length);
		if (payload.length > 0) {
			MappedSketchSlice slice = mappedSketchSlice(slot, fileKind, offset, payload.length, true);
			MemorySegment.copy(MemorySegment.ofArray(payload), 0L, slice.segment, 0L, payload.length);
		}
		return new Ref(slot, fileKind, offset, payload.length, generation);
	}

	synchronized Ref appendFramedPayload(byte slot, byte fileKind, int formatMarker, byte[] payload, long generation)
			throws IOException {
		FramedPayloadAllocation allocation = allocateFramedPayload(slot, fileKind, formatMarker, payload.length,
				generation);
		if (payload.length > 0) {
			MemorySegment.copy(MemorySegment.ofArray(payload), 0L, allocation.payload, 0L, payload.length);
		}
		return allocation.ref;
	}

	/**
	 * Reserves one contiguous frame and writes its header, but leaves the payload bytes to the
	 * caller through the returned segment. For a 100-byte payload the frame is 108 bytes: marker
	 * in bytes 0 to 3, length 100 in bytes 4 to 7. That segment is a view of the mapping and stops
	 * being usable after reset or close.
	 */
	synchronized FramedPayloadAllocation allocateFramedPayload(byte slot, byte fileKind, int formatMarker,
			int payloadLength, long generation) throws IOException {
		if (payloadLength < 0) {
			throw new IOException("Persisted sketch frame length is negative: slot=" + slot
					+ " fileKind=" + fileKind + " length=" + payloadLength);
		}
		long frameLength = FRAMED_PAYLOAD_HEADER_BYTES + (long) payloadLength;
		// Ref.length is an int, so the frame including its header must fit in one.
		if (frameLength > Integer.MAX_VALUE) {
			throw new IOException("Persisted sketch frame too large: slot=" + slot
					+ " fileKind=" + fileKind + " length=" + frameLength);
		}
		long offset = reservePayloadRange(slot, fileKind, (int) frameLength);
		MappedSketchSlice frame = mappedSketchSlice(slot, fileKind, offset, (int) frameLength, true);
		writeIntBigEndian(frame.segment, 0L, formatMarker);
		writeIntBigEndian(frame.segment, 4L, payloadLength);
		Ref ref = new Ref(slot, fileKind, offset, (int) frameLength, generation);
		MemorySegment payload = frame.segment.asSlice(FRAMED_PAYLOAD_HEADER_BYTES, payloadLength);
		return new FramedPayloadAllocation(ref, payload);
	}

	synchronized void flush() throws IOException {
		// Appends write straight into the mapped segments; nothing is buffered here.
	}

	/**
	 * The bounds check uses the in-memory logical end, so refs from an earlier run fail here
	 * unless readIndex has already restored it. The result is a copy, independent of the mapping.
	 */
	synchronized byte[] read(Ref ref) throws IOException {
		long end = ref.offset + ref.length;
		long logicalEnd = appendOffsets[ref.slot][ref.fileKind];
		if (ref.offset < 0L || ref.length < 0 || end < ref.offset || end > logicalEnd) {
			throw new IOException("Persisted sketch ref exceeds store bounds: slot=" + ref.slot
					+ " fileKind=" + ref.fileKind + " offset=" + ref.offset + " length=" + ref.length);
		}
		if (ref.length == 0) {
			return new byte[0];
		}

		MappedSketchSlice slice = mappedSketchSlice(ref.slot, ref.fileKind, ref.offset, ref.length, false);
		return slice.segment.toArray(ValueLayout.JAVA_BYTE);
	}

	/**
	 * Checks run in order: the frame is long enough for a header, it lies within the logical end,
	 * the marker matches, and the stored length equals the frame length minus 8. The reader gets a
	 * view of the mapping, valid only until reset or close.
	 */
	synchronized <T> T readFramedPayload(Ref ref, int expectedFormatMarker, SegmentReader<T> reader)
			throws IOException {
		if (ref.length < FRAMED_PAYLOAD_HEADER_BYTES) {
			throw new IOException("Persisted sketch frame is too short: slot=" + ref.slot
					+ " fileKind=" + ref.fileKind + " offset=" + ref.offset + " length=" + ref.length);
		}
		long end = ref.offset + ref.length;
		long logicalEnd = appendOffsets[ref.slot][ref.fileKind];
		if (ref.offset < 0L || ref.length < 0 || end < ref.offset || end > logicalEnd) {
			throw new IOException("Persisted sketch ref exceeds store bounds: slot=" + ref.slot
					+ " fileKind=" + ref.fileKind + " offset=" + ref.offset + " length=" + ref.length);
		}

		MappedSketchSlice frame = mappedSketchSlice(ref.slot, ref.fileKind, ref.offset, ref.length, false);
		int actualFormatMarker = readIntBigEndian(frame.segment, 0L);
		if (actualFormatMarker != expectedFormatMarker) {
			throw new IOException("Unsupported sketch payload format: " + actualFormatMarker);
		}
		int payloadLength = readIntBigEndian(frame.segment, 4L);
		if (payloadLength < 0 || payloadLength != ref.length - FRAMED_PAYLOAD_HEADER_BYTES) {
			throw new IOException("Invalid sketch payload length: " + payloadLength + " frameLength=" + ref.length);
		}
		return reader.read(frame.segment.asSlice(FRAMED_PAYLOAD_HEADER_BYTES, payloadLength));
	}

	/**
	 * Record layout: 4 magic bytes, int version, slot byte and int count, then 34 bytes per entry;
	 * 48 per entry is only the initial buffer guess.
	 */
	void writeIndex(byte slot, List<IndexEntry> entries) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.max(64, entries.size() * 48));
		try (DataOutputStream out = new DataOutputStream(bos)) {
			out.write(INDEX_MAGIC);
			out.writeInt(INDEX_VERSION);
			out.writeByte(slot);
			out.writeInt(entries.size());
			for (IndexEntry entry : entries) {
				out.writeByte(entry.recType);
				out.writeBoolean(entry.delete);
				out.writeByte(entry.axisA);
				out.writeByte(entry.axisB);
				out.writeInt(entry.x);
				out.writeInt(entry.y);
				out.writeByte(entry.ref.slot);
				out.writeByte(entry.ref.fileKind);
				out.writeLong(entry.ref.offset);
				out.writeInt(entry.ref.length);
				out.writeLong(entry.ref.generation);
			}
		}
		writeAtomicallyMapped(indexPath(slot), bos.toByteArray());
	}

	/**
	 * Entries are read in the same field order writeIndex uses; any mismatch in magic, version or
	 * slot aborts with an IOException.
	 */
	synchronized List<IndexEntry> readIndex(byte slot) throws IOException {
		Path file = indexPath(slot);
		// A missing index, or the empty one that the layout step creates, means nothing is stored
		// for the slot.
		if (!Files.isRegularFile(file) || Files.size(file) == 0L) {
			return List.of();
		}

		byte[] payload = readWholeFile(file);
		try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload))) {
			for (byte expected : INDEX_MAGIC) {
				if (in.readByte() != expected) {
					throw new IOException("Not a join estimator index file: " + file);
				}
			}
			int version = in.readInt();
			if (version != INDEX_VERSION) {
				throw new IOException("Unsupported join estimator index version: " + version);
			}
			byte persistedSlot = in.readByte();
			if (persistedSlot != slot) {
				throw new IOException("Join estimator index slot mismatch: expected=" + slot
						+ " actual=" + persistedSlot);
			}
			int count = in.readInt();
			List<IndexEntry> entries = new ArrayList<>(count);
			for (int i = 0; i < count; i++) {
				byte recType = in.readByte();
				boolean delete = in.readBoolean();
				byte axisA = in.readByte();
				byte axisB = in.readByte();
				int x = in.readInt();
				int y = in.readInt();
				byte refSlot = in.readByte();
				byte fileKind = in.readByte();
				long offset = in.readLong();
				int length = in.readInt();
				long generation = in.readLong();
				Ref ref = new Ref(refSlot, fileKind, offset, length, generation);
				// Raises the logical end of the ref's own slot and kind (which may differ from the
				// index slot) so later appends land after every indexed range.
				observeRef(ref);
				entries.add(new IndexEntry(recType, delete, axisA, axisB, x, y, ref));
			}
			return entries;
		}
	}

	/**
	 * Sketch data is counted by logical end rather than by part-file size, since each part file is
	 * always a full chunk on disk.
	 */
	synchronized long approximateSize() throws IOException {
		long size = 0L;
		for (byte slot = 0; slot < 2; slot++) {
			size += Files.exists(indexPath(slot)) ? Files.size(indexPath(slot)) : 0L;
			size += appendOffsets[slot][FILE_KIND_GLOBAL];
			size += appendOffsets[slot][FILE_KIND_SINGLES];
			size += appendOffsets[slot][FILE_KIND_PAIRS];
		}
		size += Files.exists(metadataPath()) ? Files.size(metadataPath()) : 0L;
		return size;
	}

	@Override
	public synchronized void close() {
		closeMappedSketchFiles();
	}

	/**
	 * Returns the start offset and advances the logical end. A payload that would cross a chunk
	 * boundary moves to the next chunk: with 100-byte chunks, end at 90 and a 20-byte payload, the
	 * offset becomes 100 and the new end 120. Payloads larger than one chunk are rejected because
	 * no chunk could hold them.
	 */
	private long reservePayloadRange(byte slot, byte fileKind, int payloadLength) throws IOException {
		if (payloadLength < 0) {
			throw new IOException("Persisted sketch payload length is negative: slot=" + slot
					+ " fileKind=" + fileKind + " length=" + payloadLength);
		}
		long chunkBytes = sketchFileChunks.chunkBytes(fileKind);
		if (payloadLength > chunkBytes) {
			throw new IOException("Persisted sketch payload exceeds mapped chunk size: slot=" + slot
					+ " fileKind=" + fileKind + " length=" + payloadLength + " chunk=" + chunkBytes);
		}

		long offset = appendOffsets[slot][fileKind];
		long chunkOffset = offsetInChunk(fileKind, offset);
		if (payloadLength > 0 && chunkOffset + payloadLength > chunkBytes) {
			offset += chunkBytes - chunkOffset;
		}

		long end = offset + payloadLength;
		if (end < offset) {
			throw new IOException("Persisted sketch payload offset overflow: slot=" + slot
					+ " fileKind=" + fileKind);
		}
		appendOffsets[slot][fileKind] = end;
		return offset;
	}

	/**
	 * With create set, a missing part file is created at full chunk size; without it, the part
	 * file must already exist.
	 */
	private MappedSketchSlice mappedSketchSlice(byte slot, byte fileKind, long offset, int length, boolean create)
			throws IOException {
		if (length < 0 || offset < 0L) {
			throw new IOException("Invalid mapped sketch slice: slot=" + slot
					+ " fileKind=" + fileKind + " offset=" + offset + " length=" + length);
		}
		long chunkBytes = sketchFileChunks.chunkBytes(fileKind);
		long chunkOffset = offsetInChunk(fileKind, offset);
		// Ranges reserved by reservePayloadRange never cross a boundary, so this rejects only refs
		// that did not come from it.
		if (chunkOffset + length > chunkBytes) {
			throw new IOException("Persisted sketch ref crosses mapped chunk boundary: slot=" + slot
					+ " fileKind=" + fileKind + " offset=" + offset + " length=" + length
					+ " chunk=" + chunkBytes);
		}

		MappedSketchChunk mapped = mappedSketchFile(slot, fileKind, chunkStart(fileKind, offset), create);
		return new MappedSketchSlice(mapped.segment.asSlice(chunkOffset, length));
	}

	private MappedSketchChunk mappedSketchFile(byte slot, byte fileKind, long chunkStart, boolean create)
			throws IOException {
		// The key's chunk start is recomputed from an already aligned offset, which leaves it
		// unchanged.
		MappedSketchChunkKey key = mappedSketchChunkKey(slot, fileKind, chunkStart);
		MappedSketchChunk mapped = mappedSketchFiles.get(key);
		if (mapped == null) {
			long chunkBytes = sketchFileChunks.chunkBytes(fileKind);
			mapped = new MappedSketchChunk(sketchesPartPath(slot, fileKind, chunkStart), chunkBytes);
			mapped.map(create);
			// Counts every mapping ever made, unlike the map size, so re-mapping after close can
			// be detected through debugMappedSketchFileMapCount.
			mappedSketchFileMapCount++;
			mappedSketchFiles.put(key, mapped);
		}
		return mapped;
	}

	private void closeMappedSketchFiles() {
		for (MappedSketchChunk mapped : mappedSketchFiles.values()) {
			mapped.close();
		}
		mappedSketchFiles.clear();
	}

	private MappedSketchChunkKey mappedSketchChunkKey(byte slot, byte fileKind, long offset) {
		return new MappedSketchChunkKey(slot, fileKind, chunkStart(fileKind, offset));
	}

	/**
	 * For example, with 100-byte chunks, offset 250 lies 50 bytes into the chunk starting at 200.
	 */
	private long chunkStart(byte fileKind, long offset) {
		return offset - offsetInChunk(fileKind, offset);
	}

	private long offsetInChunk(byte fileKind, long offset) {
		return offset % sketchFileChunks.chunkBytes(fileKind);
	}

	/**
	 * Rejects negative offsets, negative lengths and offset-plus-length overflow, then keeps the
	 * larger of the current and the ref's end.
	 */
	private void observeRef(Ref ref) throws IOException {
		long end = ref.offset + ref.length;
		if (ref.offset < 0L || ref.length < 0 || end < ref.offset) {
			throw new IOException("Invalid persisted sketch ref: slot=" + ref.slot + " fileKind=" + ref.fileKind
					+ " offset=" + ref.offset + " length=" + ref.length);
		}
		appendOffsets[ref.slot][ref.fileKind] = Math.max(appendOffsets[ref.slot][ref.fileKind], end);
	}

	synchronized int debugMappedSketchFileCount() {
		return mappedSketchFiles.size();
	}

	synchronized int debugMappedSketchFileMapCount() {
		return mappedSketchFileMapCount;
	}

	/**
	 * Equality and hash combine all three components, so two keys for the same chunk always hit
	 * the same map entry.
	 */
	private record MappedSketchChunkKey(byte slot, byte fileKind, long chunkStart) {

		@Override
		public boolean equals(Object other) {
			if (this == other) {
				return true;
			}
			if (!(other instanceof MappedSketchChunkKey that)) {
				return false;
			}
			return slot == that.slot && fileKind == that.fileKind && chunkStart == that.chunkStart;
		}

		@Override
		public int hashCode() {
			int result = slot;
			result = 31 * result + fileKind;
			result = 31 * result + Long.hashCode(chunkStart);
			return result;
		}
	}

	private static final class MappedSketchChunk implements AutoCloseable {

		private final Path file;
		private final long length;
		private Arena arena;
		private MemorySegment segment;

		private MappedSketchChunk(Path file, long length) {
			this.file = file;
			this.length = length;
		}

		/**
		 * The parent directory is created even when reading, since the part file lives in a slot
		 * directory. When creating, an existing larger file is truncated to the chunk length; when
		 * reading, a file shorter than the chunk is an error.
		 */
		private void map(boolean create) throws IOException {
			if (!create && !Files.isRegularFile(file)) {
				throw new NoSuchFileException(file.toString());
			}
			Files.createDirectories(file.getParent());

			try (FileChannel channel = create
					? FileChannel.open(file, StandardOpenOption.CREATE,
							StandardOpenOption.READ, StandardOpenOption.WRITE)
					: FileChannel.open(file, StandardOpenOption.READ, StandardOpenOption.WRITE)) {
				if (create) {
					ensureChannelSize(channel, length);
				}
				else if (channel.size() < length) {
					throw new IOException("Persisted sketch part is smaller than configured chunk: "
							+ file + " size=" + channel.size() + " chunk=" + length);
				}
				// A shared arena lets the segment be used from any thread; closing the arena
				// unmaps the file.
				Arena mappedArena = Arena.ofShared();
				try {
					MemorySegment mappedSegment = channel.map(FileChannel.MapMode.READ_WRITE, 0L, length, mappedArena);
					arena = mappedArena;
					segment = mappedSegment;
				}
				catch (IOException | RuntimeException e) {
					// On a failed map the fresh arena is closed so it does not stay open while
					// arena and segment remain unset.
					mappedArena.close();
					throw e;
				}
			}
		}

		@Override
		public void close() {
			if (arena != null) {
				arena.close();
				arena = null;
				segment = null;
			}
		}
	}

	static final class SketchFileChunks {

		private final long globalChunkBytes;
		private final long singlesChunkBytes;
		private final long pairsChunkBytes;

		private SketchFileChunks(long globalChunkBytes, long singlesChunkBytes, long pairsChunkBytes) {
			// Sizes below 1 become 1, so the division and remainder in chunk arithmetic never
			// divide by zero.
			this.globalChunkBytes = Math.max(1L, globalChunkBytes);
			this.singlesChunkBytes = Math.max(1L, singlesChunkBytes);
			this.pairsChunkBytes = Math.max(1L, pairsChunkBytes);
		}

		static SketchFileChunks of(long globalChunkBytes, long singlesChunkBytes, long pairsChunkBytes) {
			return new SketchFileChunks(globalChunkBytes, singlesChunkBytes, pairsChunkBytes);
		}

		static SketchFileChunks uniform(long chunkBytes) {
			return new SketchFileChunks(chunkBytes, chunkBytes, chunkBytes);
		}

		/**
		 * Any code other than the three kinds throws IllegalArgumentException, which also guards
		 * appendOffsets against unknown kinds.
		 */
		long chunkBytes(byte fileKind) {
			return switch (fileKind) {
			case FILE_KIND_GLOBAL -> globalChunkBytes;
			case FILE_KIND_SINGLES -> singlesChunkBytes;
			case FILE_KIND_PAIRS -> pairsChunkBytes;
			default -> throw new IllegalArgumentException("Unknown sketch file kind: " + fileKind);
			};
		}
	}

	record Ref(byte slot, byte fileKind, long offset, int length, long generation) {
	}

	record IndexEntry(byte recType, boolean delete, byte axisA, byte axisB, int x, int y, Ref ref) {
	}

	record FramedPayloadAllocation(Ref ref, MemorySegment payload) {
	}

	@FunctionalInterface
	interface SegmentReader<T> {
		T read(MemorySegment segment) throws IOException;
	}

	private record MappedSketchSlice(MemorySegment segment) {
	}

	/**
	 * Index files start out empty, which readIndex treats as a slot with no entries.
	 */
	private void ensureLayout() throws IOException {
		for (byte slot = 0; slot < 2; slot++) {
			Files.createDirectories(slotDirectory(slot));
			touch(indexPath(slot));
		}
	}

	private void deleteDirectoryContents() throws IOException {
		if (!Files.isDirectory(directory)) {
			return;
		}
		// Reverse path order puts children before their parents, so each directory is empty when
		// deleted; the walk root itself is kept.
		try (Stream<Path> paths = Files.walk(directory)) {
			try {
				paths.filter(path -> !path.equals(directory))
						.sorted(Comparator.reverseOrder())
						.forEach(path -> {
					try {
						Files.deleteIfExists(path);
					}
					catch (IOException e) {
						// The lambda cannot throw a checked exception, so the IOException is
						// wrapped here and the original is rethrown below.
						throw new DeletePathException(e);
					}
				});
			}
			catch (DeletePathException e) {
				throw e.cause;
			}
		}
	}

	private void touch(Path path) throws IOException {
		Files.createDirectories(path.getParent());
		if (!Files.exists(path)) {
			Files.createFile(path);
		}
	}

	private Path metadataPath() {
		return directory.resolve("metadata.bin");
	}

	private Path indexPath(byte slot) {
		return slotDirectory(slot).resolve("index.bin");
	}

	/**
	 * Part numbers start at 1: with 100-byte chunks, the global chunk starting at 200 is
	 * "global.part3.sketches".
	 */
	private Path sketchesPartPath(byte slot, byte fileKind, long chunkStart) {
		long partIndex = chunkStart / sketchFileChunks.chunkBytes(fileKind);
		return slotDirectory(slot).resolve(sketchesBaseName(fileKind) + ".part" + (partIndex + 1L)
				+ ".sketches");
	}

	private static String sketchesBaseName(byte fileKind) {
		return switch (fileKind) {
		case FILE_KIND_GLOBAL -> "global";
		case FILE_KIND_SINGLES -> "singles";
		case FILE_KIND_PAIRS -> "pairs";
		default -> throw new IllegalArgumentException("Unknown sketch file kind: " + fileKind);
		};
	}

	private Path slotDirectory(byte slot) {
		return directory.resolve(slot == 0 ? "a" : "b");
	}

	/**
	 * A byte array cannot hold more than Integer.MAX_VALUE bytes; an empty file returns early
	 * without opening a channel.
	 */
	private static byte[] readWholeFile(Path path) throws IOException {
		long length = Files.size(path);
		if (length > Integer.MAX_VALUE) {
			throw new IOException("File too large to read into memory: " + path + " (" + length + " bytes)");
		}
		if (length == 0L) {
			return new byte[0];
		}
		try (FileChannel channel = FileChannel.open(path, StandardOpenOption.READ);
				Arena arena = Arena.ofConfined()) {
			MemorySegment segment = channel.map(FileChannel.MapMode.READ_ONLY, 0L, length, arena);
			return segment.toArray(ValueLayout.JAVA_BYTE);
		}
	}

	/**
	 * The temp file is sized, filled and forced to storage before it replaces the target, so the
	 * target holds either the old or the complete new contents. If the atomic rename throws, a
	 * plain replacing move is used instead.
	 */
	private static void writeAtomicallyMapped(Path target, byte[] payload) throws IOException {
		Files.createDirectories(target.getParent());
		Path tmp = target.resolveSibling(target.getFileName().toString() + ".tmp");
		try (FileChannel channel = FileChannel.open(tmp,
				StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING,
				StandardOpenOption.READ, StandardOpenOption.WRITE)) {
			ensureChannelSize(channel, payload.length);
			if (payload.length > 0) {
				try (Arena arena = Arena.ofConfined()) {
					MemorySegment segment = channel.map(FileChannel.MapMode.READ_WRITE, 0L, payload.length, arena);
					MemorySegment.copy(MemorySegment.ofArray(payload), 0L, segment, 0L, payload.length);
					segment.force();
				}
			}
		}
		try {
			Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING,
					StandardCopyOption.ATOMIC_MOVE);
		}
		catch (IOException e) {
			Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/**
	 * Growth writes one byte at size minus one, which extends the file to exactly the requested
	 * size; a larger file is truncated, and a size of zero or less empties it.
	 */
	private static void ensureChannelSize(FileChannel channel, long size) throws IOException {
		if (size <= 0L) {
			channel.truncate(0L);
			return;
		}
		long current = channel.size();
		if (current < size) {
			channel.write(ByteBuffer.wrap(FILE_GROWTH_MARKER), size - FILE_GROWTH_MARKER.length);
		}
		if (current > size) {
			channel.truncate(size);
		}
	}

	/**
	 * Most significant byte first, so 0x01020304 is stored as 01 02 03 04, the same order
	 * DataOutputStream uses in the index file.
	 */
	private static void writeIntBigEndian(MemorySegment segment, long offset, int value) {
		segment.set(ValueLayout.JAVA_BYTE, offset, (byte) (value >>> 24));
		segment.set(ValueLayout.JAVA_BYTE, offset + 1L, (byte) (value >>> 16));
		segment.set(ValueLayout.JAVA_BYTE, offset + 2L, (byte) (value >>> 8));
		segment.set(ValueLayout.JAVA_BYTE, offset + 3L, (byte) value);
	}

	/**
	 * Each byte is masked with 0xFF so sign extension does not spill into the higher bits.
	 */
	private static int readIntBigEndian(MemorySegment segment, long offset) {
		return ((segment.get(ValueLayout.JAVA_BYTE, offset) & 0xFF) << 24)
				| ((segment.get(ValueLayout.JAVA_BYTE, offset + 1L) & 0xFF) << 16)
				| ((segment.get(ValueLayout.JAVA_BYTE, offset + 2L) & 0xFF) << 8)
				| (segment.get(ValueLayout.JAVA_BYTE, offset + 3L) & 0xFF);
	}

	/**
	 * Carries an IOException out of the deletion stream's lambda so deleteDirectoryContents can
	 * rethrow the original.
	 */
	private static final class DeletePathException extends RuntimeException {

		private static final long serialVersionUID = 1L;

		private final IOException cause;

		private DeletePathException(IOException cause) {
			super(cause);
			this.cause = cause;
		}
	}
}
